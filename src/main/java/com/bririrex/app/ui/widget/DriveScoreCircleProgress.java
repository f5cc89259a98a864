/*
 * Draws a circular driving-score gauge: outer, tick and inner rings, 12-position tick marks with
 * the bottom three skipped, a fading arc and a needle proportional to the score, and the score and
 * title text near the bottom. Colours, sizes, offsets, title and initial score come from XML
 * attributes with built-in defaults. onSizeChanged derives the centre and radii that onDraw relies
 * on, and setScore refreshes the arc gradient before redrawing.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.ui.helper.DisplayUtils;

import java.util.Locale;

public class DriveScoreCircleProgress extends View {

    private Paint shadowPaint;
    private Paint outerRingPaint;
    private Paint tickPaint;

    /** 指针画笔 */
    private Paint needlePaint;
    private boolean unused = false;

    /** 扇弧开始的角度 */
    private float startAngle;
    /** 扇弧扫过的角度 */
    private float sweepAngle;
    private RectF arcBounds;
    private RectF ringBounds;
    private Rect textBounds;
    private int trackColor;
    private int gradientStartColor;
    private int gradientEndColor;
    private int ringColor;
    private int titleColor;
    private int outerRingColor;
    private int blackColor;
    private int scoreColor;
    private Paint titlePaint;
    private Paint scorePaint;
    private String title;
    private float score;
    private float defaultScore;
    private float centerX;
    private float centerY;
    private float titleTextSize;
    private float titleDefaultSize;
    private float scoreTextSize;
    private float scoreDefaultSize;
    private float titleOffset;
    private float titleOffsetDefault;
    private float scoreOffset;
    private float scoreOffsetDefault;
    /** 外部环半径 */
    private float outerRadius;
    private Paint ringPaint;
    /** 刻度与阴影弧所在环的半径 */
    private float ringRadius;
    private int tickColor;
    /** 指针所在内环半径 */
    private float tickRadius;

    public DriveScoreCircleProgress(Context context) {
        this(context, null);
    }

    public DriveScoreCircleProgress(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.DriveScoreCircleProgressStyle);
    }

    public DriveScoreCircleProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        trackColor = Color.rgb(0xDD, 0xE1, 0xEA);
        gradientStartColor = Color.rgb(22, 228, 156);
        gradientEndColor = Color.rgb(22, 228, 156);
        // Must be set before readAttributes, because it is the default score colour.
        gradientMidColor = Color.GREEN;
        blackColor = Color.BLACK;
        arcBounds = new RectF();
        ringBounds = new RectF();
        textBounds = new Rect();

        defaultScore = 30;

        titleDefaultSize = DisplayUtils.dpToPx(getContext(), 9);
        scoreDefaultSize = DisplayUtils.dpToPx(getContext(), 32);

        titleOffsetDefault = DisplayUtils.dpToPx(getContext(), 25);
        scoreOffsetDefault = DisplayUtils.dpToPx(getContext(), 50);

        // The gauge spans 240 degrees starting at 150 (clockwise from 3 o'clock), leaving a
        // 120-degree opening at the bottom.
        sweepAngle = 240;
        startAngle = 150;

        // read the attributes set via xml
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.DriveScoreCircleProgress, defStyle, R.style.DriveScoreCircleProgress);
        readAttributes(a);
        a.recycle();
        initPaints();
    }

    private void readAttributes(TypedArray a) {

        title = a.getString(R.styleable.DriveScoreCircleProgress_dsTitle);
        if (title == null) {
            title = "驾驶得分";
        }

        titleTextSize = a.getDimension(R.styleable.DriveScoreCircleProgress_dsTitleTextSize, titleDefaultSize);
        scoreTextSize = a.getDimension(R.styleable.DriveScoreCircleProgress_dsScoreTextSize, scoreDefaultSize);

        titleColor = a.getColor(R.styleable.DriveScoreCircleProgress_dsTitleColor, blackColor);
        outerRingColor = a.getColor(R.styleable.DriveScoreCircleProgress_dsOuterRingColor, trackColor);
        tickColor = a.getColor(R.styleable.DriveScoreCircleProgress_dsTickColor, gradientStartColor);
        ringColor = a.getColor(R.styleable.DriveScoreCircleProgress_dsRingColor, gradientEndColor);
        scoreColor = a.getColor(R.styleable.DriveScoreCircleProgress_dsScoreColor, gradientMidColor);

        score = a.getFloat(R.styleable.DriveScoreCircleProgress_dsScore, defaultScore);

        titleOffset = a.getDimension(R.styleable.DriveScoreCircleProgress_dsTitleOffset, titleOffsetDefault);
        scoreOffset = a.getDimension(R.styleable.DriveScoreCircleProgress_dsScoreOffset, scoreOffsetDefault);
    }

    private void initPaints() {
        // 西班牙语下，手动修改字体大小
        Locale locale = GlobalConfig.locale;
        if (locale != null) {
            String currentLanguage = locale.getLanguage() + "_" + locale.getCountry();
            // Only an exact es_ES locale matches, and it overrides any title size from XML.
            if (currentLanguage.equals("es_ES")) {
                titleTextSize = DisplayUtils.dpToPx(getContext(), 7);
            }
        }

        titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setColor(titleColor);
        titlePaint.setTextSize(titleTextSize);
        titlePaint.setTextAlign(Paint.Align.CENTER);

        scorePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        scorePaint.setColor(scoreColor);
        scorePaint.setTextSize(scoreTextSize);
        scorePaint.setTextAlign(Paint.Align.CENTER);

        outerRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outerRingPaint.setColor(outerRingColor);
        outerRingPaint.setStyle(Paint.Style.STROKE);
        outerRingPaint.setStrokeWidth(DisplayUtils.dpToPx(getContext(), 0.3f));

        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint.setColor(tickColor);
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeWidth(DisplayUtils.dpToPx(getContext(), 1.3f));

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setColor(ringColor);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(DisplayUtils.dpToPx(getContext(), 0.7f));

        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(Color.BLACK);
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setStrokeWidth(DisplayUtils.dpToPx(getContext(), 8));

        // 设置指针画笔属性
        needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        needlePaint.setStrokeWidth(DisplayUtils.dpToPx(getContext(), 2));
        needlePaint.setStyle(Paint.Style.STROKE);
        needlePaint.setColor(getResources().getColor(R.color.orange_ff6306));
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes become the measured size. arcBounds keeps the spec sizes and is
        // where onSizeChanged takes the centre from.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));

        arcBounds.set(0, 0, MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // 整屏旋转
        canvas.rotate(startAngle, centerX, centerY);
        // The arc's sweep is the score's share of 240; a score of 30 sweeps 72 degrees.
        canvas.drawArc(ringBounds, 0, sweepAngle * (score / 100), false, shadowPaint);
        canvas.restore();

        // 刻度
        drawTicks(canvas, ringRadius);
        // 外环
        canvas.drawCircle(centerX, centerY, outerRadius, outerRingPaint);
        // 刻度环
        canvas.drawCircle(centerX, centerY, ringRadius, tickPaint);
        // 内圆环
        canvas.drawCircle(centerX, centerY, tickRadius, ringPaint);
        // 分数
        canvas.drawText(String.valueOf( (int) score), centerX, getHeight() - scoreOffset, scorePaint);
        // 标题
        canvas.drawText(title, centerX, getHeight() - titleOffset, titlePaint);
        // 画指针
        drawNeedle(canvas, tickRadius);
    }

    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        super.onSizeChanged(xNew, yNew, xOld, yOld);
        // 圆半径
        outerRadius = (Math.min(getWidth(), getHeight()) - outerRingPaint.getStrokeWidth()) / 2f;

        centerX = arcBounds.width() / 2f;
        centerY = arcBounds.height() / 2f;

        ringRadius = outerRadius - DisplayUtils.dpToPx(getContext(), 3);
        tickRadius = outerRadius - DisplayUtils.dpToPx(getContext(), 15);

        // The 8 dp shadow stroke is centred on its path, so the bounds are inset by half of it to
        // keep the thick arc inside ringRadius.
        final int insetSpacing = (int) (shadowPaint.getStrokeWidth() / 2f);
        ringBounds.set(centerX - ringRadius + insetSpacing, centerY - ringRadius + insetSpacing,
                centerX + ringRadius - insetSpacing, centerY + ringRadius - insetSpacing);

        // Needs centerX and centerY, which is why it runs last here.
        updateGradient();
    }

    private void drawTicks(Canvas canvas, float radius) {
        canvas.save();
        final float cx = getWidth() / 2;
        final float cy = getHeight() / 2 - radius;
        // Each tick runs 6 dp inward from the tick ring at 12 o'clock before being rotated into
        // place.
        final int ty = (int) (cy + DisplayUtils.dpToPx(getContext(), 6));
        for (int i = 0; i < 12; i++) {
            // Positions 5 to 7 (150, 180 and 210 degrees from the top) are skipped but still
            // rotated past, keeping 30-degree spacing and leaving the bottom opening bare.
            if (i == 5 || i == 6 || i == 7) {

                canvas.rotate(30, getWidth() / 2, getHeight() / 2);
            } else {
                canvas.drawLine(cx, cy, cx, ty, tickPaint);
                canvas.rotate(30, getWidth() / 2, getHeight() / 2);
            }
        }
        canvas.restore();
    }

    private void drawNeedle(Canvas canvas, float radius) {
        canvas.save();
        // 指定在竖直半径的位置中绘制指针
        final float cx = getWidth() / 2;
        final float cy = getHeight() / 2 - radius;
        // 旋转画布,因为画布初始情况下横正竖直的
        canvas.rotate((score / 100) * sweepAngle + startAngle + 90, getWidth() / 2, getHeight() / 2);
        // 直线就是指针, 因为是在竖直方向上所以只需要指定纵坐标。
        canvas.drawLine(cx, 0, cx, cy, needlePaint);
        canvas.restore();

    }

    private int gradientMidColor;

    private void updateGradient() {
        final int steps = 3;
        int[] colors = new int[steps];
        float[] stops = new float[steps];
        colors[0] = Color.argb(0x00, 0xA6, 0xFB, 0xD1);
        // Transparent at the arc start, ramping to opaque at the score's end, so the shadow arc
        // fades in along its length.
        colors[1] = Color.argb(0xFF, 0xA6, 0xFB, 0xD1);
        colors[2] = Color.argb(0xFF, 0xA6, 0xFB, 0xD1);

        stops[0] = 0f;
        // Stop at the arc's end as a fraction of a full turn; a score of 30 gives 72/360 = 0.2.
        stops[1] = ((score / 100) * sweepAngle) / 360f;
        stops[2] = 1f;
        SweepGradient mSweepGradient = new SweepGradient(centerX, centerY, colors, stops);
        shadowPaint.setShader(mSweepGradient);
    }

    public float getScore() {
        return score;
    }

    public void setScore(float newScore) {
        // Values are not clamped; anything above 100 sweeps past the 240-degree span.
        score = newScore;
        // The gradient stop depends on the score, so it must be rebuilt before redrawing.
        updateGradient();
        invalidate();
    }
}
