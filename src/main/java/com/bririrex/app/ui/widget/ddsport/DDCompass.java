/*
 * Draws a compass from images and frames described by a direction model: a dial that turns with
 * the heading, a fixed needle on top, and optionally the heading as text. Nothing is drawn until
 * setCustomStyle has loaded the bitmaps and scaled every frame into view pixels. After that,
 * setRotate stores the angle and requests a redraw. onSizeChanged keeps the rotation pivot at the
 * view's centre, so the dial turns about that point rather than about the centre of its own frame.
 */
package com.bririrex.app.ui.widget.ddsport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.bz.ddsport.model.WDirectionInfo;
import com.bririrex.app.sdk.utils.StringUtils;

import java.text.DecimalFormat;

/**
 * 指南针
 */
public class DDCompass extends View{

    private Drawable compassDrawable; // 指南针背景图片
    private Drawable needleDrawable;  // 指南针指针图片

    /**
     * 铺设指南针背景
     */
    private int compassLeft;   // 表盘左边
    private int compassTop;    // 表盘顶边
    private int compassWidth;  // 表盘宽度
    private int compassHeight; // 表盘高度

    /**
     * 铺设指南针指针
     */
    private int needleLeft;
    private int needleTop;
    private int needleWidth;
    private int needleHeight;

    private Context context;
    private float centerX;  // 表盘圆心X
    private float centerY;  // 表盘圆心Y

    /**
     * Heading in degrees. It sets the dial rotation and is also the value shown as text.
     */
    private float rotation = 0;  // 当前旋转角度
    private int valueX = 0;
    private int valueY = 0;
    private int valueWidth = 0;
    private int valueHeight = 0;
    /**
     * Set only at the end of setCustomStyle. It stops onDraw from using drawables and frames that
     * are not loaded yet.
     */
    private boolean ready = false;
    private boolean hasValue = false;

    private Paint valuePaint;

    /**
     * One decimal place, so 45 shows as 45.0 and 12.34 as 12.3.
     */
    private final DecimalFormat decimalFormat;

    public DDCompass(Context context) {
        this(context, null);
    }

    public DDCompass(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.DriveScoreCircleProgressStyle);
    }

    public DDCompass(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        decimalFormat = new DecimalFormat("0.0");
    }

    public void setCustomStyle(WDirectionInfo directionModel){
        // decodeFile returns null for a missing or unreadable file, and then the drawable has no
        // bitmap to draw.
        Bitmap compass = BitmapFactory.decodeFile(directionModel.getFilePath(directionModel.compassIconName));
        Bitmap needle = BitmapFactory.decodeFile(directionModel.getFilePath(directionModel.needleIconName));
        compassDrawable = new BitmapDrawable(compass);
        needleDrawable = new BitmapDrawable(needle);

        // Each frame is left, top, width and height in design units, and every part must parse as
        // an integer. X values are scaled by screenScaleX and y values by screenScaleY. For
        // example, a left of 20 with screenScaleX 1.5 gives 30 pixels.
        String center[] = directionModel.getCommSplite(directionModel.compassIconFrame);
        compassLeft = (int)(Integer.valueOf(center[0]) * directionModel.screenScaleX);
        compassTop = (int)(Integer.valueOf(center[1]) * directionModel.screenScaleY);
        compassWidth = (int)(Integer.valueOf(center[2]) * directionModel.screenScaleX);
        compassHeight = (int)(Integer.valueOf(center[3]) * directionModel.screenScaleY);

        center = directionModel.getCommSplite(directionModel.needleIconFrame);
        needleLeft = (int)(Integer.valueOf(center[0]) * directionModel.screenScaleX);
        needleTop = (int)(Integer.valueOf(center[1]) * directionModel.screenScaleY);
        needleWidth = (int)(Integer.valueOf(center[2]) * directionModel.screenScaleX);
        needleHeight = (int)(Integer.valueOf(center[3]) * directionModel.screenScaleY);

        // Without a value frame, no paint or text position is set up and drawCompass skips the
        // heading text.
        hasValue = !StringUtils.isEmpty(directionModel.valueFrame);
        if (hasValue) {
            valuePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            valuePaint.setColor(directionModel.getSpliteColor(directionModel.valueTextColor)[0]);
            valuePaint.setTextAlign(Paint.Align.CENTER);
            valuePaint.setStyle(Paint.Style.FILL);
            valuePaint.setAntiAlias(true);
            valuePaint.setTextSize(directionModel.valueFontSize * directionModel.screenScaleY);

            center = directionModel.getCommSplite(directionModel.valueFrame);
            valueX = (int)(Integer.valueOf(center[0]) * directionModel.screenScaleX);
            // Half the font size is added to the top and to the height before scaling. With a top
            // of 100, font size 20 and screenScaleY 2, this gives (100 + 10) * 2 = 220.
            valueY = (int)((Integer.valueOf(center[1]) + directionModel.valueFontSize / 2) * directionModel.screenScaleY);
            valueWidth = (int)(Integer.valueOf(center[2]) * directionModel.screenScaleX);
            valueHeight = (int)((Integer.valueOf(center[3]) + directionModel.valueFontSize / 2) * directionModel.screenScaleY);
        }

        ready = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(widthMeasureSpec,heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (ready) {
            drawCompass(canvas);
        }
    }

    private void drawCompass(Canvas canvas) {
        canvas.save();
        // Rotating by the negative heading turns the dial against the heading. Save and restore
        // limit the rotation to the dial, so the needle and text below are drawn upright.
        canvas.rotate(-rotation, centerX, centerY);
        compassDrawable.setBounds(compassLeft, compassTop, compassWidth + compassLeft, compassHeight + compassTop);
        compassDrawable.draw(canvas);
        canvas.restore();
        needleDrawable.setBounds(needleLeft, needleTop, needleWidth + needleLeft, needleHeight + needleTop);
        needleDrawable.draw(canvas);

        if (hasValue) {
            // Centre alignment puts the middle of the text at valueX plus half of valueWidth. The
            // y value is the baseline, at valueY plus half of valueHeight.
            canvas.drawText(decimalFormat.format(rotation) + "°", valueX + valueWidth/2, valueY + valueHeight/2, valuePaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Integer halves of the view size, so a width of 301 puts the pivot at 150.
        centerX = (getWidth()) / 2;
        centerY = (getHeight()) / 2;
    }

    public void setRotate(float rotate) {
        rotation = rotate;
        // postInvalidate lets callers on non-UI threads request the redraw.
        postInvalidate();
    }

}
