/*
 * Draws a circular speed gauge: a background arc that starts at 140 degrees and sweeps 260, a
 * progress arc over it in proportion to the current value, and the value as text. Type 1 dials add
 * tick marks and a unit label; type 2 dials use dashed arcs with numeric scale labels.
 * setCustomStyle must be called first: it picks a label set from the maximum speed, then builds
 * every paint and geometry value from the WSpeedInfo layout and marks the view ready. After that,
 * setProgress updates the value and asks for a redraw. All draw helpers share the center, radii
 * and angles computed once in initPaints.
 */
package com.bririrex.app.ui.widget.ddsport;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.bririrex.app.sdk.bz.ddsport.model.WSpeedInfo;

import java.text.DecimalFormat;

public class DDDialplateView extends View {

    private WSpeedInfo speedInfo;

    private Paint scaleTextPaint;
    private Paint valueTextPaint;
    private Paint arcPaint;
    private Paint progressPaint;
    private Paint unitTextPaint;
    private Paint majorTickPaint;
    private Paint minorTickPaint;

    private int dialLeft, dialTop, dialRight, dialBottom;
    private int outerRadius;
    private int arcRadius = 0;
    private int tickCount = 60;
    private int tickInnerRadius = 0;
    private int startAngle = 140;
    private int sweepAngle = 260;
    private int scaleCount = 0;
    private float scaleMax;
    private int majorTickInterval = 5;
    private int majorTickLength = 0;
    private int minorTickLength = 0;
    private int[] center = new int[2];
    private String unitText;
    private int valueTextY;
    private int unitTextY;
    /**
     * Upper bounds on the maximum speed; index i selects scaleLabelSets[i], so both arrays must
     * keep the same length and order.
     */
    private int[] speedThresholds = {60, 90, 120, 180, 240, 300};
    private int[] labelsStep20 = {0, 20, 40, 60};
    private int[] labelsStep30 = {0, 30, 60, 90};
    private int[] labelsStep40 = {0, 40, 80, 120};
    private int[] labelsStep60 = {0, 60, 120, 180};
    private int[] labelsStep60Wide = {0, 60, 120, 180, 240};
    private int[] labelsStep80 = {0, 80, 160, 240, 320};
    private int[][] scaleLabelSets = {labelsStep20, labelsStep30, labelsStep40, labelsStep60, labelsStep60Wide, labelsStep80};
    /**
     * Kept when maxSpeed exceeds every threshold; its last entry becomes scaleMax.
     */
    private int[] currentScaleLabels = labelsStep60Wide;
    private String majorTickColor = "#ffffff";
    private String minorTickColor = "#54555a";
    private boolean initialized = false;
    private DecimalFormat valueFormat;
    /**
     * Dash unit in pixels; the type 2 arc length is rounded down to a whole number of these before
     * the dash pattern is built.
     */
    int dashLength = 18;
    private int dialType;
    private float progress;
    private float maxSpeed;
    private int halfRadius = 0;

    public DDDialplateView(Context context) {
        this(context, null);
    }

    public DDDialplateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DDDialplateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Stores the layout and limit, selects the scale labels, then builds the paints; initPaints
     * sets initialized, so onDraw draws nothing until this returns.
     */
    public void setCustomStyle(WSpeedInfo speedInfo, float maxSpeed) {
        this.speedInfo = speedInfo;
        this.maxSpeed = maxSpeed;
        initScale();
        initPaints();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void initPaints() {
        dialType = speedInfo.type;
        unitText = speedInfo.unitFontName;

        String[] dashboardFrames = speedInfo.getCommSplite(speedInfo.dashboardFrame);

        // Each of the four frame entries is parsed as an integer and scaled to the screen; a
        // non-numeric entry makes Integer.valueOf throw NumberFormatException.
        dialLeft = (int) (Integer.valueOf(dashboardFrames[0]) * speedInfo.screenScaleX);
        dialTop = (int) (Integer.valueOf(dashboardFrames[1]) * speedInfo.screenScaleY);
        dialRight = (int) (Integer.valueOf(dashboardFrames[2]) * speedInfo.screenScaleX);
        dialBottom = (int) (Integer.valueOf(dashboardFrames[3]) * speedInfo.screenScaleY);

        // The smaller of the scaled right and bottom values is used as the dial diameter, and the
        // center is the midpoint of the frame.
        outerRadius = dialRight > dialBottom ? dialBottom : dialRight;
        center[0] = (dialRight + dialLeft) / 2;
        center[1] = (dialBottom + dialTop) / 2;
        halfRadius = outerRadius / 2;

        // The arc is inset one stroke width from halfRadius, and ticks start a further stroke
        // width inside it; e.g. halfRadius 100, line width 8, scale 1 gives arcRadius 92 and
        // tickInnerRadius 84.
        arcRadius = (int) (halfRadius - (speedInfo.currentSpeedLineWidth * speedInfo.screenScaleX));
        majorTickLength = (int) (20 * speedInfo.screenScaleX);
        minorTickLength = (int) (10 * speedInfo.screenScaleX);
        tickInnerRadius = arcRadius - (int) (speedInfo.currentSpeedLineWidth * speedInfo.screenScaleX);
        // Baseline y measured from the view top, one scaled font size above outerRadius; type 2
        // replaces it with outerRadius just below.
        valueTextY = (int) (outerRadius - speedInfo.valueFontSize * speedInfo.screenScaleX);
        unitTextY = outerRadius;

        progressPaint = new Paint();
        progressPaint.setColor(speedInfo.getSpliteColor(speedInfo.currentSpeedLineColor)[0]);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setTextAlign(Paint.Align.CENTER);
        progressPaint.setAntiAlias(true);
        progressPaint.setStrokeWidth(speedInfo.currentSpeedLineWidth * speedInfo.screenScaleX);

        arcPaint = new Paint();
        arcPaint.setColor(speedInfo.getSpliteColor(speedInfo.lineColor)[0]);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setTextAlign(Paint.Align.CENTER);
        arcPaint.setAntiAlias(true);
        arcPaint.setStrokeWidth(speedInfo.currentSpeedLineWidth * speedInfo.screenScaleX);

        if (dialType == 2) {
            valueTextY = outerRadius;

            scaleTextPaint = new TextPaint();
            scaleTextPaint.setColor(speedInfo.getSpliteColor(speedInfo.valueTextColor)[0]);
            scaleTextPaint.setTextAlign(Paint.Align.CENTER);
            scaleTextPaint.setStyle(Paint.Style.FILL);
            scaleTextPaint.setAntiAlias(true);
            scaleTextPaint.setTextSize(speedInfo.unitFontSize * speedInfo.screenScaleX);

            // Gradient from the first to the second color of currentSpeedLineColor, running from
            // the arc's left edge to its lower right; it is applied to the scale label text.
            Shader mShader = new LinearGradient(center[0] - arcRadius, center[1], center[0] + arcRadius, center[1] + arcRadius,
                    new int[]{speedInfo.getSpliteColor(speedInfo.currentSpeedLineColor)[0], speedInfo.getSpliteColor(speedInfo.currentSpeedLineColor)[1]},
                    null, Shader.TileMode.CLAMP);
            scaleTextPaint.setShader(mShader);

            // Worked example with arcRadius 100: circumference 628, drawn length 260*628/360 =
            // 453, offset 453 % 18 = 3, cycles 25, so the dash pattern is {18, 6, 18, 6} with
            // phase 3; both arcs share it, so the dashes line up.
            int circleMilestage = (int) (2 * arcRadius * Math.PI);
            int beforeDrawWidth = sweepAngle * circleMilestage / 360;
            int offSet = beforeDrawWidth % dashLength;
            int cycles = (beforeDrawWidth - offSet) / dashLength;
            int seventyFive = cycles / 4 * 3;
            int twentyFive = cycles / 4 * 1;
            DashPathEffect dashPathEffect = new DashPathEffect(new float[]{seventyFive, twentyFive, seventyFive, twentyFive}, offSet);

            arcPaint.setPathEffect(dashPathEffect);
            progressPaint.setPathEffect(dashPathEffect);
        }

        // Value text is used by both dial types, so it is built outside the type checks.
        valueTextPaint = new TextPaint();
        valueTextPaint.setColor(speedInfo.getSpliteColor(speedInfo.valueTextColor)[0]);
        valueTextPaint.setTextAlign(Paint.Align.CENTER);
        valueTextPaint.setStyle(Paint.Style.FILL);
        valueTextPaint.setAntiAlias(true);
        valueTextPaint.setTextSize(speedInfo.valueFontSize * speedInfo.screenScaleX);

        // Only type 1 gets unit and tick paints; drawDial and drawValueText read them under the
        // same type check, so the two checks must stay in step.
        if (dialType == 1) {
            unitTextPaint = new TextPaint();
            unitTextPaint.setColor(speedInfo.getSpliteColor(speedInfo.unitTextColor)[0]);
            unitTextPaint.setStyle(Paint.Style.FILL);
            unitTextPaint.setAntiAlias(true);
            unitTextPaint.setTextAlign(Paint.Align.CENTER);
            unitTextPaint.setTextSize(speedInfo.unitFontSize * speedInfo.screenScaleX);

            majorTickPaint = new TextPaint();
            majorTickPaint.setColor(Color.parseColor(majorTickColor));
            majorTickPaint.setStyle(Paint.Style.FILL);
            majorTickPaint.setAntiAlias(true);
            majorTickPaint.setAntiAlias(true);

            minorTickPaint = new TextPaint();
            minorTickPaint.setColor(Color.parseColor(minorTickColor));
            minorTickPaint.setStyle(Paint.Style.FILL);
            minorTickPaint.setAntiAlias(true);
            minorTickPaint.setAntiAlias(true);
        }

        valueFormat = new DecimalFormat("0.0");
        initialized = true;
    }

    /**
     * Takes the first threshold not below maxSpeed; e.g. maxSpeed 100 stops at 120 (index 2),
     * giving labels {0, 40, 80, 120}, scaleMax 120 and scaleCount 4. Above 300 nothing matches,
     * and the selection already held is kept.
     */
    private void initScale() {
        for (int i = 0; i < speedThresholds.length; i++) {
            if (maxSpeed <= speedThresholds[i]) {
                currentScaleLabels = scaleLabelSets[i];
                break;
            }
        }
        scaleMax = currentScaleLabels[currentScaleLabels.length - 1];
        scaleCount = currentScaleLabels.length;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Skips drawing until setCustomStyle has built the paints, which would otherwise be null.
        if (initialized) {
            drawDial(canvas);
            drawContent(canvas);
        }
    }

    private void drawDial(Canvas canvas) {
        // The background arc always covers the full sweep; the progress arc is drawn over it later
        // in drawContent.
        drawArcSegment(startAngle, sweepAngle, arcRadius, canvas, arcPaint);

        if (dialType == 1) {
            drawTickMarks(startAngle, sweepAngle, tickCount, majorTickInterval, majorTickLength, minorTickLength, tickInnerRadius, canvas);
        }

        if (dialType == 2) {
            drawScaleLabels(canvas, scaleCount);
        }
    }

    private void drawScaleLabels(Canvas canvas, int scaleCount) {
        for (int i = 0; i < scaleCount; i++) {
            // Labels are spread evenly from start to end; with 4 labels the step is 260/3 ≈ 86.67,
            // so label 1 sits at (int) 86.67 + 140 = 226 degrees.
            int angle = (int) ((sweepAngle / ((scaleCount - 1) * 1f)) * i) + startAngle;
            // Labels sit two stroke widths inside tickInnerRadius so they stay clear of the arc.
            int[] graduationXY = polarToXY(angle, (int) (tickInnerRadius - speedInfo.currentSpeedLineWidth * speedInfo.screenScaleX * 2f));
            canvas.drawText(currentScaleLabels[i] + "", graduationXY[0], graduationXY[1], scaleTextPaint);
        }
    }

    private void drawTickMarks(int startAngle, int sweepAngle, int tickCount, int majorTickInterval, int majorTickLength, int minorTickLength, int tickInnerRadius, Canvas canvas) {
        // Inclusive loop: tickCount 60 gives 61 ticks, so both ends of the sweep get one; each
        // step is 260/60 ≈ 4.33 degrees.
        for (int k = 0; k <= tickCount; k++) {
            int angle2 = (int) ((sweepAngle / (tickCount * 1.0f)) * k) + startAngle;

            // Every fifth tick (k = 0, 5, …, 60) is major, giving 13 long white ticks.
            if (k % majorTickInterval == 0) {
                drawTickLine(angle2, majorTickLength, tickInnerRadius, canvas, majorTickPaint);
            } else {
                drawTickLine(angle2, minorTickLength, tickInnerRadius, canvas, minorTickPaint);
            }
        }
    }

    private void drawTickLine(int angle, int tickLength, int tickInnerRadius, Canvas canvas, Paint tickPaint) {
        // Ticks run inward from tickInnerRadius toward the center by the tick length.
        int[] tickStart = polarToXY(angle, tickInnerRadius);

        int[] tickEnd = polarToXY(angle, tickInnerRadius - tickLength);

        canvas.drawLine(tickStart[0], tickStart[1], tickEnd[0], tickEnd[1], tickPaint);
    }

    private void drawContent(Canvas canvas) {
        drawProgressArc(canvas);
        drawValueText(canvas);
    }

    private void drawValueText(Canvas canvas) {
        // progress is shown with one decimal, e.g. 72.46 becomes "72.5".
        canvas.drawText(valueFormat.format(progress), center[0], valueTextY, valueTextPaint);

        if (dialType == 1) {
            canvas.drawText(unitText, center[0], unitTextY, unitTextPaint);
        }
    }

    private void drawProgressArc(Canvas canvas) {
        // Sweep is proportional to progress over scaleMax; e.g. 60 of 120 gives 130 degrees. The
        // value is not clamped, so progress above scaleMax sweeps past the dial end.
        int progressSweepAngle = (int) (progress / scaleMax * sweepAngle);
        drawArcSegment(startAngle, progressSweepAngle, arcRadius, canvas, progressPaint);
    }

    /**
     * postInvalidate lets this be called from a non-UI thread; the value is read in the next
     * onDraw.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        postInvalidate();
    }

    private void drawArcSegment(int startAngle, int sweepAngle, int arcRadius, Canvas canvas, Paint arcPaint) {
        // A zero sweep is replaced by 0.1 degree, so a minimal arc is still drawn at the start
        // angle; angles follow Canvas convention (0 at three o'clock, clockwise).
        canvas.drawArc(new RectF(center[0] - arcRadius, center[1] - arcRadius, center[0] + arcRadius, center[1] + arcRadius), startAngle, sweepAngle == 0 ? 0.1f : sweepAngle, false, arcPaint);
    }

    private int[] polarToXY(int angle, int radius) {
        // Converts degrees to view coordinates with y pointing down, so angles grow clockwise;
        // e.g. angle 0, radius 50, center (100, 100) gives (150, 100).
        int[] xy = new int[]{(int) (radius * Math.cos(angle * Math.PI / 180) + center[0]), (int) (radius * Math.sin(angle * Math.PI / 180) + center[1])};
        return xy;
    }
}
