/*
 * Draws a chart of either speed (type 0) or altitude (type 1) from a list of GPS fixes: evenly
 * spaced horizontal grid lines with value labels in the left margin, a polyline of the samples
 * placed along x by timestamp, and a gradient-filled area under it. setValue filters the fixes
 * into two parallel lists, works out the top value, range and label step, then asks for a redraw.
 * onDraw takes the chart width from the current view width and maps each value to y through
 * maxValue and valueRange. setType has to be called before setValue, because both the filtering
 * and the range logic branch on type.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.bz.gps.model.GpsRmcInfo;
import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.utils.LengthUtils;
import com.bririrex.app.ui.helper.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 曲线
 */
public class SimpleLineChartView extends View {

    private List<GpsRmcInfo> dataList = new ArrayList<>();
    private MotionTrack motionTrack;

    /**
     * Parallel to valueFixList: entry i is the converted value of valueFixList.get(i), and only
     * fixes that carry a usable value are kept.
     */
    private List<Integer> valueList = new ArrayList<>();
    private List<GpsRmcInfo> valueFixList = new ArrayList<>();


    /**
     * 刻度线的条数
     */
    private int lineCount;
    private int scale = 1;

    /**
     * Value of the top grid line; for altitude, minValue is the value of the bottom line and
     * valueRange is the span that chartHeight stands for.
     */
    private int maxValue;
    private int valueRange;
    private int minValue;
    /**
     * 2条刻度线之间的差值
     */
    private int step;

    /**
     * 最大与最小值时间差
     */
    private long timeSpan;
    /**
     * Timestamp of the first fix in dataList, which is the x origin; timeSpan of chartWidth pixels
     * is measured from here.
     */
    private long startTime;


    private int marginLeft;
    private int marginRight;

    /**
     * 刻度线线宽
     */
    private int strokeWidth;
    /**
     * 刻度线颜色
     */
    private int gridColor;
    /**
     * 刻度线之间的距离
     */
    private int lineDistance;
    /**
     * 第一条刻度线的位置距离顶部的距离
     */
    private int firstLineMarginTop;

    private Paint gridPaint, textPaint, linePaint, areaPaint, outlinePaint, whitePaint,bluePaint,greenPaint,labelPaint;

    private Path linePath, fillPath;
    /**
     * 文字大小
     */
    private int textSize;
    /**
     * 文字颜色
     */
    private int textColor;

    /**
     * 曲线线宽
     */
    private int lineStrokeWidth;
    /**
     * 曲线颜色
     */
    private int lineColor;

    /**
     * 填充的颜色
     */
    private int fillColor;

    /**
     * Built on the first draw and reused after that, so its colours and bounds come from the type
     * and size in effect at that first draw.
     */
    private Shader gradientShader = null;

    /*view宽度*/
    private int viewWidth;
    /*view高度*/
    private int viewHeight;

    /*曲线所在区域的宽度*/
    private int chartWidth;
    /*曲线所在区域的高度*/
    private int chartHeight;

    /**
     * 0 plots speed and 1 plots altitude; any other value leaves valueList empty, so no curve is
     * drawn.
     */
    private int type;

    public SimpleLineChartView(Context context) {
        this(context, null);
    }

    public SimpleLineChartView(Context context, AttributeSet attrs) {
        // Passes a theme attribute as the default style, so the theme can supply this view's
        // attributes.
        this(context, attrs, R.attr.SimpleLineChartAttrsStyle);
    }

    private Context context;

    public SimpleLineChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Must be set before initDimensions, which passes context to DisplayUtils.dpToPx.
        this.context = context;
        // 初始化数值
        initDimensions();

        // 读取属性值
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SimpleLineChartAttrs, defStyleAttr, defStyleAttr);
        // Takes values from the layout, falling back to the defaults already set.
        readAttributes(a);
        a.recycle();

        // 初始化画笔
        initPaints();
    }

    /**
     * init paints
     */
    private void initPaints() {
        // Built last because every paint copies its colour and width at this point; later changes
        // reach only linePaint, through setType.
        gridPaint = new Paint();
        gridPaint.setAntiAlias(true);
        gridPaint.setColor(gridColor);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(strokeWidth);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);

        // Centred text lets the labels be drawn at x = marginLeft / 2, which centres them in the
        // left margin.
        textPaint.setTextAlign(Paint.Align.CENTER);

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(lineStrokeWidth);
        linePaint.setColor(lineColor);

        areaPaint = new Paint();
        areaPaint.setAntiAlias(true);
        areaPaint.setStyle(Paint.Style.FILL);

        // onDraw puts a gradient shader on this paint, and the shader takes the place of this
        // colour for the fill.
        areaPaint.setColor(fillColor);

        outlinePaint = new Paint();
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(DisplayUtils.dpToPx(context, 2f));
        outlinePaint.setColor(lineColor);

        whitePaint = new Paint();
        whitePaint.setAntiAlias(true);
        whitePaint.setStyle(Paint.Style.FILL);
        whitePaint.setColor(getResources().getColor(R.color.white_full));

        bluePaint = new Paint();
        bluePaint.setAntiAlias(true);
        bluePaint.setStyle(Paint.Style.FILL);
        bluePaint.setColor(getResources().getColor(R.color.color_blue_18869f));

        greenPaint = new Paint();
        greenPaint.setAntiAlias(true);
        greenPaint.setStyle(Paint.Style.FILL);
        greenPaint.setColor(getResources().getColor(R.color.color_green_29a662));

        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setTextSize(textSize);
        labelPaint.setColor(getResources().getColor(R.color.white_full));
        labelPaint.setTextAlign(Paint.Align.CENTER);

        linePath = new Path();
        fillPath = new Path();
    }

    /**
     * init dimensions
     */
    private void initDimensions() {
        lineCount = 4;
        // 需要调整，根据数据计算
        maxValue = 100;
        // With the defaults this gives 100 / 3 = 33; updateRange replaces it once data arrives.
        step = maxValue / (lineCount - 1);
        marginLeft = getResources().getDimensionPixelSize(R.dimen.track_point_statics_margin_left);
        marginRight = getResources().getDimensionPixelSize(R.dimen.track_point_statics_margin_right);
        strokeWidth = 1;
        gridColor = getResources().getColor(R.color.color_gray_cc9ca8b6);
        lineDistance = getResources().getDimensionPixelSize(R.dimen.track_point_statics_line_distance);
        firstLineMarginTop = getResources().getDimensionPixelSize(R.dimen.track_point_statics_first_line_margin_top);

        textSize = getResources().getDimensionPixelSize(R.dimen.font_size_10);
        textColor = getResources().getColor(R.color.color_gray_9ca8b6);

        // The curve width is in dp, while the grid's strokeWidth of 1 is in raw pixels.
        lineStrokeWidth = DisplayUtils.dpToPx(context, 1f);
        lineColor = getResources().getColor(R.color.color_blue_0bd5fe);

        fillColor = getResources().getColor(R.color.color_green_16e09b);

    }

    /**
     * 读取属性值
     *
     * @param a
     */
    private void readAttributes(TypedArray a) {

        // Layout or style values override the defaults set in initDimensions, so that call must
        // run first.
        lineCount = a.getInt(R.styleable.SimpleLineChartAttrs_chartLineCount, lineCount);
        marginLeft = a.getDimensionPixelSize(R.styleable.SimpleLineChartAttrs_chartMarginLeft, marginLeft);
        marginRight = a.getDimensionPixelSize(R.styleable.SimpleLineChartAttrs_chartMarginRight, marginRight);
        lineDistance = a.getDimensionPixelSize(R.styleable.SimpleLineChartAttrs_chartLineDistance, lineDistance);
    }

    /**
     * dataList must not be null and must not hold null entries; postInvalidate queues the redraw
     * instead of drawing straight away.
     */
    public void setValue(List<GpsRmcInfo> dataList, MotionTrack motionTrack) {
        this.dataList = dataList;
        this.motionTrack = motionTrack;
        getDrawValueAndMaxValue();
        postInvalidate();
    }

    /**
     * Does not redraw, and a type other than 0 or 1 keeps the previous line colour.
     */
    public void setType(int type) {
        this.type = type;
        if (type == 0) {
            lineColor = getResources().getColor(R.color.color_blue_0bd5fe);
        } else if (type == 1) {
            lineColor = getResources().getColor(R.color.color_green_16e09b);
        }
        linePaint.setColor(lineColor);
    }


    private void getDrawValueAndMaxValue() {
        valueList.clear();
        valueFixList.clear();
        // These shadow the fields and start at 0, so maxValue never drops below 0 and minValue
        // never rises above 0: the scale always includes 0.
        int maxValue = 0;
        int minValue = 0;
        if (type == 0) {
            for (GpsRmcInfo gpsRmcInfo : dataList) {
                if (gpsRmcInfo.hasSpeed) {
                    // Rounds up after conversion, so 12.1 becomes 13.
                    int speed = (int) Math.ceil(LengthUtils.convertDistance(gpsRmcInfo.getSpeedKmh()));
                    maxValue = speed > maxValue ? speed : maxValue;
                    valueList.add(speed);
                    valueFixList.add(gpsRmcInfo);
                }
            }
            //如果找不到，表示都是没速度值数据，所有设置一个默认值126
            // All-zero speeds take it too: a range of 0 would place the line at 0 / 0.
            maxValue = maxValue == 0 ? 126 : maxValue;
        } else if (type == 1) {
            for (GpsRmcInfo gpsRmcInfo : dataList) {
                // 10000 表示无效海拔
                if (gpsRmcInfo.altitude != 10000.0) {
                    // The cast truncates toward zero: 12.9 becomes 12 and -3.7 becomes -3.
                    int altitude = (int) LengthUtils.convertLength(gpsRmcInfo.altitude);
                    maxValue = maxValue < altitude ? altitude : maxValue;
                    minValue = minValue > altitude ? altitude : minValue;
                    valueList.add(altitude);
                    valueFixList.add(gpsRmcInfo);
                }
            }
            //如果找不到，表示都是没海拔数据，设置一个默认值10000
            // All-zero altitudes take it too: a range of 0 would place the line at 0 / 0.
            maxValue = maxValue == minValue ? 10000 : maxValue;
        }
        // timeSpan is only updated when there are at least two fixes; otherwise the previous
        // value stays.
        if (dataList.size() > 1) {
            // Spans every fix in dataList, including any that were filtered out, so gaps in the
            // data still take up horizontal space.
            timeSpan = dataList.get(dataList.size() - 1).timeMillis - dataList.get(0).timeMillis;
        }
        if (dataList.size() > 0) {
            startTime = dataList.get(0).timeMillis;
        }
        // Also runs when nothing was kept, in which case the default top value still sets up the
        // grid labels.
        updateRange(maxValue, minValue);
    }

    /**
     * With lineCount 4: altitudes from -30 to 150 give valueRange 180 and step 60, for labels 150,
     * 90, 30 and -30; a top value of 126 gives step 42, for labels 126, 84, 42 and 0.
     */
    private void updateRange(int maxValue, int minValue) {
        this.maxValue = maxValue;
        if (type == 1) {
            this.minValue = minValue;
            // Because the scan starts its minimum at 0, values from getDrawValueAndMaxValue reach
            // the other branch.
            if (this.minValue > 0) {
                step = this.maxValue / (lineCount - 1);
                valueRange = this.maxValue;
            } else {
                valueRange = this.maxValue - this.minValue;
                step = valueRange / (lineCount - 1);
            }
        } else {
            step = this.maxValue / (lineCount - 1);
            valueRange = this.maxValue;
        }
    }

    /**
     * Vertical gradient down the centre of the chart, from the first colour at the top grid line
     * to the second at the bottom one, with the end colours held beyond that; a type other than 0
     * or 1 returns null.
     */
    private Shader createGradient() {
        if (gradientShader != null) {
            return gradientShader;
        }
        if (type == 0) {
            gradientShader = new LinearGradient(marginLeft + chartWidth / 2, firstLineMarginTop, marginLeft + chartWidth / 2, firstLineMarginTop + chartHeight, new int[]{getResources().getColor(R.color.color_blue_660bd5fe),
                    getResources().getColor(R.color.color_blue_000bd5fe)}, null, Shader.TileMode.CLAMP);
        } else if (type == 1) {
            gradientShader = new LinearGradient(marginLeft + chartWidth / 2, firstLineMarginTop, marginLeft + chartWidth / 2, firstLineMarginTop + chartHeight, new int[]{getResources().getColor(R.color.color_green_6616e09b),
                    getResources().getColor(R.color.color_green_0016e09b)}, null, Shader.TileMode.CLAMP);
        }
        return gradientShader;
    }

    /**
     * 绘制刻度文字，最后一条刻度线显示0。
     *
     * @param i
     * @param canvas
     */
    private void drawLabel(int i, Canvas canvas) {
        // Integer division in step can leave a remainder, so the bottom line shows "0" instead:
        // with a top value of 100 the step is 33, and the labels read 100, 67, 34, 0 rather than
        // ending in 1.
        String value = String.valueOf(maxValue - i * step);
        if (i < lineCount - 1) {
            // Labels above the bottom line sit half of firstLineMarginTop below their line, while
            // the bottom label sits on its line.
            canvas.drawText(value, marginLeft / 2, firstLineMarginTop + i * lineDistance + firstLineMarginTop / 2, textPaint);
        } else {
            canvas.drawText("0", marginLeft / 2, firstLineMarginTop + i * lineDistance, textPaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        viewWidth = getWidth();
        viewHeight = getHeight();
        chartWidth = viewWidth - marginRight - marginLeft;
        // Height comes from the line spacing, not the view height, so the chart's vertical extent
        // is fixed by dimensions.
        chartHeight = lineDistance * (lineCount - 1);

        // Has to come after chartWidth and chartHeight are set, because the gradient's bounds use
        // them.
        createGradient();

        areaPaint.setShader(gradientShader);

        for (int i = 0; i < lineCount; i++) {
            int startX = marginLeft;
            int startY = firstLineMarginTop + lineDistance * i;
            int endX = viewWidth - marginRight;
            int endY = firstLineMarginTop + lineDistance * i;
            canvas.drawLine(startX, startY, endX, endY, gridPaint);
            // 绘制文字-start
            if (type == 1) {
                if (minValue > 0) {
                    drawLabel(i, canvas);
                } else {
                    String value = String.valueOf(maxValue - i * step);
                    if (i < lineCount - 1) {
                        canvas.drawText(value, marginLeft / 2, firstLineMarginTop + i * lineDistance + firstLineMarginTop / 2, textPaint);
                    } else {
                        // When the scale goes below 0, the bottom label shows the real minimum
                        // instead of "0".
                        canvas.drawText(String.valueOf(minValue), marginLeft / 2, firstLineMarginTop + i * lineDistance, textPaint);
                    }
                }
            } else {
                drawLabel(i, canvas);
            }
            // 绘制文字-end
        }

        // 绘制曲线点，连接曲线-start
        if (valueList.size() > 0) {
            // y = top + (max - v) / range * chartHeight, worked in double to avoid integer
            // division; with max 150, range 180 and chartHeight 300, a value of 60 lands 150 px
            // below the top line.
            int startPointY = (int)(((double) (maxValue - valueList.get(0)) / valueRange) * chartHeight + firstLineMarginTop);

            linePath.reset();
            fillPath.reset();
            // The first kept value is placed at the left edge whatever its timestamp.
            linePath.moveTo(marginLeft, startPointY);
            // The fill edge is moved down by half the stroke width, so the fill starts below the
            // drawn line.
            fillPath.moveTo(marginLeft, startPointY + lineStrokeWidth / 2);
            for (int i = 1; i < valueList.size(); i++) {
                // With startTime 0, timeSpan 60000, chartWidth 600 and marginLeft 40, a fix at
                // 30000 lands at x = 340.
                int pointX = (int)(marginLeft + ((double) (valueFixList.get(i).timeMillis - startTime) / timeSpan) * chartWidth);
                int pointY = (int)(((double) (maxValue - valueList.get(i)) / valueRange) * chartHeight + firstLineMarginTop);

                linePath.lineTo(pointX, pointY);
                fillPath.lineTo(pointX, pointY + lineStrokeWidth / 2);
            }

            // Closes the area along the bottom grid line, from the right edge of the chart back to
            // the left edge and up to the start point.
            fillPath.lineTo(viewWidth - marginRight, chartHeight + firstLineMarginTop);
            fillPath.lineTo(marginLeft, chartHeight + firstLineMarginTop);
            fillPath.lineTo(marginLeft, startPointY + lineStrokeWidth / 2);

            // The line is drawn before the fill, so the fill is painted over it.
            canvas.drawPath(linePath, linePaint);
            canvas.drawPath(fillPath, areaPaint);
        }

        // 绘制曲线点，连接曲线-end
    }
}
