/*
 * Draws a round pitch-angle gauge with these layers: a background image, side arcs and a top arc,
 * a half-ring turned by the deviation angle, the deviation and slope readouts, and a line chart of
 * data points clipped to an inner circle, with scrolling stripes under it and a ball marker on it.
 * Nothing is drawn until setMaxWScale supplies a scale, and that scale also sizes every inset,
 * stroke and text. onDraw runs its steps in a fixed order because drawTopArc stores offsetLeft,
 * offsetTop and radius, and the chart, stripes and slope texts read them later in the same frame.
 * setPointList has the chart path built once and cached, while setProgress moves the readouts and
 * the ball.
 */
package com.bririrex.app.ui.widget.ddsport.view2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.fennera.gazer.R;
import com.bririrex.app.ui.helper.DisplayUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 俯仰角统计必能图
 */

public class SportPicthAngleView extends View {
    /**
     * Set in onSizeChanged to the middle of the top-left square gauge, and used as the centre of
     * the chart's circular clip.
     */
    private PointF center;// 中心点坐标
    /**
     * drawTopArc writes both on every frame as the inset of the top arc's box, and the chart,
     * stripes and slope texts read them afterwards.
     */
    private int offsetLeft, offsetTop;// 选取点坐标的左上角顶点
    /**
     * Width of the top arc's bounding box (right minus left), not a half-width; the chart spans
     * this width and its circular clip uses radius / 2.
     */
    private int radius;

    private String deviationLabel = "DEVIATION";// 俯仰角度偏移label
    private String slopeLabel = "SLOPE";// 坡度label
    private float deviation;// 俯仰角度偏移度
    private float slope;// 坡度度

    private int size = 0;// 控件大小
    private int strokeWidth = 2;// view 边线宽度
    private Paint outerPaint;// 外边画笔

    private static final int BASE_LABEL_TEXT_SIZE = 10;
    private int labelTextSize = BASE_LABEL_TEXT_SIZE;// 俯仰角度偏移label 字体大小
    private Paint labelPaint;// 俯仰角度偏移label画笔

    private static final int BASE_VALUE_TEXT_SIZE = 12;
    private int valueTextSize = BASE_VALUE_TEXT_SIZE;// 实际俯仰角度偏移度 字体大小
    private Paint valuePaint;// 实际俯仰角度偏移度 画笔

    private static final int BASE_SLOPE_TEXT_SIZE = 8;
    private int slopeTextSize = BASE_SLOPE_TEXT_SIZE;// 坡度label字体大小
    private Paint slopeLabelPaint;// 坡度label画笔

    private int progressStrokeWidth = 24;// 进度条宽度
    private Paint progressPaint;
    /**
     * With the default 360, the progress arc's start angle works out to the deviation itself; see
     * drawProgressArc.
     */
    private float maxAngle = 360.0f;// 最大角度范围

    private Drawable bigBgDrawable;// 底图
    private Drawable smallBgDrawable;// 底图

    private Path dataPath;// 线绘制路径
    private Paint sweepPaint;// 线画笔
    private Path clipPath;
    /**
     * -1 means no scale has been set; while it holds, onDraw draws nothing and onSizeChanged
     * leaves the paints at their unscaled sizes.
     */
    private float maxWScale = -1;
    /**
     * Screen positions of the points that passed the circle and box checks, in input order; filled
     * only while the path is built, and indexed by drawBall.
     */
    private List<PointF> pointsInRange = new ArrayList<PointF>();

    /**
     * Position in pointsInRange where the ball is drawn; drawBall lowers it to the last valid
     * index.
     */
    private int index = 0;
    /**
     * Half the ball's side in pixels; it is not multiplied by the scale.
     */
    private int ballRadius = 6;
    private Drawable ballDrawable;

    private DecimalFormat decimalFormat;

    private List<PointF> points = new ArrayList<PointF>();// 存储数据点

    private int sweepStrokeWidth = 3;// 线宽度

    private Paint rimPaint;// 外边画笔

    /**
     * Horizontal shift of the stripes, kept between -padding and 0 by setOffset so the pattern
     * scrolls and wraps.
     */
    private float offset = 0;

    public SportPicthAngleView(Context context) {
        super(context);
        initPaints();
    }

    public SportPicthAngleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public SportPicthAngleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    @Override
    protected void onSizeChanged(final int width, final int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
        // size is the smaller of the two padded extents, so the gauge is a square anchored at the
        // top-left; every inset below is measured from 0 and from size.
        this.size = Math.min((getWidth() - getPaddingRight()), ((getHeight() - getPaddingBottom())));
        // Integer division halves size before it becomes a float.
        center = new PointF(size / 2, size / 2);
        pathBuilt = false;
        pointsInRange.clear();
        // The stored text sizes are recomputed from their base values, so repeated size changes
        // do not compound; the scale must be set before a size change to reach the paints.
        if (maxWScale != -1) {
            outerPaint.setStrokeWidth(strokeWidth * maxWScale);
            rimPaint.setStrokeWidth(strokeWidth * maxWScale);
            labelTextSize = (int) (BASE_LABEL_TEXT_SIZE * maxWScale);
            labelPaint.setTextSize(DisplayUtils.dpToPx(getContext(), labelTextSize));
            valueTextSize = (int) (BASE_VALUE_TEXT_SIZE * maxWScale);
            valuePaint.setTextSize(DisplayUtils.dpToPx(getContext(), valueTextSize));
            progressPaint.setStrokeWidth(progressStrokeWidth * maxWScale);
            slopeTextSize = (int) (BASE_SLOPE_TEXT_SIZE * maxWScale);
            slopeLabelPaint.setTextSize(DisplayUtils.dpToPx(getContext(), slopeTextSize));
        }
    }

    /**
     * Stores the scale and requests a redraw; paint widths and text sizes are scaled only in
     * onSizeChanged, so this call alone does not resize them.
     */
    public void setMaxWScale(float maxWScale) {
        this.maxWScale = maxWScale;
        this.postInvalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure calls setMeasuredDimension again, so the default View sizing is the one
        // that takes effect.
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Creates the paints at their unscaled sizes and loads the drawables once; text sizes are
     * given in dp and turned into pixels here.
     */
    private void initPaints() {
        outerPaint = new Paint();
        outerPaint.setColor(Color.parseColor("#ffffff"));
        outerPaint.setStyle(Paint.Style.STROKE);
        outerPaint.setAntiAlias(true);
        outerPaint.setStrokeWidth(strokeWidth);

        labelPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(Color.parseColor("#ffffff"));
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setAntiAlias(true);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(DisplayUtils.dpToPx(getContext(), labelTextSize));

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
        valuePaint.setTextSize(DisplayUtils.dpToPx(getContext(), valueTextSize));

        slopeLabelPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        slopeLabelPaint.setColor(Color.parseColor("#ffffff"));
        slopeLabelPaint.setStyle(Paint.Style.FILL);
        slopeLabelPaint.setAntiAlias(true);
        slopeLabelPaint.setTextAlign(Paint.Align.CENTER);
        slopeLabelPaint.setTextSize(DisplayUtils.dpToPx(getContext(), slopeTextSize));

        rimPaint = new Paint();
        rimPaint.setColor(Color.parseColor("#00f6ff"));
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setAntiAlias(true);
        rimPaint.setStrokeWidth(strokeWidth);

        sweepPaint = new Paint();
        sweepPaint.setAntiAlias(true);
        sweepPaint.setDither(true);
        sweepPaint.setColor(Color.argb(255, 9, 242, 255));
        sweepPaint.setStyle(Paint.Style.STROKE);
        sweepPaint.setAntiAlias(true);
        sweepPaint.setStrokeWidth(sweepStrokeWidth);

        ballDrawable = getResources().getDrawable(R.drawable.sr_pitch_ball);
        bigBgDrawable = getResources().getDrawable(R.drawable.sport_view_big_bg);
        smallBgDrawable = getResources().getDrawable(R.drawable.sport_view_small_bg);
        decimalFormat = new DecimalFormat("0.0");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each step paints over the one before it, and drawTopArc must run before drawDataPath,
        // drawBottomText and drawTopValue because it sets offsetLeft, offsetTop and radius for
        // this frame.
        if (maxWScale != -1) {
            drawBackground(canvas);
            drawSideArcs(canvas, outerPaint);
            drawSmallBackground(canvas);
            drawTopArc(canvas, rimPaint);
            drawProgressArc(canvas, progressPaint);
            drawCenterText(deviationLabel, canvas, labelPaint);
            // Shown with one decimal, so for example 12.34 becomes 12.3°.
            drawTopText(decimalFormat.format(deviation) + "°", canvas, valuePaint);
            // The slope value uses valuePaint, while its label uses slopeLabelPaint.
            drawTopValue(decimalFormat.format(slope) + "°", canvas, valuePaint);
            drawBottomText(slopeLabel, canvas, slopeLabelPaint);
            drawDataPath(canvas, sweepPaint);
            drawBall(canvas);
        }
    }

    /**
     * Builds the chart path and its clip area once per point list and reuses them on later frames;
     * the stripes and the line are both drawn inside the area under the curve, intersected with a
     * circle of radius / 2 around center.
     */
    public void drawDataPath(Canvas canvas, Paint paint) {
        if (points != null && !points.isEmpty()) {
            if (!pathBuilt || dataPath == null) {
                dataPath = new Path();
                clipPath = new Path();
                // Each input x is treated as a step count across the box, so x lands at x * radius
                // / n; with radius 400 and 100 points the step is 4 px, and x = 50 lands 200 px
                // right of offsetLeft.
                float dx = (float) (radius) / points.size();
                // Integer division; an input y of 90 maps to dy pixels above the box's middle.
                // With radius 400, dy = 200 - 40 = 160, so y = 90 lands 40 px below offsetTop and
                // y = -45 lands 280 px below it.
                float dy = (radius / 2 - radius / 10);

                // The clip area starts at the bottom-left corner of the box, runs through every
                // point and ends at the bottom-right corner, so it covers the region under the
                // curve.
                clipPath.moveTo(offsetLeft, radius + offsetTop);

                boolean first = true;
                for (PointF pointF : points) {
                    float x = pointF.x * dx + offsetLeft;
                    float y = offsetTop + radius / 2.0f - pointF.y * dy / 90;
                    float tdx = Math.abs(x - offsetLeft - radius / 2);
                    float tdy = Math.abs((radius / 2 + offsetTop) - y);

                    // Every point, even one dropped below, shapes the clip area, so the area
                    // follows the full curve.
                    clipPath.lineTo(x, y);

                    // Points farther than radius / 2 from the box's middle fall outside the circle
                    // and are left out of the line and of pointsInRange.
                    if ((float) Math.sqrt((tdx * tdx + tdy * tdy)) > radius / 2) {
                        continue;
                    }

                    // Points above or below the box are dropped as well.
                    if (y < offsetTop || y > radius + offsetTop)
                        continue;

                    // The first kept point opens the line; later kept points are joined to it even
                    // when dropped points lie between them.
                    if (first) {
                        dataPath.moveTo(x, y);
                    } else {
                        dataPath.lineTo(x, y);
                    }

                    clipPath.lineTo(x, y);

                    pointsInRange.add(new PointF(x, y));

                    first = false;
                }

                clipPath.lineTo(offsetLeft + radius, radius + offsetTop);
                clipPath.close();

                // Restoring afterwards keeps the clip from reaching drawBall and later frames.
                canvas.save();
                Path path = new Path();
                path.addCircle(center.x, center.y, radius / 2, Path.Direction.CW);
                canvas.clipPath(clipPath);
                canvas.clipPath(path, Region.Op.INTERSECT);
                drawStripes(canvas, paint);
                canvas.drawPath(dataPath, paint);
                canvas.restore();

                // The cached paths keep this frame's coordinates; they are rebuilt after
                // setPointList, reset or a size change clears pathBuilt.
                pathBuilt = true;
            } else {
                canvas.save();
                Path path = new Path();
                path.addCircle(center.x, center.y, radius / 2, Path.Direction.CW);
                canvas.clipPath(clipPath);
                canvas.clipPath(path, Region.Op.INTERSECT);
                drawStripes(canvas, paint);
                canvas.drawPath(dataPath, paint);
                canvas.restore();
            }
        }
    }

    /**
     * True while dataPath, clipPath and pointsInRange match the current point list.
     */
    boolean pathBuilt;

    /**
     * Draw slanted stripes under the data path, shifted a little on every frame.
     */
    private void drawStripes(Canvas canvas, Paint paint) {
        // Math.atan takes this as a plain number, so each stripe leans radius * atan(80 *
        // maxWScale) to the left over the box's height; at scale 1, atan(80) is about 1.56.
        float angle = 80 * maxWScale;
        float padding = 20 * maxWScale;
        float oppositeSide = (float) (radius * Math.atan(angle));

        float space = radius + oppositeSide;

        // Enough lines to cover the box plus the lean; with radius 400 at scale 1, (400 + 623) /
        // 20 is about 51.2, so the loop draws 52 lines.
        float count = space / padding;

        // offset is 0 or negative, so the first line starts at or left of offsetLeft and the
        // pattern moves left.
        float startx = offsetLeft + offset;
        float endx = startx - oppositeSide;

        for (int i = 0; i < count; i++) {
            canvas.drawLine(startx, offsetTop, endx, radius + offsetTop, paint);
            startx += padding;
            endx += padding;

        }

        // Advances the scroll for the next frame only; nothing here requests a redraw, so the
        // stripes move only when something else invalidates the view.
        setOffset(padding);
    }

    /**
     * Draw the arc that measures the slope.
     */
    private void drawTopArc(Canvas canvas, Paint paint) {
        float mr = scaled(32);
        int l = DisplayUtils.dpToPx(getContext(), mr);
        int t = DisplayUtils.dpToPx(getContext(), mr);
        int r = size - DisplayUtils.dpToPx(getContext(), mr);
        int b = size - DisplayUtils.dpToPx(getContext(), mr);

        // Android measures angles clockwise from 3 o'clock, so starting at 300 and sweeping 300
        // ends at 240, leaving a 60-degree gap centred on the top.
        canvas.drawArc(new RectF(l, t, r, b), 300, 300, false, paint);

        // These side effects feed drawDataPath, drawStripes, drawBottomText and drawTopValue later
        // in the same onDraw.
        offsetTop = t;
        offsetLeft = l;

        radius = r - l;
    }

    /**
     * Draw the base background
     */
    private void drawBackground(Canvas canvas) {
        // Fills the padded view rather than the square of side size.
        bigBgDrawable.setBounds(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        bigBgDrawable.draw(canvas);
    }

    /**
     * Draw the two side arcs
     */
    private void drawSideArcs(Canvas canvas, Paint paint) {
        float mr = scaled(7);
        int leftSide = DisplayUtils.dpToPx(getContext(), mr);
        int topSide = DisplayUtils.dpToPx(getContext(), mr);
        int rightSide = size - DisplayUtils.dpToPx(getContext(), mr);
        int bottomSide = size - DisplayUtils.dpToPx(getContext(), mr);

        RectF sideRectF = new RectF(leftSide, topSide, rightSide, bottomSide);
        // The arcs run 120 to 250 and 290 to 420 (that is, 60), leaving a 40-degree gap around 270
        // at the top and a 60-degree gap around 90 at the bottom.
        canvas.drawArc(sideRectF, 120, 130, false, paint);
        canvas.drawArc(sideRectF, 290, 130, false, paint);
    }

    /**
     * Draw the small background
     */
    private void drawSmallBackground(Canvas canvas) {
        // The 22 dp inset, scaled, places this image inside the 7 dp side arcs.
        float pad = scaled(22);
        int l = DisplayUtils.dpToPx(getContext(), pad);
        int t = DisplayUtils.dpToPx(getContext(), pad);
        int r = size - DisplayUtils.dpToPx(getContext(), pad);
        int b = size - DisplayUtils.dpToPx(getContext(), pad);
        smallBgDrawable.setBounds(l, t, r, b);
        smallBgDrawable.draw(canvas);
    }

    private void drawProgressArc(Canvas canvas, Paint paint) {
        float mr = scaled(16);
        int l = DisplayUtils.dpToPx(getContext(), mr);
        int t = DisplayUtils.dpToPx(getContext(), mr);
        int r = size - DisplayUtils.dpToPx(getContext(), mr);
        int b = size - DisplayUtils.dpToPx(getContext(), mr);
        // With maxAngle 360 this is -(360 - deviation) % 360, which points the same way as the
        // deviation: deviation 30 gives -330, the same direction as 30, so the half-ring runs
        // clockwise from 30 to 210; deviation 0 gives -0, and the ring covers the lower half.
        float start = -(maxAngle - 360 * deviation / maxAngle) % 360;
        canvas.drawArc(new RectF(l, t, r, b), start, 180, false, paint);
    }

    private void drawCenterText(String text, Canvas canvas, Paint paint) {
        // Centred horizontally, with the baseline half a label height above the bottom of the
        // square, so this label sits at the bottom.
        canvas.drawText(text, (size / 2), (size - (DisplayUtils.dpToPx(getContext(), labelTextSize)) / 2), paint);
    }

    private void drawTopText(String text, Canvas canvas, Paint paint) {
        float pd = scaled(7);
        // This local offset shadows the stripe offset field and leaves it unchanged; the baseline
        // sits 7 dp, scaled, plus half the value text height below the top.
        float offset = DisplayUtils.dpToPx(getContext(), pd) + ((DisplayUtils.dpToPx(getContext(), valueTextSize)) / 2);
        canvas.drawText(text, (size / 2), offset, paint);
    }

    private void drawBottomText(String text, Canvas canvas, Paint paint) {
        // Reads offsetTop from drawTopArc; the baseline is two thirds of the slope text height
        // below the top arc's box, using integer division.
        canvas.drawText(text, (size / 2), (offsetTop + (DisplayUtils.dpToPx(getContext(), slopeTextSize) * 2) / 3), paint);
    }

    private void drawTopValue(String text, Canvas canvas, Paint paint) {
        // Skipped while offsetTop is still 0; otherwise the value goes two slope text heights
        // below the box top, under the slope label.
        if (offsetTop != 0)
            canvas.drawText(text, (size / 2), (offsetTop + (DisplayUtils.dpToPx(getContext(), slopeTextSize) * 2)), paint);
    }

    /**
     * index picks the ball position among the in-range points; the chart paths are left as they
     * are.
     */
    public void setProgress(float deviation, float slope, int index) {
        this.deviation = deviation;
        this.slope = slope;
        this.index = index;
        this.postInvalidate();
    }

    /**
     * Draws only once a chart has been built; index must be zero or more, since only its upper end
     * is clamped, and the clamped value is kept.
     */
    private void drawBall(Canvas canvas) {
        if (pointsInRange.isEmpty())
            return;

        if (index > pointsInRange.size() - 1)
            index = pointsInRange.size() - 1;

        ballDrawable.setBounds((int) (pointsInRange.get(index).x - ballRadius), (int) (pointsInRange.get(index).y - ballRadius), (int) (pointsInRange.get(index).x + ballRadius),
                (int) (pointsInRange.get(index).y + ballRadius));
        ballDrawable.draw(canvas);
    }

    /**
     * The points are copied into the view's own list, so later changes to the caller's list do not
     * affect it; clearing pathBuilt makes the next draw rebuild the path and pointsInRange.
     */
    public void setPointList(List<PointF> points) {
        pathBuilt = false;
        this.points.clear();
        pointsInRange.clear();
        this.points.addAll(points);
        postInvalidate();
    }

    /**
     * Clears the chart only; the readouts keep their last deviation and slope.
     */
    public void reset() {
        pointsInRange.clear();
        points.clear();
        pathBuilt = false;
        postInvalidate();
    }

    /**
     * Returns val unchanged while no scale is set.
     */
    private float scaled(float val) {
        float res = val;
        if (maxWScale != -1)
            res *= maxWScale;
        return res;
    }

    /**
     * Java's % keeps the sign of the left side, so offset stays in (-padding, 0]; at scale 1 with
     * padding 20 it goes 0, -5, -10, -15, then -20 % 20 = -0 and starts over.
     */
    public void setOffset(float padding) {
        offset = (offset - 5 * maxWScale) % padding;
    }

}
