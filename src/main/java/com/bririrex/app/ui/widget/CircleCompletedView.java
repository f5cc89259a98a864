/*
 * Shows a number with a unit caption below it inside a circle, and animates a progress arc that
 * grows from the bottom of the circle up both sides at once. Sizes and colors come from XML
 * attributes, which are read before the paints are built from them. setMaxProgress starts a
 * one-second animation from 0 to the given value, and each frame stores the value and requests a
 * redraw; setText changes the number shown.
 */
package com.bririrex.app.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.fennera.gazer.R;

public class CircleCompletedView extends View implements ValueAnimator.AnimatorUpdateListener{

    private Paint numberPaint, unitPaint;
    private Paint progressPaint, backgroundPaint;
    /**
     * The progress value that fills the whole circle; onDraw scales each side's sweep against it.
     */
    private int progressRange = 100;
    private float outerRadius, arcRadius, strokeWidth, numberTextSize, unitTextSize;
    private int backgroundColor;
    private int progressColor;
    private int centerX, centerY;
    private RectF arcRect;
    private int progress;
    private int maxProgress;
    private int text;
    private float numberTextWidth, numberTextHeight, unitTextWidth;
    private int unitTextHeight;
    private Context context;
    
    public CircleCompletedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes must be read first: initPaints builds its paints and text heights from the
        // sizes and colors read here, and onDraw needs the context stored there.
        readAttributes(context, attrs);
        initPaints();
    }

    public CircleCompletedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        initPaints();
    }
    
    private void startAnimation() {
        // If the maximum is zero or negative, no animation starts and progress is reset to zero.
        if(maxProgress > 0) {
            // Each call creates a new animator starting from zero, with this view as its listener,
            // so every frame goes through onAnimationUpdate.
            ValueAnimator progressAnimator = ValueAnimator.ofInt(0, maxProgress);
            progressAnimator.addUpdateListener(this);
            progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            progressAnimator.setDuration(1000);
            progressAnimator.start();
        } else {
            setProgress(0);
        }
    }

    private void initPaints() {
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(strokeWidth);

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setColor(progressColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        
        numberPaint = new Paint();
        numberPaint.setAntiAlias(true);
        numberPaint.setStyle(Paint.Style.FILL);
        numberPaint.setARGB(255, 219, 219, 219);
        numberPaint.setTextSize(numberTextSize);
        
        unitPaint = new Paint();
        unitPaint.setAntiAlias(true);
        unitPaint.setStyle(Paint.Style.FILL);
        unitPaint.setARGB(255, 219, 219, 219);;
        unitPaint.setTextSize(unitTextSize);
        
        // Line heights run from ascent to descent, rounded up; onDraw uses the unit height to
        // place the unit line below the number.
        Paint.FontMetrics fm = numberPaint.getFontMetrics();
        numberTextHeight = (int)Math.ceil(fm.descent - fm.ascent);
        fm = unitPaint.getFontMetrics();
        unitTextHeight = (int)Math.ceil(fm.descent - fm.ascent);
        arcRect = new RectF();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray attributes = context.obtainStyledAttributes(attrs,
                R.styleable.CircleCompletedView, 0, 0);

        // Default sizes are in px.
        outerRadius = attributes.getDimension(R.styleable.CircleCompletedView_ccvOuterRadius, 80.0F);
        strokeWidth = attributes.getDimension(R.styleable.CircleCompletedView_ccvStrokeWidth, 10.0F);
        backgroundColor = attributes.getColor(R.styleable.CircleCompletedView_ccvBackgroundColor, Color.WHITE);
        progressColor = attributes.getColor(R.styleable.CircleCompletedView_ccvProgressColor, Color.WHITE);
        numberTextSize = attributes.getDimension(R.styleable.CircleCompletedView_ccvNumberTextSize, 12.0F);
        unitTextSize = attributes.getDimension(R.styleable.CircleCompletedView_ccvUnitTextSize, 12.0F);
        // The arc uses the same radius as the background circle, so it is drawn over that outline.
        arcRadius = outerRadius;
        this.context = context;
        attributes.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The center is recomputed on each draw from the current size.
        centerX = getWidth()/2;
        centerY = getHeight()/2;
        canvas.drawCircle(centerX, centerY, outerRadius, backgroundPaint);
        
        // Two arcs start at 90 degrees (the bottom) and sweep in opposite directions, each up to
        // 180 at full range. Progress 50 gives 90 degrees each way and fills the lower half; 100
        // closes the circle at the top.
        if(progress > 0) {
            arcRect.left = (centerX - arcRadius);
            arcRect.top = (centerY - arcRadius);
            arcRect.right = (centerX - arcRadius + arcRadius * 2);
            arcRect.bottom = (centerY - arcRadius + arcRadius * 2);
            canvas.drawArc(arcRect, 90, (float)progress / progressRange * 180f, false, progressPaint);
            canvas.drawArc(arcRect, 90, -((float)progress / progressRange) * 180f, false, progressPaint);
        }
        String numberStr = text + "";
        String unitStr = context.getString(R.string.hour_text);
        numberTextWidth = numberPaint.measureText(numberStr, 0, numberStr.length());
        unitTextWidth = unitPaint.measureText(unitStr, 0, unitStr.length());
        // The number's baseline sits on the vertical center and the unit's baseline one unit-line
        // height below it; each is centered horizontally by taking off half its measured width.
        canvas.drawText(numberStr, centerX - numberTextWidth / 2, centerY, numberPaint);
        canvas.drawText(unitStr, centerX - unitTextWidth / 2, centerY + unitTextHeight, unitPaint);
    }
    
    private void setProgress(int progress) {
        this.progress = progress;
        postInvalidate();
    }
    
    public void setText(int text) {
        this.text = text;
        postInvalidate();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        int animatedValue = (Integer) animation.getAnimatedValue();
        setProgress(animatedValue);
    }
    
    /**
     * Every call restarts the animation, from zero up to the new maximum.
     */
    public void setMaxProgress(int max) {
        this.maxProgress = max;
        startAnimation();
    }
    
}
