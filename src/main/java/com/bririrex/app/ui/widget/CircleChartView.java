/*
 * Draws a ring chart of used space: three concentric outline circles, two adjacent arcs in the
 * band between the inner two, and for each nonzero arc a small dot with a leader line and a
 * percentage label. Both progress values are sweep angles in degrees that start at the top and run
 * clockwise, so 360 is a full ring; the labels divide them by 360 to print a share. setProgress
 * stores both values and requests a redraw, and onDraw reads the current size before drawCircles
 * lays everything out from the view center. One Paint is reused without reset, so each step sets
 * the style, color and width it needs.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.utils.Logger;

public class CircleChartView extends View {
    
    private String      TAG                  = "CircleChartView";
    private Paint       paint;
    private int         firstProgress;
    private int         secondProgress;
    /**
     * Stays in pixels: unlike the other sizes, init does not pass it through dpToPx.
     */
    private int         outerStrokeWidth     = 2;
    private int         outCircleColor       = Color.parseColor("#f0d3ca");
    /**
     * This value and ringGap, innerRadius, dotRadius, dotStrokeWidth and lineLength are in dp
     * until init converts them in place.
     */
    private int         inCirStroke          = 22;
    private int         ringGap              = 10;
    private int         innerRadius          = 32;
    private int         arcRadius;
    private int         outerRadius;
    private int         firstColor           = Color.parseColor("#66ffffff");
    private int         secondColor          = Color.parseColor("#4cffffff");
    private int         dotRadius            = 4;
    private int         dotStrokeWidth       = 2;
    private int         lineLength           = 80;
    private int         lastInnerRadius;
    private Resources resources;
    
    private Context          context;
    
    private int viewWidth;
    private int viewHeight;
    
    public CircleChartView(Context context) {
        super(context);
        this.context = context;
        init();
    }
    
    public CircleChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }
    
    public CircleChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }
    
    /**
     * Stores the value without requesting a redraw; setProgress sets both values and does request
     * one.
     */
    public void setSecondProgress(int secondProgress) {
        this.secondProgress = secondProgress;
    }
    
    private void init() {
        Logger.debug(TAG, " init():");
        resources = context.getResources();
        paint = new Paint();
        outCircleColor = resources.getColor(R.color.sdcard_circlechartview_outCirCleCol);
        firstColor = resources.getColor(R.color.sdcard_circlechartview_firstColor);
        secondColor = resources.getColor(R.color.sdcard_circlechartview_secondColor);
        // The dp-to-pixel conversions run once, from the constructors, so each field is scaled a
        // single time.
        inCirStroke = dpToPx(context, inCirStroke);
        ringGap = dpToPx(context, ringGap);
        dotRadius = dpToPx(context, dotRadius);
        dotStrokeWidth = dpToPx(context, dotStrokeWidth);
        lineLength = dpToPx(context, lineLength);
        innerRadius = dpToPx(context, innerRadius);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        viewWidth = getWidth();
        viewHeight = getHeight();
        drawCircles(canvas);
    }
    
    /**
     * dp转px
     */
    public int dpToPx(Context context, float dp) {
        // Multiplying by density and adding 0.5 before truncating rounds to the nearest pixel: 10
        // dp at density 2.75 gives 27.5 + 0.5 = 28.
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    //百分比转换
    private String formatPercent(double percent) {
        // A zero share prints as (0) with no percent sign.
        if (percent == 0) {
            return "(0)";
        }
        // Appending two zeros makes sure at least two digits follow the decimal point before the
        // cut: 0.25 becomes 25.0, then 25.000, and the substring keeps two places, giving 25.00.
        String s = percent * 100 + "00";
        s = s.substring(0, s.indexOf(".") + 3);
        // The percent sign is added only when GlobalConfig.isCustomDevice() returns false.
        if (!GlobalConfig.isCustomDevice()) {
            s += "%";
        }
        return s;
    }
    
    /**
     * Both values are degrees of sweep, and the second arc starts where the first one ends.
     */
    public void setProgress(int progress1, int progress2) {
        this.firstProgress = progress1;
        this.secondProgress = progress2;
        postInvalidate();
    }
    
    private void drawCircles(Canvas canvas) {
        Logger.debug(TAG, "drawCicles:");
        paint.setAntiAlias(true);
        paint.setColor(outCircleColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(outerStrokeWidth);
        Logger.debug(TAG, "outCirStroke:" + outerStrokeWidth);
        Logger.debug(TAG, "canvasHeight / 2 - outCirStroke:" + (viewHeight / 2 - outerStrokeWidth));
        // outerRadius depends only on the height, so the outer circle and its stroke fit the view
        // vertically.
        outerRadius = viewHeight / 2 - outerStrokeWidth;
        // 画圆
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, outerRadius, paint);

        paint.setAntiAlias(true);
        paint.setColor(outCircleColor);
        paint.setStrokeWidth(outerStrokeWidth);
        // arcRadius is the outer edge of the arc band, which spans from innerRadius out to this
        // radius.
        arcRadius = innerRadius + inCirStroke;
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, arcRadius, paint);
        Logger.verbose(TAG, "inCriRadius + inCirStroke = " + innerRadius + inCirStroke);
        
        // 画半径小的圆
        paint.setAntiAlias(true);
        paint.setColor(outCircleColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(outerStrokeWidth);
        Logger.debug(TAG, "inCriRadius:" + innerRadius);
        lastInnerRadius = innerRadius;
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, innerRadius, paint);

        // 进度条
        int left = viewWidth / 2 - innerRadius - inCirStroke / 2;
        int top = viewHeight / 2 - innerRadius - inCirStroke / 2;
        int right = viewWidth / 2 + innerRadius + inCirStroke / 2;
        int bottom = viewHeight / 2 + innerRadius + inCirStroke / 2;
        RectF oval = new RectF(left, top, right, bottom);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(inCirStroke - outerStrokeWidth);
        paint.setColor(firstColor);
        // A start of -90 is the top. The second arc starts at firstProgress - 90 so it continues
        // from the end of the first; 90 and 45, for example, fill top to right, then right to
        // lower right.
        canvas.drawArc(oval, -90, firstProgress, false, paint);
        paint.setColor(secondColor);
        canvas.drawArc(oval, firstProgress - 90, secondProgress, false, paint);
        
        // 小圆点
        int dotX = 0;
        int dotY = 0;
        // The first dot sits halfway between the band's outer circle and the outermost circle;
        // arcRadius 150 and outerRadius 250, for example, give 200.
        int centerLineRadius = arcRadius + ((outerRadius - arcRadius) / 2);
        if (firstProgress != 0) {
            // 1 to 90 and above 180 degrees use the first formula, 91 to 180 the second. Negative
            // values leave the dot at (0, 0).
            if ((firstProgress > 0 && firstProgress <= 90) || firstProgress > 180) {
                // For a clockwise angle t from the top, the point is (cx + r sin t, cy - r cos t);
                // at 90 that is (cx + r, cy). The other branch gives the same point written with
                // 180 - t, since sin(180 - t) = sin t and cos(180 - t) = -cos t.
                dotX = (int) (viewWidth / 2 + centerLineRadius
                        * Math.sin(Math.toRadians(firstProgress)));
                dotY = (int) (viewHeight / 2 - centerLineRadius
                        * Math.cos(Math.toRadians(firstProgress)));
                
            } else if (firstProgress > 90 && firstProgress <= 180) {
                dotX = (int) (viewWidth / 2 + centerLineRadius
                        * Math.sin(Math.toRadians(180 - firstProgress)));
                dotY = (int) (viewHeight / 2 + centerLineRadius
                        * Math.cos(Math.toRadians(180 - firstProgress)));
            }
            paint.setColor(resources.getColor(R.color.comm_text_color_white));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dotStrokeWidth);
            canvas.drawCircle(dotX, dotY, dotRadius, paint);
            
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            // The leader line starts at the dot's right edge and always runs lineLength to the
            // right, with the label above it.
            canvas.drawLine(dotX + dotRadius, dotY, lineLength + dotX, dotY, paint);
            
            String gagetTip = resources.getString(R.string.tfcard_storage_pic_used_size_tip) + " "
                    + formatPercent((double) firstProgress / 360);
            paint.setTextSize(dpToPx(context, 10));
            paint.setColor(resources.getColor(R.color.comm_text_color_white));
            paint.setStyle(Paint.Style.FILL);
            Rect fontBounds = new Rect();
            paint.getTextBounds(gagetTip, 0, gagetTip.length(), fontBounds);
            // If the label's y would be at or above the top edge (zero or less), it is drawn below
            // the dot instead, two text heights down.
            int textX = dotX + dotStrokeWidth + dotRadius;
            int textY = dotY - fontBounds.height();
            Logger.verbose(TAG, "textX = " + textX + ", texty = " + textY);
            canvas.drawText(gagetTip, textX, textY <= 0 ? (dotY + fontBounds.height() * 2) : textY,
                    paint);
        }
        
        int dotX2 = 0;
        int dotY2 = 0;
        // The second dot sits on the arcs' middle line, where the second arc ends.
        int arcLineRadius = innerRadius + inCirStroke / 2;
        if (secondProgress != 0) {
            // Four quadrant branches on the total angle give the same clockwise-from-top point. A
            // total of zero or less, or over 360, matches none and leaves the dot at (0, 0). For
            // example, 200 degrees gives x = cx - r sin 20 and y = cy + r cos 20, the lower left.
            if (0 < (firstProgress + secondProgress)
                    && (firstProgress + secondProgress) <= 90) {
                dotX2 = (int) (viewWidth / 2 + arcLineRadius
                        * Math.sin(Math.toRadians(firstProgress + secondProgress)));
                dotY2 = (int) (viewHeight / 2
                        - arcLineRadius * Math.cos(Math.toRadians(firstProgress + secondProgress)));
            } else if (90 < (firstProgress + secondProgress)
                    && (firstProgress + secondProgress) <= 180) {
                dotX2 = (int) (viewWidth / 2 + arcLineRadius
                        * Math.sin(Math.toRadians(180 - (firstProgress + secondProgress))));
                dotY2 = (int) (viewHeight / 2
                        + arcLineRadius * Math.cos(Math.toRadians(180 - (firstProgress + secondProgress))));
            } else if (180 < (firstProgress + secondProgress)
                    && (firstProgress + secondProgress) <= 270) {
                dotX2 = (int) (viewWidth / 2 - arcLineRadius
                        * Math.sin(
                                Math.toRadians(firstProgress + secondProgress - 180)));
                dotY2 = (int) (viewHeight / 2 + arcLineRadius
                        * Math.cos(Math.toRadians(firstProgress + secondProgress - 180)));
            } else if (270 < (firstProgress + secondProgress)
                    && (firstProgress + secondProgress) <= 360) {
                dotX2 = (int) (viewWidth / 2 - arcLineRadius
                        * Math.sin(Math.toRadians(360 - (firstProgress + secondProgress))));
                dotY2 = (int) (viewHeight / 2 - arcLineRadius
                        * Math.cos(Math.toRadians(360 - (firstProgress + secondProgress))));
            }
            paint.setColor(resources.getColor(R.color.comm_text_color_white));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dotStrokeWidth);
            canvas.drawCircle(dotX2, dotY2, dotRadius, paint);
            
            paint.setColor(resources.getColor(R.color.comm_text_color_white));
            
            // Totals up to 180 end in the right half, so the line and label go to the right of the
            // dot; larger totals put both to the left of it.
            if (0 < (firstProgress + secondProgress)
                    && (firstProgress + secondProgress) <= 180) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2);
                canvas.drawLine(dotX2 + dotStrokeWidth + dotRadius, dotY2, dotX2 + lineLength,
                        dotY2, paint);
                
                paint.setTextSize(dpToPx(context, 10));
                paint.setStyle(Paint.Style.FILL);
                String gagetTip = resources.getString(R.string.tfcard_storage_video_used_size_tip)
                        + " " + formatPercent((double) secondProgress / 360);
                Rect fontBounds = new Rect();
                paint.getTextBounds(gagetTip, 0, gagetTip.length(), fontBounds);
                canvas.drawText(gagetTip, dotX2 + dotRadius, dotY2 - fontBounds.height(), paint);
            } else {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2);
                canvas.drawLine(dotX2 - lineLength - dotRadius - dotStrokeWidth, dotY2,
                        dotX2 - dotRadius,
                        dotY2,
                        paint);
                paint.setTextSize(dpToPx(context, 10));
                paint.setStyle(Paint.Style.FILL);
                String gagetTip = resources.getString(R.string.tfcard_storage_video_used_size_tip)
                        + " " + formatPercent((double) secondProgress / 360);
                Rect fontBounds = new Rect();
                paint.getTextBounds(gagetTip, 0, gagetTip.length(), fontBounds);
                // The label starts at the line's left end, so it sits above the line.
                canvas.drawText(gagetTip, dotX2 - lineLength - dotRadius - dotStrokeWidth,
                        dotY2 - fontBounds.height(), paint);
            }
        }
    }
    
}
