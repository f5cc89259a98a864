/*
 * Draws the chart from scratch on every onDraw. It computes the chart area from the current view
 * size and margins, draws a 9-row by 7-column grid, turns each ShowCameraInfo into a screen point,
 * then draws the points, value boxes, connecting lines, date labels and a title. Sizes are given
 * in dp and converted to pixels once in init, while the geometry fields are rebuilt on each draw.
 * The grid, points and bottom labels share one Paint, each step setting its own colour first, and
 * textPaint is used only for the value labels.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.bz.device.RemoteResStatis.ShowCameraInfo;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.ui.helper.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Line chart of ShowCameraInfo sizes: one column per entry, y scaled so the largest size (if not
 * 0) touches the top grid line, each point labelled with its formatted size and the date below.
 */
public class LineChartView extends View {
    private String          tag              = "LineChartView";
    private Context         context;

    private int             viewWidth;
    private int             viewHeight;
    private int             chartWidth;
    private int             chartHeight;

    private Paint           paint;                                                               // 只是1画线、图形，
    private Paint           textPaint;                                                           // 只是用来画文字
    private Resources       resources;

    /**
     * marginTop, marginBottom and the size fields from marginLeft to titleOffset below hold dp
     * values here and are replaced by pixel values in init, which each constructor runs once.
     */
    private int             marginTop        = 32, marginBottom = 48;

    /**
     * Divisor for the y scale: computeMaxValue overwrites it with the largest size (at least 1),
     * but leaves it unchanged when the list is empty, and then no points are drawn.
     */
    private long            maxValue         = 32;
    private int             marginLeft       = 24;
    /**
     * Entry i is placed on vertical grid line i, one column step apart.
     */
    private int             gridColumns      = 7;
    private int             gridRows         = 9;
    private int             xStep;
    private int             yStep;
    private int             pointRadius      = 3;
    private int             barWidth         = 34;
    private int             valueLabelOffset = 16;
    private int             dateLabelOffset  = 7;
    private int             titleOffset      = 30;
    /**
     * Holds a colour resource id, not a colour value, because drawAllPoints resolves it through
     * resources.getColor.
     */
    private int             paintColor       = R.color.color_f36959;

    private List<ShowCameraInfo> showInfos        = new ArrayList<ShowCameraInfo>();

    private Point[]         points;

    public LineChartView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public LineChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    /**
     * Expects a colour resource id (see paintColor); no redraw is requested, so the new colour
     * appears at the next onDraw.
     */
    public void setPaintColor(int color) {
        this.paintColor = color;
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setAntiAlias(true);

        this.resources = context.getResources();
        // Each dp size is converted here exactly once; running init again would convert the
        // already converted pixel values a second time.
        marginTop = DisplayUtils.dpToPx(context, marginTop);
        marginBottom = DisplayUtils.dpToPx(context, marginBottom);
        marginLeft = DisplayUtils.dpToPx(context, marginLeft);
        pointRadius = DisplayUtils.dpToPx(context, pointRadius);
        barWidth = DisplayUtils.dpToPx(context, barWidth);
        valueLabelOffset = DisplayUtils.dpToPx(context, valueLabelOffset);
        dateLabelOffset = DisplayUtils.dpToPx(context, dateLabelOffset);
        titleOffset = DisplayUtils.dpToPx(context, titleOffset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Geometry is recomputed from the current size on every draw, which is why onSizeChanged
        // does nothing of its own.
        viewHeight = getHeight();
        viewWidth = getWidth();

        chartHeight = viewHeight - marginTop - marginBottom;
        chartWidth = viewWidth - 2 * marginLeft;

        // Integer division: a chartWidth of 600 gives an xStep of 100 for the six gaps between
        // seven lines, and any remainder is dropped.
        xStep = chartWidth / (gridColumns - 1);
        yStep = chartHeight / (gridRows - 1);

        // 画表格
        super.onDraw(canvas);
        // The grid is drawn first so that the points, lines and labels paint over it.
        drawHorizontalGrid(canvas);
        drawVerticalGrid(canvas);

        // 算出点,然后再取画线，画打文字
        getPointS();
        // drawAllPoints reads the points array built just above, so these calls must stay in this
        // order and come after xStep and yStep are set.
        drawAllPoints(canvas);

        drawLabels(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setShowInfos(List<ShowCameraInfo> showInfos) {
        // showInfos must not be null, since toString is called on it here and it is iterated while
        // drawing; the list is kept by reference, not copied.
        Logger.debug(tag, "setShowInfos:showInfos:" + showInfos.toString());
        this.showInfos = showInfos;
        // postInvalidate schedules onDraw and may be called from a non-UI thread.
        postInvalidate();
    }

    private void drawHorizontalGrid(Canvas canvas) {
        paint.setColor(resources.getColor(R.color.line_chart_color));

        for (int i = 0; i < gridRows; i++) {
            // Draws nine lines from marginTop down to marginTop + 8 * yStep, each spanning the
            // whole view width, including the side margins.
            canvas.drawLine(0, marginTop + i * yStep, viewWidth, marginTop + i * yStep, paint);
        }
    }

    private void drawVerticalGrid(Canvas canvas) {
        paint.setColor(resources.getColor(R.color.line_chart_color));

        for (int i = 0; i < gridColumns; i++) {
            canvas.drawLine(marginLeft + i * xStep, marginTop, marginLeft + i * xStep,
                            marginTop + yStep * (gridRows - 1), paint);
        }
    }

    private void getPointS() {
        computeMaxValue();
        points = new Point[showInfos.size()];
        for (int i = 0; i < showInfos.size(); i++) {
            Point point = new Point();
            // For example, marginLeft 48 and xStep 100 put entry 2 at x 248.
            point.x = marginLeft + i * xStep;
            // y = marginTop + (max - size) / max * chartHeight; e.g. max 32, size 8, chartHeight
            // 400 gives marginTop + 300. The largest entry sits on the top line (unless all are
            // zero), and a zero size sits on the bottom.
            point.y = (int) (marginTop + ((double) maxValue - (double) showInfos.get(i).size)
                                         / (double) maxValue * chartHeight);
            points[i] = point;
        }
    }

    private void computeMaxValue() {
        // 得到最大值
        if (showInfos.size() == 0)
            return;

        // Starts from the first entry and keeps the largest size seen.
        long maxsize = showInfos.get(0).size;
        for (int i = 0; i < showInfos.size(); i++) {
            if (showInfos.get(i).size > maxsize) {
                maxsize = showInfos.get(i).size;
            }
        }
        // At least 1, so that all-zero sizes put their points on the bottom line, not 0 / 0.
        maxValue = Math.max(maxsize, 1);
    }

    private void drawAllPoints(Canvas canvas) {
        Logger.debug(tag, "drawAllPoints:");
        // The shared paint still carries the grid colour, so the point colour is set first; FILL
        // makes the circles and label boxes solid.
        paint.setColor(resources.getColor(paintColor));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        // Value labels are 10dp white text drawn on top of the filled box.
        textPaint.setTextSize(DisplayUtils.dpToPxFloat(context, 10.0F));
        textPaint.setColor(resources.getColor(R.color.comm_text_color_white));
        textPaint.setStyle(Paint.Style.FILL);

        for (int i = 0; i < points.length; i++) {
            canvas.drawCircle(points[i].x, points[i].y, pointRadius, paint);

            // 文字底色

            int t = points[i].x - (barWidth / 2);
            // The box is barWidth wide, centred on the point's x, and reaches from
            // valueLabelOffset above the circle's top down to the circle's top. For example, a
            // point at (248, 300) with radius 9, offset 48 and barWidth 102 gives x 197..299 and y
            // 243..291.
            int l = points[i].y - pointRadius - valueLabelOffset;
            int b = points[i].x + (barWidth / 2);
            int r = points[i].y - pointRadius;
            canvas.drawRect(t, l, b, r, paint);

            Logger.debug(tag, "FileUtils.showFileSizeForStorage(showInfos.get(i).size):"
                          + FileUtils.formatSize(showInfos.get(i).size)
                          + " i:" + i + "  showInfos.get(i).size:" + showInfos.get(i).size);

            String displayStr = FileUtils.formatSize(showInfos.get(i).size);
            Rect bounds = new Rect();
            textPaint.getTextBounds(displayStr, 0, displayStr.length(), bounds);
            int textHeight = bounds.bottom - bounds.top;
            int textWidth = bounds.right - bounds.left;
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // 已知矩形高度height，计算出与矩形中心重合的baseline与top的距离(矩形高度-baseline与bottom距离-baseline与top距离)/2
            float textH = fm.bottom - fm.top;
            float textW = textWidth / 2;
            // Offset from the box's vertical centre to the baseline that centres the text:
            // textHeight 10 with font top -12 and bottom 3 gives textH 15, then 10/2 - (3 - 2.5) =
            // 4.5.
            float baseLine = textHeight / 2 - (fm.bottom - (textH - textHeight)/2);

            // x is the box centre minus half the text width; y is the box's vertical centre plus
            // baseLine.
            canvas.drawText(displayStr, (b - t)/2 + t - textW, baseLine + ((r - l)/2 + l),textPaint);

            // Each point except the last is joined to the next in the point colour, and the next
            // iteration draws that point's circle and box over the line's end.
            if (i < (points.length - 1))
                canvas.drawLine(points[i].x, points[i].y, points[i + 1].x, points[i + 1].y, paint);
        }
    }

    private void drawLabels(Canvas canvas) {
        // The shared paint is now reused for text: 10dp gray date labels, then a 14dp title.
        paint.setTextSize(DisplayUtils.dpToPxFloat(context, 10.0F));
        paint.setColor(resources.getColor(R.color.gray_80));
        for (int i = 0; i < showInfos.size(); i++) {
            String displayStr = showInfos.get(i).dateStr;
            // Drops everything up to and including the first hyphen, so "A-B-C" becomes "B-C";
            // with no hyphen, indexOf gives -1 and the whole string stays. dateStr must not be
            // null.
            displayStr = displayStr.substring(displayStr.indexOf("-") + 1, displayStr.length());
            Rect bounds = new Rect();
            paint.getTextBounds(displayStr, 0, displayStr.length(), bounds);
            int textHeight = bounds.bottom - bounds.top;
            int textWidth = bounds.right - bounds.left;
            Paint.FontMetrics fm = paint.getFontMetrics();
            // 已知矩形高度height，计算出与矩形中心重合的baseline与top的距离(矩形高度-baseline与bottom距离-baseline与top距离)/2
            float textH = fm.bottom - fm.top;
            float textW = textWidth / 2;
            float baseLine = textHeight / 2 - (fm.bottom - (textH - textHeight)/2);

            // Each date is centred on its point's x, dateLabelOffset below the chart's bottom
            // edge.
            canvas.drawText(displayStr, marginLeft + i * xStep - textW, baseLine + (marginTop
                                                                        + chartHeight
                                                                        + dateLabelOffset),
                            paint);
        }
        paint.setTextSize(DisplayUtils.dpToPxFloat(context, 14.0F));
        paint.setColor(resources.getColor(R.color.color_54637d));

        String displayStr = resources.getString(R.string.tfcard_used_frequency);
        Rect bounds = new Rect();
        paint.getTextBounds(displayStr, 0, displayStr.length(), bounds);
        int textHeight = bounds.bottom - bounds.top;
        int textWidth = bounds.right - bounds.left;
        Paint.FontMetrics fm = paint.getFontMetrics();
        // 已知矩形高度height，计算出与矩形中心重合的baseline与top的距离(矩形高度-baseline与bottom距离-baseline与top距离)/2
        float textH = fm.bottom - fm.top;
        float textW = textWidth / 2;
        float baseLine = textHeight / 2 - (fm.bottom - (textH - textHeight)/2);

        // The title is centred across the full view width, titleOffset below the chart's bottom
        // edge, which puts it under the date row.
        canvas.drawText(displayStr, viewWidth / 2 - textW, baseLine + (marginTop
                                                                    + chartHeight
                                                                    + titleOffset),
                paint);

    }
}
