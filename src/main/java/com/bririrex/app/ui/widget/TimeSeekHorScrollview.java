/*
 * HorizontalScrollView that never intercepts a touch while more than one pointer is down, which
 * leaves multi-touch gestures to its children; everything else is the base class's behaviour.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class TimeSeekHorScrollview extends HorizontalScrollView {

    public TimeSeekHorScrollview(Context context, AttributeSet attrs,
                         int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TimeSeekHorScrollview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeSeekHorScrollview(Context context) {
        super(context);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Called first in every case so the base class keeps its drag tracking up to date, even
        // when its answer is overruled.
        boolean intercept = super.onInterceptTouchEvent(ev);
        int pointerCount = ev.getPointerCount();
        if(pointerCount > 1) {
            intercept = false;
        }
        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

}
