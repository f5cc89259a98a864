/*
 * Adds an on/off switch to a ViewPager, enabled by default. With scrollEnabled false, the pager
 * neither handles its own touches nor intercepts its children's, so swiping between pages stops
 * while the pages still receive input.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.bririrex.app.sdk.utils.Logger;

/**
 * 自定义viewpager，可禁止左右滑动
 */
public class MyViewPager extends ViewPager {
    private boolean scrollEnabled;

    public MyViewPager(Context context) {
        super(context);
        scrollEnabled = true;
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        scrollEnabled = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollEnabled ? super.onTouchEvent(ev) : false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (scrollEnabled) {
            try {
                // An IllegalArgumentException from ViewPager's intercept is logged, and the event
                // is then not intercepted.
                return super.onInterceptTouchEvent(ev);
            } catch (IllegalArgumentException e) {
                Logger.error("MyViewPager", e.toString());
            }
        }
        return false;
    }

    public void setScrollEenable(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }

}
