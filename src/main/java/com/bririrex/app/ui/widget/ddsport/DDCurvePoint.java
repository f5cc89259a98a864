/*
 * Marks the current position on a speed or elevation curve with a filled dot, plus a ring around
 * it when a second colour is configured. It uses the same style frame and value-to-pixel mapping
 * as the curve line, so the dot lands on the drawn curve when both views share the frame and the
 * track data. setCustomStyle sets up the paints and setValue loads the curve data without
 * redrawing. Only setCurNeedTranIndex enables drawing and requests a redraw.
 */
package com.bririrex.app.ui.widget.ddsport;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.bz.ddsport.model.AbsBaseWater;
import com.bririrex.app.sdk.bz.ddsport.model.WElevationCurveInfo;
import com.bririrex.app.sdk.bz.ddsport.model.WSpeedCurveInfo;
import com.bririrex.app.sdk.bz.ddsport.sportfile.WatermarkManager;
import com.bririrex.app.sdk.bz.gps.model.GpsRmcInfo;

import java.util.ArrayList;
import java.util.List;

public class DDCurvePoint extends View {

    public float xRange;
    public float xMin;
    private float yMax;
    private float yRange;
    private int pointCount;

    private int width;
    private int height;
    private int radius;
    private int outerRadius;

    private Paint fillPaint;      // 画笔
    private Paint strokePaint;
    /**
     * Starts at 1, so nothing is drawn until an index is set. Nothing in this class sets it back
     * to 1.
     */
    private int transitionState = 1;  // 0-已设置当前点,可绘制 1-尚未设置当前点
    private int curIndex; // 当前点的索引
    private List<GpsRmcInfo> points = new ArrayList<>();
    private List<Float> values = new ArrayList<>();

    private boolean dataReady = false;

    private WElevationCurveInfo elevationCurveData;
    private WSpeedCurveInfo speedCurveData;
    private WatermarkManager.TrackData curveData;
    private int curveType = 0; // 0-速度曲线 1-海拔曲线

    public DDCurvePoint(Context context) {
        this(context, null);
    }

    public DDCurvePoint(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.SimpleLineChartAttrsStyle);
    }

    public DDCurvePoint(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCustomStyle(AbsBaseWater data){
        if (data instanceof WElevationCurveInfo) {
            this.elevationCurveData = (WElevationCurveInfo)data;
            this.curveType = 1;
        }else {
            this.speedCurveData = (WSpeedCurveInfo)data;
            this.curveType = 0;
        }

        initPaints();
    }

    public void setValue(WatermarkManager.TrackData data){
        // points is kept by reference and values is copied, as in the curve line. pointCount comes
        // from values, so the index checks count values rather than GPS samples.
        points = data.points;
        curveData = data;
        values.clear();
        if (curveType == 1) {
            values.addAll(data.elevationCurve.values);
            yMax = data.elevationCurve.maxValue;
            yRange = data.elevationCurve.maxValue - data.elevationCurve.minValue;
            xMin =  data.elevationCurve.startValue;
            xRange =  data.elevationCurve.endValue - data.elevationCurve.startValue;
        } else if (curveType == 0) {
            values.addAll(data.speedCurve.values);
            yMax = data.speedCurve.maxValue;
            yRange = data.speedCurve.maxValue - data.speedCurve.minValue;
            xMin =  data.speedCurve.startValue;
            xRange =  data.speedCurve.endValue - data.speedCurve.startValue;
        }
        pointCount = values.size();
        dataReady = true;
    }

    public void setCurNeedTranIndex(int index) {
        curIndex = index;
        transitionState = 0;
        // postInvalidate lets the index be moved from a non-UI thread.
        postInvalidate();
    }

    private void initPaints(){
        int colors[] = null;
        if (curveType == 1) {
            colors = elevationCurveData.getSpliteColor(elevationCurveData.currentPointColor);
            String stroke[] = elevationCurveData.getCommSplite(elevationCurveData.currentPointSize);
            String curveCoordinate[] = elevationCurveData.getCommSplite(elevationCurveData.curveFrame);

            width = (int)(Integer.valueOf(curveCoordinate[2]) * elevationCurveData.screenScaleX);
            height = (int)(Integer.valueOf(curveCoordinate[3]) * elevationCurveData.screenScaleY);
            // The first size entry is a diameter. A size of 12 with screenScaleX 1.5 gives a
            // radius of 18 / 2 = 9.
            radius = (int)(Integer.valueOf(stroke[0]) * elevationCurveData.screenScaleX) / 2;
        } else if (curveType == 0) {
            colors = speedCurveData.getSpliteColor(speedCurveData.currentPointColor);
            String stroke[] = speedCurveData.getCommSplite(speedCurveData.currentPointSize);
            String curveCoordinate[] = speedCurveData.getCommSplite(speedCurveData.curveFrame);

            width = (int)(Integer.valueOf(curveCoordinate[2]) * speedCurveData.screenScaleX);
            height = (int)(Integer.valueOf(curveCoordinate[3]) * speedCurveData.screenScaleY);
            radius = (int)(Integer.valueOf(stroke[0]) * speedCurveData.screenScaleX) / 2;
        }

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        // colors must hold at least one entry.
        fillPaint.setColor(colors[0]);

        if (colors.length > 1) {
            // Adds a ring a third of the radius wide. For radius 9 the ring is stroked at radius
            // 12 with width 3, so it spans 10.5 to 13.5.
            outerRadius = radius + radius / 3;
            strokePaint = new Paint();
            strokePaint.setAntiAlias(true);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(colors[1]);
            strokePaint.setStrokeWidth(outerRadius - radius);
        }
        // dataReady is also set here, so drawing can start once an index is set even before
        // setValue. pointCount is then 0 and drawPoint returns early.
        dataReady = true;
    }

    private void drawPoint(Canvas canvas) {
        // Out-of-range indexes, and samples whose hasSpeed flag is false, draw nothing for either
        // curve type.
        if (curIndex < 0 || curIndex >= pointCount || !points.get(curIndex).hasSpeed) {
            return;
        }
        int x = (int)((double)(points.get(curIndex).timeMillis - xMin) / xRange * width);
        // Uses the same mapping as the curve line. With xMin 0, xRange 100, width 300 and time 50,
        // x is 150.
        int y = (int)((double)(yMax - values.get(curIndex)) / yRange * height);

        canvas.drawCircle(x, y, radius, fillPaint);
        if (strokePaint != null) {
            canvas.drawCircle(x, y, outerRadius, strokePaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (dataReady && transitionState == 0) {
            drawPoint(canvas);
        }
    }

    public int getValidValue(){
        // Returns the number of values loaded by setValue, or 0 before any have been loaded.
        return pointCount;
    }

}
