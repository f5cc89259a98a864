/*
 * Shows two SeekBars side by side with left, center and right labels. Each bar covers half the
 * maximum, and the selected amount is the sum of both progresses. Listeners passed in are kept so
 * setCenterText can replay each bar's current value to them with fromUser false. Example:
 * setMaxProgress(61) gives each bar a max of 30 by integer division, so getSelectProgress ranges
 * from 0 to 60.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.utils.StringUtils;

/**
 * 视频编辑进度条控件
 *
 */
public class VideoEditSeekBar extends RelativeLayout{
    private TextView leftText;
    private TextView centerText;
    private TextView rightText;
    private SeekBar leftSeekBar;
    private SeekBar rightSeekBar;
    private SeekBar.OnSeekBarChangeListener leftBarListener;
    private SeekBar.OnSeekBarChangeListener rightBarListener;
    private int leftValue = 0;
    private int rightValue = 0;

    public VideoEditSeekBar(Context context) {
        super(context);
        initView(context);
    }

    public VideoEditSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView(context);
    }


    public VideoEditSeekBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        leftSeekBar.setPadding(0, 0, 0, 0);
        rightSeekBar.setPadding(0, 0, 0, 0);
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * 初始化界面
     * @param context
     */
    private void initView(Context context){
        View.inflate(context, R.layout.widget_video_edit_seekbar, this);
        leftText = (TextView) findViewById(R.id.seekbar_left_text);
        centerText = (TextView) findViewById(R.id.seekbar_center_text);
        rightText = (TextView) findViewById(R.id.seekbar_right_text);
        leftSeekBar = (SeekBar) findViewById(R.id.left_seekbar);
        rightSeekBar = (SeekBar) findViewById(R.id.right_seekbar);
    }

    /**
     * Stored as well as installed so setCenterText can call it directly.
     */
    public void setLeftBarListener(SeekBar.OnSeekBarChangeListener listener){
        leftBarListener = listener;
        leftSeekBar.setOnSeekBarChangeListener(listener);
    }

    public void setRightBarListener(SeekBar.OnSeekBarChangeListener listener){
        rightBarListener = listener;
        rightSeekBar.setOnSeekBarChangeListener(listener);
    }

    public void setLeftText(String text){
        // Null or empty text is shown as an empty label, and the center and right labels follow
        // the same rule.
        if(StringUtils.isEmpty(text)){
            text = "";
        }
        leftText.setText(text);
    }

    public void setCenterText(String text, boolean needCallBack){
        if(StringUtils.isEmpty(text)){
            text = "";
        }
        centerText.setText(text);
        // With needCallBack, each bar that has a listener reports its current progress as if it
        // had just changed, so listeners can recompute after the label update; leftValue and
        // rightValue record the reported values.
        if(needCallBack){
            if(leftBarListener!=null){
                leftValue = leftSeekBar.getProgress();
                leftBarListener.onProgressChanged(leftSeekBar, leftValue, false);
            }
            if(rightBarListener!=null){
                rightValue = rightSeekBar.getProgress();
                rightBarListener.onProgressChanged(rightSeekBar, rightValue, false);
            }
        }
    }

    public void setRightText(String text){
        if(StringUtils.isEmpty(text)){
            text = "";
        }
        rightText.setText(text);
    }

    public void setMaxProgress(int max){
        // Each bar gets half the total, so the two maxima together add up to at most max.
        leftSeekBar.setMax(max/2);
        rightSeekBar.setMax(max/2);
    }

    public void setLeftProgress(int progress){
        leftSeekBar.setProgress(progress);
    }

    public void setRightProgress(int progress){
        rightSeekBar.setProgress(progress);
    }

    /**
     * Sum of both bars, the total amount selected across the two halves.
     */
    public int getSelectProgress(){
        return leftSeekBar.getProgress() + rightSeekBar.getProgress();
    }

    public int getLeftProgress(){
        return leftSeekBar.getProgress();
    }

    public int getRightProgress(){
        return rightSeekBar.getProgress();
    }
}
