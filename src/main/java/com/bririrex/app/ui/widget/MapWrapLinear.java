/*
 * Uses the same touch handling as MapWrapFrame, on a LinearLayout: events inside the layout block
 * parentView from intercepting until ACTION_UP, and the layout's own intercept result is returned
 * unchanged. parentInterceptAllowed records the last request made, starts true before any touch,
 * and is exposed through getParentInterceptAllowed.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bririrex.app.ui.helper.TouchHitTest;

/**
 * 主要为了屏蔽地图拖动时会激活viewpager滑动的问题
 */
public class MapWrapLinear extends LinearLayout {
    /** 可作滑动处理的最上层viewpager */
    private ViewGroup parentView;
    /** 上层view是否可相应滑动事件 */
    private boolean parentInterceptAllowed;

    public MapWrapLinear(Context context) {
        super(context);
        parentInterceptAllowed = true;
    }

    public MapWrapLinear(Context context, AttributeSet attrs) {
        super(context, attrs);
        parentInterceptAllowed = true;
    }

    public MapWrapLinear(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        parentInterceptAllowed = true;
    }

    public void setParentView(ViewGroup view) {
        this.parentView = view;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean inside = TouchHitTest.isInsideView(this, ev);
        // With parentView null this does nothing, so setParentView must be called before touches
        // can be shielded.
        if (inside && parentView != null) {
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                // 抬手之后恢复viewpager的滑动事件
                parentView.requestDisallowInterceptTouchEvent(false);
                parentInterceptAllowed = true;
            } else {
                // 一旦用户触摸 则禁止viewpager滑动，否则会一起滑动
                parentView.requestDisallowInterceptTouchEvent(true);
                parentInterceptAllowed = false;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * True before the first touch and after an ACTION_UP inside the layout, false after any other
     * event inside it; touches outside leave it unchanged.
     */
    public boolean getParentInterceptAllowed() {
        return parentInterceptAllowed;
    }
}
