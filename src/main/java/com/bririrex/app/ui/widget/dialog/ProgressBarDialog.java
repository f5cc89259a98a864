/*
 * Puts a ProgressBar, a title and a description line into a dialog sized relative to the screen,
 * and adds helpers that build "done/total(percent%)" text. The constructor inflates the views
 * first because setMax and setTitle write into them. Callers push updates through setProgress,
 * which ignores out-of-range values but always replaces the description. show passes showDuration
 * to BaseDialog's show(int).
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.ui.helper.DisplayUtils;

/**
 * 简单的带进度的dialog
 */
public class ProgressBarDialog extends BaseDialog {

    /**
     * 进度条
     */
    private ProgressBar progressBar;
    private TextView titleText;
    private TextView descText;

    private View contentView;

    private int maxValue = 100;
    private int showDuration = 90;

    public ProgressBarDialog(Context context, int max, String title) {
        super(context, "V_ProgressBar_Dialog");
        initViews();
        setMax(max);
        setTitle(title);
        DisplayMetrics dm = DisplayUtils.getDisplayMetrics(context);
        // Portrait screens get 93.6% of the width and a quarter of the height; otherwise the
        // dialog takes half the width and 40% of the height. For example, 1080x1920 gives
        // 1010x480.
        if (dm.widthPixels < dm.heightPixels) {
            setLayoutSize((int) (dm.widthPixels * 0.936), (int) (dm.heightPixels * 0.25));
        } else {
            setLayoutSize((int) (dm.widthPixels * 0.5), (int) (dm.heightPixels * 0.4));
        }
    }

    private void initViews() {
        contentView = getLayoutInflater().inflate(R.layout.dialog_progress_bar, null);
        progressBar = contentView.findViewById(R.id.progressBar);
        titleText = contentView.findViewById(R.id.progress_title);
        descText = contentView.findViewById(R.id.progress_desc);

    }

    /**
     * 重新设置布局大小
     * 
     * @param width
     * @param height
     */
    public void setLayoutSize(int width, int height) {
        setContentView(contentView, new ViewGroup.LayoutParams(width, height));
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    public void setMax(int max) {
        // Only 1 to 1000 is accepted. Other values keep the previous maxValue (100 at first) and
        // the bar's current max.
        if (max > 0 && max < 1001) {
            maxValue = max;
            progressBar.setMax(max);
        }
    }

    public void setProgress(int progress, String desc) {
        // Progress outside 0..maxValue is skipped, but the description below is still updated.
        if ((progress >= 0) && (progress <= maxValue)) {
            progressBar.setProgress(progress);
        }
        descText.setText(desc);
    }

    @Override
    public void show() {
        super.show(showDuration);
    }

    /**
     * 格式化进度说明信息
     * @param max
     * @param progress
     * @return
     */
    public String formatProgress(long max, long progress) {
        StringBuilder sb = new StringBuilder();
        if(max>0) {
            // The percentage uses integer division, and a max of 0 or less returns an empty
            // string. For example, (524288, 1048576) gives "512KB/1.00MB(50%)".
            sb.append(formatSize(progress)).append("/").append(formatSize(max)).append("(").append(progress*100/max).append("%)");
        }
        return sb.toString();
    }

    /**
     * 格式化大小，不足1MB以KB表示，否则以MB表示
     * @param size
     * @return
     */
    public String formatSize(long size) {
        String fileSizeString = "";
        // Below 1048576 bytes, integer division truncates: 1500 gives "1KB" and 500 gives "0KB".
        if(size<1024*1024) {
            fileSizeString = size/1024 + "KB";
        } else {
            float  sizef = (float) size/1024.0f/1024.0f;
            // Appending "000" pads short decimals so the substring below can always cut the
            // integer digits plus a dot and two decimals; for example, 1.5 becomes "1.5000" and
            // then "1.50".
            String sizeStr = String.valueOf(sizef)+"000";
            int sizeSubIndex = 3+String.valueOf((int)sizef).length();
            sizeStr = sizeStr.substring(0,sizeSubIndex);
            fileSizeString = sizeStr + "MB";
        }
        return fileSizeString;
    }
}
