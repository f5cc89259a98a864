/*
 * Draws a playback cursor over a track chart: a vertical line at the current point's time, a dot
 * at its speed or elevation, and boxed speed and elevation labels. setValue loads the points once,
 * and getDrawValueAndMaxValue works out the value range, start time and time span that the drawing
 * scales by. setCurNedTranIndex moves and shows the cursor and hideIndicator hides it; both use
 * postInvalidate, and onDraw recomputes the drawable width from the view width on every frame.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.bz.gps.model.GpsRmcInfo;
import com.bririrex.app.sdk.utils.LengthUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.ui.helper.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 轨迹详情--播放指示view
 */
public class TrackPlayIndicatorView extends View {
    private int                  lineCount;                                     // 横线数
    private int                  maxValue;
    private int                  minValue;
    /**
     * Span that divides the dot's vertical offset; see setRange.
     */
    private int                  valueRange;
    private int                  marginLeft;
    private int                  marginRight;
    /**
     * Refreshed from getWidth on every draw, so size changes need no extra call.
     */
    private int                  viewWidth;
    private double               drawWidth;
    private int                  gridHeight;
    private int                  lineDistance;                      // 等分网格间隔
    private int                  textSize;                          // 画字的大小
    /**
     * Y of the first grid line; the speed label sits around it and the elevation label around
     * three times it.
     */
    private int                  firstLineTop;
    private int                  circleRadius;
    /**
     * The list handed to setValue itself, not a copy.
     */
    private List<GpsRmcInfo> trackPoints = new ArrayList<GpsRmcInfo>();
    private List<Integer>       scaledValues  = new ArrayList<Integer>();
    private int                  valueType     = 1;                                // 显示类型0、速度值;1、高程值
    private Context              context;
    private int                  lineColor;
    private Paint                linePaint;
    private Paint                dotPaint;
    private Paint                speedBgPaint;
    private Paint                elevationBgPaint;
    private Paint                labelPaint;
    private int                  curIndex;
    private long                 startTime;
    private long                 timeSpan;
    /**
     * Value type the points were scaled with; setValue resets valueType afterwards, so drawing
     * reads this field.
     */
    private int                  scaledValueType;
    /** 指示的状态 0.显示 1，隐藏 */
    private int indicatorState   = 1;

    public TrackPlayIndicatorView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public TrackPlayIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public TrackPlayIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    /**
     * Dimensions load before the paints; lineColor set later by getDrawValueAndMaxValue is passed
     * on to linePaint there.
     */
    private void init() {
        loadDimensions();
        initPaints();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        viewWidth = getWidth();
        drawWidth = viewWidth - marginLeft - marginRight;
        if (indicatorState == 0){
            drawIndicator(canvas);
        }
    }

    /**
     * 指定值列表及显示类型
     * 
     * @param valueList
     *            列表
     * @param valueType
     *            0.速度，1.高程
     */
    public void setValue(List<GpsRmcInfo> valueList, int valueType) {
        // Data is taken only while nothing is loaded, so later calls are ignored unless the last
        // load produced no scaled values.
        if (trackPoints.size() == 0 || scaledValues.size() == 0) {
            trackPoints = valueList;
            this.valueType = valueType;
            getDrawValueAndMaxValue();
        }
        // Runs on every call, after the range has been computed with the given type.
        this.valueType = 1; // 重置为指定值为高程
    }

    /**
     * 设置当前绘制的位置
     * 
     * @param curIndex
     *            当前列表中的位置
     */
    public void setCurNedTranIndex(int curIndex) {
        this.curIndex = curIndex;
        indicatorState = 0;
        // An index outside the point list draws nothing, but the indicator still counts as shown.
        postInvalidate();
    }

    /**
     * 隐藏指示
     */
    public void hideIndicator() {
        indicatorState = 1;
        postInvalidate();
    }

    private void loadDimensions() {
        lineCount = 4;
        // Placeholder until data is loaded.
        maxValue = 100;
        marginLeft = getResources().getDimensionPixelSize(R.dimen.track_point_statics_margin_left);
        marginRight = getResources().getDimensionPixelSize(R.dimen.track_point_statics_margin_right);
        lineDistance = getResources().getDimensionPixelSize(R.dimen.track_point_statics_line_distance);
        firstLineTop = getResources().getDimensionPixelSize(R.dimen.track_point_statics_first_line_margin_top);
        // Four lines leave three gaps, so the grid is 3 × lineDistance high.
        gridHeight = lineDistance * (lineCount - 1);
        textSize = getResources().getDimensionPixelSize(R.dimen.font_size_10);
        circleRadius = getResources().getDimensionPixelSize(R.dimen.track_point_auto_circle_radius);
        lineColor = getResources().getColor(R.color.color_blue_0bd5fe);
    }

    /**
     * 获得最大值和显示的时候列表
     */
    private void getDrawValueAndMaxValue() {
        // For speed, min stays Integer.MAX_VALUE, since setRange does not use it there.
        int max = Integer.MIN_VALUE;
        int min = Integer.MAX_VALUE;
        scaledValues.clear();
        scaledValueType = valueType;

        if (valueType == 0) {// 速度
            for (GpsRmcInfo point : trackPoints) {
                // Points without speed are skipped, so scaledValues can be shorter than
                // trackPoints.
                if (point.hasSpeed) {
                    int speed = (int) Math.ceil(LengthUtils.convertDistance(point.getSpeedKmh()));
                    max = speed > max ? speed : max;
                    scaledValues.add(speed);
                }
            }
            lineColor = getResources().getColor(R.color.color_blue_0bd5fe);
        } else if (valueType == 1) {// 高程
            min = Integer.MAX_VALUE;
            max = Integer.MIN_VALUE;
            for (GpsRmcInfo point : trackPoints) {
                // Points whose altitude equals 10000.0 are left out, here as in getScaledValue and
                // drawIndicator.
                if(point.altitude!=10000.0) {
                    int alti = (int) LengthUtils.convertLength(point.altitude);
                    max = alti > max ? alti : max;
                    min = alti < min ? alti : min;
                    scaledValues.add(alti);
                }
            }
            lineColor = getResources().getColor(R.color.color_green_16e09b);
        }
        // timeSpan is set only for more than one point; otherwise it stays at its old value, 0 at
        // first.
        if (trackPoints.size()>1){
            timeSpan = trackPoints.get(trackPoints.size()-1).timeMillis - trackPoints.get(0).timeMillis;
        }
        if (trackPoints.size()>0){
            startTime = trackPoints.get(0).timeMillis;
        }
        linePaint.setColor(lineColor);
        setRange(max, min);
    }



    /**
     * 设置数值的范围，影响该文件显示的位置
     */
    private void setRange(int max, int min) {
        // With every elevation above 0 the range is measured from 0: 20..80 m gives range 80, and
        // 50 m sits 30/80 of the grid down. Otherwise it runs from the minimum: -10..40 gives 50,
        // so -10 reaches the bottom line. Speed always measures from 0.
        this.maxValue = max;
        if (valueType == 1) {
            this.minValue = min;
            if (this.minValue > 0) {
                valueRange = this.maxValue;
            } else {
                valueRange = this.maxValue - this.minValue;
            }
        } else {
            valueRange = this.maxValue;
        }
    }

    private void initPaints() {
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(DisplayUtils.dpToPx(context, 2));
        linePaint.setColor(lineColor);

        dotPaint = new Paint();
        dotPaint.setAntiAlias(true);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(getResources().getColor(R.color.white_full));

        speedBgPaint = new Paint();
        speedBgPaint.setAntiAlias(true);
        speedBgPaint.setStyle(Paint.Style.FILL);
        speedBgPaint.setColor(getResources().getColor(R.color.color_blue_18869f));

        elevationBgPaint = new Paint();
        elevationBgPaint.setAntiAlias(true);
        elevationBgPaint.setStyle(Paint.Style.FILL);
        elevationBgPaint.setColor(getResources().getColor(R.color.color_green_29a662));

        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setTextSize(textSize);
        labelPaint.setColor(getResources().getColor(R.color.white_full));
        labelPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Same conversions as getDrawValueAndMaxValue, for one point; it returns null when the point
     * has no valid value, and then no dot is drawn.
     */
    private Integer getScaledValue(GpsRmcInfo point) {
        if (scaledValueType == 0 && point.hasSpeed) {
            return Integer.valueOf((int) Math.ceil(LengthUtils.convertDistance(point.getSpeedKmh())));
        }
        if (scaledValueType == 1 && point.altitude != 10000.0) {
            return Integer.valueOf((int) LengthUtils.convertLength(point.altitude));
        }
        return null;
    }


    /**
     * 画当前指示位置
     *
     * @param canvas
     */
    private void drawIndicator(Canvas canvas) {
        // scaledValues skips invalid points, so the dot value is worked out from the point at the
        // index itself.
        if (curIndex >= 0 && curIndex < trackPoints.size()) {
            // 绘制线
            int startX = (int) (marginLeft + (double) (trackPoints.get(curIndex).timeMillis - startTime) / timeSpan * drawWidth);
            // x follows time, not index: startTime 0, timeSpan 600000 and a point at 150000, with
            // drawWidth 800 and marginLeft 40, give 40 + 0.25 × 800 = 240. The line runs from the
            // top down to the last grid line.
            canvas.drawLine(startX, 0, startX, firstLineTop + (lineCount - 1) * lineDistance, linePaint);
            Integer curValue = getScaledValue(trackPoints.get(curIndex));
            if (curValue != null) {
                // Dot y is firstLineTop plus (maxValue - value)/valueRange of the grid height, or
                // the bottom line when the range is 0.
                canvas.drawCircle(startX, (int) (firstLineTop + (valueRange == 0 ? gridHeight : (double) (maxValue - curValue) / valueRange * gridHeight)), circleRadius, dotPaint);
            }
            // 速度
            String speedValue = String.format(getResources().getString(LengthUtils.pickByUnit(
                    R.string.track_detail_auto_play_speed_show,
                    R.string.track_detail_auto_play_speed_show_english)),
                    StringUtils.formatOneDecimal((float) LengthUtils.convertDistance(trackPoints.get(curIndex).getSpeedKmh())));
            // The speed label is always drawn, in a box centred on the line that reaches from one
            // text height above firstLineTop to half a height plus 1 dp below it.
            Rect speedBound = new Rect();
            labelPaint.getTextBounds(speedValue, 0, speedValue.length(), speedBound);
            int speedWidth = speedBound.width();
            int speedHeight = speedBound.height();
            int offset = DisplayUtils.dpToPx(context, 1);
            float left = startX - speedWidth / 2 - offset;
            float top = firstLineTop - speedHeight;
            float right = startX + speedWidth / 2 + offset;
            float bottom = firstLineTop + speedHeight / 2 + offset;
            canvas.drawRect(left, top, right, bottom, speedBgPaint);
            canvas.drawText(speedValue, startX, firstLineTop + offset, labelPaint);
            // 海拔
            if (trackPoints.get(curIndex).altitude!=10000.0) {
                String elevationValue = String.format(getResources().getString(LengthUtils.pickByUnit(
                        R.string.track_detail_auto_play_elevation_show,
                        R.string.track_detail_auto_play_elevation_show_english)),
                        LengthUtils.convertLength(trackPoints.get(curIndex).altitude));
                Rect evelationBound = new Rect();
                labelPaint.getTextBounds(elevationValue, 0, elevationValue.length(), evelationBound);
                int elevationWidth = evelationBound.width();
                int elevationHeight = evelationBound.height();
                float leftEl = startX - elevationWidth / 2 - offset;
                float topEl = firstLineTop * 3 - elevationHeight;
                float rightEl = startX + elevationWidth / 2 + offset;
                float bottomEl = firstLineTop * 3 + elevationHeight / 2 + offset;
                canvas.drawRect(leftEl, topEl, rightEl, bottomEl, elevationBgPaint);
                canvas.drawText(elevationValue, startX, firstLineTop * 3 + offset, labelPaint);
            }
        }
    }


}
