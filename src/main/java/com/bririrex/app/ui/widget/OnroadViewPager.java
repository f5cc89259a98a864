/*
 * A MyViewPager that also declines to intercept touches whose x lies past a set left limit, so
 * content there keeps drags that would otherwise become page swipes. Its own scrollEnabled is set
 * true in both constructors and has no setter here; the switch set through setScrollEenable still
 * applies through the superclass methods reached via super.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.bririrex.app.sdk.utils.Logger;

public class OnroadViewPager extends MyViewPager {
    private boolean scrollEnabled;
    private int        limitLeft, limitTop, limitRight, limitBottom;

    public OnroadViewPager(Context context) {
        super(context);
        scrollEnabled = true;
    }

    public OnroadViewPager(Context context, AttributeSet attrs) {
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
                // Inside the limit area false is returned without consulting the superclass;
                // otherwise MyViewPager decides, including its own enable check.
                return !isInLimitArea((int) ev.getX(), (int) ev.getY())
                        && super.onInterceptTouchEvent(ev);
            } catch (IllegalArgumentException e) {
                Logger.error("OnroadViewPager", e.toString());
            }
        }
        return false;
    }

    /**
     * Coordinates are in the pager's own space, as returned by ev.getX(); a left of 0 or less
     * turns the limit off.
     */
    public void setLimitAera(int left, int top, int right, int bottom) {
        limitLeft = left;
        limitTop = top;
        limitRight = right;
        limitBottom = bottom;
    }

    public void resetLimitArea() {
        limitLeft = limitTop = limitRight = limitBottom = 0;
    }

    // Only the left bound is checked; touches right of it are kept from the pager
    private boolean isInLimitArea(int x, int y) {
        // For example, with limitLeft 300 a touch at x 450 is kept from the pager, while one at x
        // 300 is not.
        if (x > limitLeft && limitLeft > 0)
            return true;
        return false;
    }
}
