package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Play button over a video: while the video buffers it shows the cache percent as a ring, and
 * after setResume() a play triangle.
 */
public class CircleLoadPlayView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final Path triangle = new Path();
    private int loadProgress = -1;

    public CircleLoadPlayView(Context context) {
        this(context, null);
    }

    public CircleLoadPlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleLoadPlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Buffering percent, kept within 0..100. */
    public void setLoadProgress(int percent) {
        loadProgress = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    /** Shows the play sign instead of the buffering ring. */
    public void setResume() {
        loadProgress = -1;
        invalidate();
    }

    public int getLoadProgress() {
        return loadProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy) * 0.9f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x66000000);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setColor(0xffffffff);
        if (loadProgress < 0) {
            triangle.reset();
            triangle.moveTo(cx - r / 3, cy - r / 2);
            triangle.lineTo(cx + r / 2, cy);
            triangle.lineTo(cx - r / 3, cy + r / 2);
            triangle.close();
            canvas.drawPath(triangle, paint);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(r / 8);
            oval.set(cx - r * 0.8f, cy - r * 0.8f, cx + r * 0.8f, cy + r * 0.8f);
            canvas.drawArc(oval, -90, 3.6f * loadProgress, false, paint);
        }
    }
}
