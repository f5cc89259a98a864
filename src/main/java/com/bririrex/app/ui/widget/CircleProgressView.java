package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** Ring that fills clockwise from the top as progress goes from 0 to the maximum. */
public class CircleProgressView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int maxProgress = 100;
    private int progress;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setMaxProgress(int max) {
        maxProgress = Math.max(1, max);
        invalidate();
    }

    /** Progress kept within 0..max; may be called from any thread. */
    public void setProgressNotInUiThread(int value) {
        progress = Math.max(0, Math.min(maxProgress, value));
        postInvalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 12f;
        paint.setStrokeWidth(stroke);
        oval.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
        paint.setColor(0x55ffffff);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(0xff0bd5fe);
        canvas.drawArc(oval, -90, 360f * progress / maxProgress, false, paint);
    }
}
