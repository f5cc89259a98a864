/*
 * Turns a SeekBar vertical by swapping width and height for measuring and sizing, rotating the
 * canvas before drawing, and mapping touch Y to progress with the top as the maximum.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context) {
        super(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Hands the superclass swapped dimensions so it lays out its track along this view's
        // height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // Measures with the two specs exchanged, then swaps the measured result back.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    public int getMaximum() {
        return getMax();
    }

    public void setMaximum(int maximum) {
        setMax(maximum);
    }

    @Override
    protected void onDraw(Canvas c) {
        // Rotating by -90 and shifting by the height brings the horizontal drawing into the view's
        // bounds.
        c.rotate(-90);
        c.translate(-getHeight(), 0);

        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        super.onDraw(c);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_MOVE:
            // Example: with max 100 and height 200, a touch at y 50 gives 100 - 25 = 75; every
            // event is consumed while the bar is enabled.
            setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
            onSizeChanged(getWidth(), getHeight(), 0, 0);
            break;
        default:
            break;
        }
        return true;
    }

    @Override
    public void setProgress(int progress) {
        super.setProgress(getMax() - (getMax() - progress));
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        invalidate();
    }

}
