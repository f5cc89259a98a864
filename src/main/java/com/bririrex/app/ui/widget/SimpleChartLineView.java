/*
 * Draws a fixed, non-scrolling line chart from integer axis data: y labels with horizontal grid
 * lines on the left, x labels along a bottom strip, and the data points joined by a polyline over
 * a gradient-filled area. setDatas stores the axes and points and calls invalidate. onDraw maps
 * axis units to pixels with integer steps derived from the view size captured in onLayout. Nothing
 * is drawn until the points and both axes are non-null.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.fennera.gazer.R;

import java.util.List;

/**
 * 简单的线性、不能滑动
 * 
 */
public class SimpleChartLineView extends View {
    private AxisData yAxis;
    private AxisData xAxis;
    private List<DataPoint> dataPoints = null;
    private Paint textPaint;
    private Paint gridPaint;
    private Paint linePaint;
    private Paint pointPaint;
    private Paint fillPaint;
    private Point lastPoint;
    /**
     * Captured in onLayout; they are zero before the first layout, which makes every step zero.
     */
    private int viewWidth, viewHeight;

    private int textSize;
    /**
     * Reserved as a left margin for y labels and as a bottom strip for x labels.
     */
    private int padding;
    private Path linePath, fillPath;
    private int gradientStartColor;
    private int gradientEndColor;

    public SimpleChartLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int textColor = getResources().getColor(R.color.comm_text_hint_color);
        int gridColor = getResources().getColor(R.color.black_d1_half);
        int lineColor = getResources().getColor(R.color.comm_theme_color);
        gradientStartColor = getResources().getColor(R.color.comm_theme_color_light);
        gradientEndColor = getResources().getColor(R.color.comm_transparent_00);
        
        textSize = dpToPx(context, 12);
        padding = dpToPx(context, 28);
        
        // 文本画笔
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        
        // 网格画笔
        gridPaint = new Paint();
        gridPaint.setAntiAlias(true);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(gridColor);

        // 线画笔
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(dpToPx(context, 1));
        linePaint.setColor(lineColor);
        
        // 点画笔
        pointPaint = new Paint();
        pointPaint.setAntiAlias(true);
        pointPaint.setStyle(Paint.Style.FILL);
        pointPaint.setColor(lineColor);
        
        // 区域画笔
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(lineColor);
        
        linePath = new Path();
        fillPath = new Path();
        lastPoint = new Point();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        viewWidth = getWidth();
        viewHeight = getHeight();
    }

    /**
     * The lists are stored by reference, so a later change to them shows on the next redraw.
     */
    public void setDatas(AxisData yAxis,AxisData xAxis,List<SimpleChartLineView.DataPoint> datas){
        this.yAxis = yAxis;
        this.xAxis = xAxis;
        dataPoints = datas;
        //invoke onDraw
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(dataPoints == null)
            return;
        if(yAxis == null || xAxis == null)
            return;

        int xAxisLength = viewWidth;
        // The bottom padding strip is excluded so the x labels fit below the plot.
        int yAxisLength = viewHeight-padding;

        // 绘制Y轴 和 横向网格线
        int yAxisStep = yAxisLength/ yAxis.divisions;
        for (int i = 0; i < yAxis.values.length; i++) {
            int yAxisY = yAxisLength - yAxis.values[i] * yAxisStep;
            // Labels are centred in the left margin; adding textSize/3 to the baseline roughly
            // centres the text on its grid line.
            canvas.drawText(yAxis.labels[i]+"", 0+padding/2, yAxisY + textSize / 3, textPaint);//Label
            canvas.drawLine(0 + padding, yAxisY, 0 + xAxisLength, yAxisY, gridPaint);//Line
        }

        // 绘制X轴
        int xAxisStep = (xAxisLength - padding)/xAxis.divisions;
        for (int i = 0; i < xAxis.values.length; i++) {
            int xAxisX = padding + xAxis.values[i] * xAxisStep;
            canvas.drawText(xAxis.labels[i]+"", xAxisX, yAxisLength + padding/2, textPaint);
        }

        // 绘制点
        if(!dataPoints.isEmpty()){
            // Equal to yAxisStep, so points use the same scale as the y labels and must be given
            // in axis units.
            int step = yAxisLength/yAxis.divisions;
            // 清除上次绘制的路径
            linePath.reset();
            fillPath.reset();
            // 填充区域
            DataPoint first = dataPoints.get(0);
            int fx = padding + first.x * xAxisStep;
            int fy = yAxisLength-first.y*step;
            lastPoint.x = fx;
            lastPoint.y = fy;
            // 填充区域的路径
            linePath.moveTo(fx, fy);
            fillPath.moveTo(fx, fy);
            // The radius is 4 raw pixels, not converted from dp.
            canvas.drawCircle(fx, fy, 4, pointPaint);
            for (int i = 1; i < dataPoints.size(); i++) {
                DataPoint point = dataPoints.get(i);
                int x = padding + point.x * xAxisStep;
                int y = yAxisLength-point.y*step;
                canvas.drawCircle(x, y, 4, pointPaint);
                // 填充区域的路径
                linePath.lineTo(x, y);
                fillPath.lineTo(x, y);
                lastPoint.x = x;
                lastPoint.y = y;
            }
            // 绘制折线
            canvas.drawPath(linePath, linePaint);
            // 填充区域
            fillPath.lineTo(lastPoint.x, yAxisLength);
            fillPath.lineTo(fx, yAxisLength);
            fillPath.close();
            // 设置渐变
            Shader shader = new LinearGradient(viewWidth / 2, 0, viewWidth / 2, viewHeight, new int[]{gradientStartColor, gradientEndColor}, null, Shader.TileMode.CLAMP);
            fillPaint.setShader(shader);
            // The fill is drawn after the line, so it paints over the lower half of the line's
            // stroke.
            canvas.drawPath(fillPath, fillPaint);
        }
    }

    /**
     * Adding 0.5 before the cast rounds to the nearest pixel: 12 dp at density 1.5 gives 18.5,
     * which becomes 18.
     */
    public static int dpToPx(Context context, float dp){
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * 数据模型
     */
    public static class DataPoint {
        /**
         * Coordinates in axis units, scaled by the axis steps in onDraw.
         */
        public int x,y;

        public DataPoint(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * 坐标轴
     */
    public static class AxisData {
        /**
         * Must be non-zero; onDraw divides the axis length by it.
         */
        public final int divisions;	//分割数
        public final int[] values;
        public final String[] labels;

        /**
         * Labels are the values as text, one per value, so labels and values always have the same
         * length.
         */
        public AxisData(int[] values, int divisions) {
            this.values = values;
            this.divisions = divisions;
            this.labels = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                labels[i] = String.valueOf(values[i]);
            }
        }
    }
}
