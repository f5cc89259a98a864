/*
 * Draws a speed or elevation curve as a stroked line with a vertical gradient fill beneath it.
 * setCustomStyle picks the curve type from the class of the style object and builds the paints and
 * target size from its frame. setValue then copies the matching curve's values and axis bounds
 * from the track data and triggers a redraw. onDraw maps each value and its GPS time into the
 * width and height of the style frame, not into the view's measured size. setCustomStyle must be
 * called first, because setValue reads curveType and onDraw uses the paints it creates.
 */
package com.bririrex.app.ui.widget.ddsport;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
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

public class DDCurveLine extends View {

    /**
     * X axis bounds, in the same units as GpsRmcInfo.timeMillis. Each x is
     * (timeMillis - xMin) / xRange * width.
     */
    public float xRange;
    public float xMin;
    private float yMax;
    private float yRange;

    private int width;
    private int height;
    private int lineWidth;
    private int lineColor;
    private int[] fillColors;

    private List<GpsRmcInfo> points = new ArrayList<>();
    private List<Float> values = new ArrayList<>();

    private Path linePath;
    private Path fillPath;
    private Paint linePaint;
    private Paint fillPaint;
    /**
     * Built on the first draw and reused on every later draw.
     */
    private Shader shader = null;
    private boolean dataReady = false;

    private WElevationCurveInfo elevationCurveData;
    private WSpeedCurveInfo speedCurveData;
    private WatermarkManager.TrackData curveData;
    private int curveType;

    public DDCurveLine(Context context) {
        this(context, null);
    }

    public DDCurveLine(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.SimpleLineChartAttrsStyle);
    }

    public DDCurveLine(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCustomStyle(AbsBaseWater data){
        // Any style that is not an elevation curve is cast to the speed type, so other subclasses
        // fail here with a ClassCastException.
        if (data instanceof WElevationCurveInfo) {
            this.elevationCurveData = (WElevationCurveInfo)data;
            this.curveType = 1;
        } else{
            this.speedCurveData = (WSpeedCurveInfo)data;
            this.curveType = 0;
        }

        initPaints();
    }

    private void initPaints(){
        if (curveType == 1) {
            lineWidth = (int)(elevationCurveData.lineWidth * elevationCurveData.screenScaleX);
            lineColor = elevationCurveData.getSpliteColor(elevationCurveData.lineColor)[0];
            // These colours become the stops of the fill gradient, spread evenly from top to
            // bottom.
            fillColors = elevationCurveData.getSpliteColor(elevationCurveData.fillColor + "#0x000000");

            String curveCoordinate[] = elevationCurveData.getCommSplite(elevationCurveData.curveFrame);
            // Only the width and height of the frame are used. The curve is drawn from this view's
            // own origin.
            width = (int)(Integer.valueOf(curveCoordinate[2]) * elevationCurveData.screenScaleX);
            height = (int)(Integer.valueOf(curveCoordinate[3]) * elevationCurveData.screenScaleY);
        } else if (curveType == 0){
            lineWidth = (int)(speedCurveData.lineWidth * speedCurveData.screenScaleY);
            lineColor = speedCurveData.getSpliteColor(speedCurveData.lineColor)[0];
            fillColors = speedCurveData.getSpliteColor(speedCurveData.fillColor + "#0x000000");

            String curveCoordinate[] = speedCurveData.getCommSplite(speedCurveData.curveFrame);
            width = (int)(Integer.valueOf(curveCoordinate[2]) * speedCurveData.screenScaleX);
            height = (int)(Integer.valueOf(curveCoordinate[3]) * speedCurveData.screenScaleY);
        }

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(lineWidth);
        linePaint.setColor(lineColor);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        linePath = new Path();
        fillPath = new Path();
    }

    public void setValue(WatermarkManager.TrackData data){
        // points is kept by reference while values is copied. points must have at least as many
        // entries as the chosen curve's values, or onDraw indexes past its end.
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
        dataReady = true;
        // invalidate, unlike postInvalidate, has to run on the UI thread.
        invalidate();
    }

    private Shader createShader() {
        if ( shader != null) {
            return shader;
        }
        if (curveType == 0) {
            // A vertical gradient across the curve height. LinearGradient needs at least two
            // colours when positions are null.
            shader = new LinearGradient(width / 2, 0, width / 2, height, fillColors, null, Shader.TileMode.CLAMP);
        } else if (curveType == 1) {
            shader = new LinearGradient(width / 2, 0, width / 2, height, fillColors, null, Shader.TileMode.CLAMP);
        }
        fillPaint.setShader(shader);
        return shader;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (dataReady) {
            createShader();
            if (values.size() > 0) {

                // Values are inverted so that yMax sits at the top. With yMax 100, yRange 50 and
                // height 200, a value of 75 maps to (100 - 75) / 50 * 200 = 100.
                int startY = (int)((yMax - values.get(0)) / yRange * height);

                // 每次重绘都从空路径开始,避免累积旧的曲线
                linePath.reset();
                fillPath.reset();
                // The first value always starts at x 0 whatever its time, while each later point
                // uses its own time.
                linePath.moveTo(0, startY);
                // The fill edge is shifted down by half the stroke width, so the fill starts at
                // the bottom edge of the line instead of overlapping it.
                fillPath.moveTo(0, startY + lineWidth / 2);
                for (int i = 1; i < values.size(); i++) {
                    int x = (int) ((double) (points.get(i).timeMillis - xMin) / xRange * width);
                    int y = (int) ((double) (yMax - values.get(i)) / yRange * height);
                    linePath.lineTo(x, y);
                    fillPath.lineTo(x, y + lineWidth / 2);
                }

                // Dropping to the bottom right, then the bottom left, then back to the start
                // closes the fill into the area under the curve.
                fillPath.lineTo(width, height);
                fillPath.lineTo(0, height);
                fillPath.lineTo(0, startY + lineWidth / 2);
                canvas.drawPath(linePath, linePaint);
                // The fill is drawn after the line, and its half-stroke offset keeps it clear of
                // the stroke.
                canvas.drawPath(fillPath, fillPaint);
            }
        }
    }
}
