/*
 * Draws a round speedometer with these layers: a background image, an outer scale arc, an inner
 * background, a progress arc whose length follows the speed, and the title, speed value and unit
 * as text. setInitData picks the gauge's full-scale speed from a fixed ladder, setMaxWScale sets
 * the factor for insets, strokes and text, and setProgress updates the speed and redraws. The
 * factor reaches the paints only in onSizeChanged, so it must be set before the view is laid out.
 */
package com.bririrex.app.ui.widget.ddsport.view2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.fennera.gazer.R;
import com.bririrex.app.ui.helper.DisplayUtils;

public class SportSpeedView extends View {
    private String title = "SPEED";// 速度
    private Paint scalePaint;// 外层刻度画笔
    /**
     * The smaller of the padded width and height; all arcs and texts are laid out in a square of
     * this side.
     */
    private int diameter =0;// 控件大小
    /**
     * Text sizes here are raw pixels, multiplied by scale but not converted from dp.
     */
    private int titleTextSize = 35;
    private int valueTextSize =40;// 值字体大小
    private int unitTextSize = 40;// 单位字体大小
    private int scaleStrokeWidth =3;// 外层刻度线宽度
    private Paint titlePaint;// title画笔
    private Paint valuePaint;// value画笔
    private Paint unitPaint;// unit画笔
    private Paint progressPaint;// 速度进度画笔
    private int progressStrokeWidth = 25;// 速度进度线宽度
    private Drawable bigBgDrawable;// 底图
    /**
     * The arc's length is speed / maxSpeed of its full sweep; setInitData replaces this value.
     */
    private float maxSpeed = 240.0f;// 根据传入速度指定最大值
    private Drawable smallBgDrawable;// 底图
    private float speed;
    /**
     * Multiplies insets, strokes and text sizes; 1 leaves them as declared.
     */
    private float scale = 1.0f;
    /**
     * Above this speed the progress arc turns red; at or below it, grey.
     */
    private int warnSpeed = 100;//警告车速

    /**
     * Ascending ladder that setInitData searches for the first step not below the given speed.
     */
    private int[] speedSteps = new int[]{60, 90, 120, 180, 240, 300};//车速等级设置


    public SportSpeedView(Context context) {
        super(context);
        initPaints();
    }

    public SportSpeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public SportSpeedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    /**
     * 设置初始数值
     *
     * @param speed
     */
    public void setInitData(int speed) {
        // For example, 100 selects 120 and 60 selects 60; a speed above 300 matches no step and
        // leaves maxSpeed as it was. No redraw is requested here.
        for (int i = 0; i < speedSteps.length; i++) {
            if (speed <= speedSteps[i]) {
                maxSpeed = speedSteps[i];
                break;
            }
        }
    }

    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        super.onSizeChanged(xNew, yNew, xOld, yOld);
        // Only the right and bottom padding are subtracted.
        diameter = Math.min((getWidth() - getPaddingRight()), ((getHeight() - getPaddingBottom())));
        scalePaint.setStrokeWidth(scaleStrokeWidth * scale);
        progressPaint.setStrokeWidth(progressStrokeWidth * scale);
        // The stored sizes stay as declared; the paints get the scaled values.
        titlePaint.setTextSize((int) (titleTextSize * scale));
        valuePaint.setTextSize((int) (valueTextSize * scale));
        unitPaint.setTextSize((int) (unitTextSize * scale));
    }

    /**
     * Only stores the factor; the paints pick it up at the next onSizeChanged and the insets at
     * the next draw, and no redraw is requested.
     */
    public void setMaxWScale(float scale) {
        this.scale = scale;
    }

    /**
     * 初始化画笔
     */
    private void initPaints() {
        scalePaint = new Paint();
        scalePaint.setColor(Color.parseColor("#ffffff"));
        scalePaint.setStyle(Paint.Style.STROKE);
        scalePaint.setAntiAlias(true);
        scalePaint.setStrokeWidth(scaleStrokeWidth);

        titlePaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        titlePaint.setColor(Color.parseColor("#ffffff"));
        titlePaint.setStyle(Paint.Style.FILL);
        titlePaint.setAntiAlias(true);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setTextSize(titleTextSize);

        progressPaint = new Paint();
        progressPaint.setColor(Color.parseColor("#00f6ff"));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setAntiAlias(true);
        progressPaint.setStrokeWidth(progressStrokeWidth);

        valuePaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        valuePaint.setColor(Color.parseColor("#ffffff"));
        valuePaint.setStyle(Paint.Style.FILL);
        valuePaint.setAntiAlias(true);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setTextSize(valueTextSize);

        unitPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        unitPaint.setColor(Color.parseColor("#ffffff"));
        unitPaint.setStyle(Paint.Style.FILL);
        unitPaint.setAntiAlias(true);
        unitPaint.setTextAlign(Paint.Align.CENTER);
        unitPaint.setTextSize(unitTextSize);

        bigBgDrawable = getResources().getDrawable(R.drawable.sport_view_big_bg);
        smallBgDrawable = getResources().getDrawable(R.drawable.sport_view_small_bg);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn back to front, so the inner background covers the inside of the scale arc and the
        // progress arc sits on top of it.
        drawBackground(canvas); //底图
        drawScaleArc(120, 300, canvas, scalePaint);//外层刻度圈
        drawSmallBackground(canvas); //中间小的底图
        drawProgressArc(140, 260, canvas, progressPaint);//速度进度圈
        drawTitle(title, canvas, titlePaint);//标题
        // The speed is truncated to a whole number, so 87.9 shows as 87.
        drawValue("" + (int) speed, canvas, valuePaint);//速度
        drawUnit("km/h", canvas, unitPaint);//单位
    }

    /**
     * 绘制背景图
     *
     * @param canvas
     */
    private void drawBackground(Canvas canvas) {
        bigBgDrawable.setBounds(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        bigBgDrawable.draw(canvas);
    }

    /**
     * 绘制最外层的刻度刻度圈
     *
     * @param startAngle
     * @param sweepAngle
     * @param canvas
     * @param paint
     */
    private void drawScaleArc(int startAngle, int sweepAngle, Canvas canvas, Paint paint) {
        // The scaled dp inset is turned into pixels and applied on all four sides of the square.
        float mr = 7 * scale;
        int l = DisplayUtils.dpToPx(getContext(), mr);
        int t = DisplayUtils.dpToPx(getContext(), mr);
        int r = diameter - DisplayUtils.dpToPx(getContext(), mr);
        int b = diameter - DisplayUtils.dpToPx(getContext(), mr);
        // Starting at 120 and sweeping 300 ends at 60, leaving a 60-degree gap centred on the
        // bottom.
        canvas.drawArc(new RectF(l, t, r, b), startAngle, sweepAngle, false, paint);
    }

    /**
     * 绘制中间的小的背景图
     *
     * @param canvas
     */
    private void drawSmallBackground(Canvas canvas) {
        float pad = 16 * scale;
        int l = DisplayUtils.dpToPx(getContext(), pad);
        int t = DisplayUtils.dpToPx(getContext(), pad);
        int r = diameter - DisplayUtils.dpToPx(getContext(), pad);
        int b = diameter - DisplayUtils.dpToPx(getContext(), pad);
        smallBgDrawable.setBounds(l, t, r, b);
        smallBgDrawable.draw(canvas);
    }

    /**
     * 绘制速度进度圈
     *
     * @param startAngle
     * @param sweepAngle
     * @param canvas
     * @param paint
     */
    private void drawProgressArc(int startAngle, int sweepAngle, Canvas canvas, Paint paint) {
        // The colour is set on every draw because it depends on the current speed.
        if (speed > warnSpeed) {
            paint.setColor(Color.parseColor("#ff0000"));
        } else {
            paint.setColor(Color.parseColor("#888888"));
        }
        float mr = 25 * scale;
        int l = DisplayUtils.dpToPx(getContext(), mr);
        int t = DisplayUtils.dpToPx(getContext(), mr);
        int r = diameter - DisplayUtils.dpToPx(getContext(), mr);
        int b = diameter - DisplayUtils.dpToPx(getContext(), mr);

        // Truncated to whole degrees: speed 60 with maxSpeed 120 gives 130 of the 260 degrees;
        // speeds above maxSpeed stop at the full sweep.
        int transform = (int) ((Math.min(speed, maxSpeed) / maxSpeed * sweepAngle));
        // A zero sweep is replaced by 0.1, so a sliver still marks the start at 140 degrees.
        float sweep = transform == 0 ? 0.1f : transform;
        canvas.drawArc(new RectF(l, t, r, b), startAngle, sweep, false, paint);
    }

    private void drawTitle(String text, Canvas canvas, Paint paint) {
        // Baseline half a title height above the bottom of the square.
        canvas.drawText(text, (diameter / 2), (diameter - ((int) (titleTextSize * scale)) / 2), paint);
    }

    private void drawValue(String text, Canvas canvas, Paint paint) {
        // The speed value's baseline sits at the centre of the square.
        canvas.drawText(text, (diameter / 2), (diameter / 2), paint);
    }

    private void drawUnit(String text, Canvas canvas, Paint paint) {
        // Baseline one value text height below the speed value's baseline.
        canvas.drawText(text, (diameter / 2), (diameter / 2) + (int) (valueTextSize * scale), paint);
    }

    /**
     * Stores the speed and redraws; drawProgressArc derives the arc's colour and length from it.
     */
    public void setProgress(float speed) {
        this.speed = speed;

        postInvalidate();
    }

}
