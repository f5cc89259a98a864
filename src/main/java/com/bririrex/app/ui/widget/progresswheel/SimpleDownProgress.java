package com.bririrex.app.ui.widget.progresswheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Download bar of a thumbnail: 0..100 fills it (above 100 counts as 100), a negative progress
 * means no download and hides the bar.
 */
public class SimpleDownProgress extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress = -1;

    public SimpleDownProgress(Context context) {
        this(context, null);
    }

    public SimpleDownProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleDownProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setProgress(int progress) {
        this.progress = progress < 0 ? -1 : Math.min(100, progress);
        setVisibility(this.progress < 0 ? INVISIBLE : VISIBLE);
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (progress < 0) return;
        paint.setColor(0x66000000);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(0xff0bd5fe);
        canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), paint);
    }
}
