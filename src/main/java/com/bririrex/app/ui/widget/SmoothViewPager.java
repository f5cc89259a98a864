/*
 * ViewPager that can be locked by setNoScroll(true), which makes it ignore all touches, and that
 * otherwise takes over a gesture once x moves more than 20 px between two consecutive events;
 * exceptions thrown by the base touch handlers are caught and reported as not handled.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SmoothViewPager extends ViewPager {
    private int lastX = 0;
    private boolean noScroll = false;



    public SmoothViewPager(Context context) {
        super(context);
    }

    public SmoothViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNoScroll(boolean noScroll) {
        this.noScroll = noScroll;
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(!noScroll) {
            if(ev.getAction() == MotionEvent.ACTION_DOWN){
                lastX = (int) ev.getX();
            } else {
                // Compares with the previous event, not with the down position, and only
                // horizontal movement counts.
                int dValue = Math.abs((int) ev.getX() - lastX);
                if(dValue > 20){
                    return true;
                }
                lastX = (int) ev.getX();
            }
            try {
                // Still forwarded so the base class tracks the gesture when the threshold is not
                // crossed.
                return super.onInterceptTouchEvent(ev);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }else {
            return false;
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(!noScroll){
            try {
                return super.onTouchEvent(event);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
