/*
 * Keeps a registered parent pager from taking over drags that start inside this frame. For each
 * intercepted event that TouchHitTest reports inside the frame, it asks parentView to stop
 * intercepting, and on ACTION_UP it lets parentView intercept again. The frame's own result is
 * always FrameLayout's, so children still receive their events.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bririrex.app.ui.helper.TouchHitTest;

/**
 * 主要为了屏蔽地图拖动时会激活viewpager滑动的问题
 */
public class MapWrapFrame extends FrameLayout{
    /** 可作滑动处理的最上层viewpager */
    private ViewGroup parentView;
    /** 上层view是否可相应滑动事件 */
    private boolean parentInterceptAllowed;

    public MapWrapFrame(Context context) {
        super(context);
        parentInterceptAllowed = true;
    }

    public MapWrapFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        parentInterceptAllowed = true;
    }

    public MapWrapFrame(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        parentInterceptAllowed = true;
    }

    public void setParentView(ViewGroup view) {
        this.parentView = view;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean inside = TouchHitTest.isInsideView(this, ev);
        if (inside && parentView != null) {
            // Only ACTION_UP releases the parent; every other action inside the frame, including
            // ACTION_MOVE and ACTION_CANCEL, keeps it blocked.
            if(ev.getAction() == MotionEvent.ACTION_UP) {
                //抬手之后恢复viewpager的滑动事件
                parentView.requestDisallowInterceptTouchEvent(false);
                parentInterceptAllowed = true;
            }else {
                // 一旦用户触摸 则禁止viewpager滑动，否则会一起滑动
                parentView.requestDisallowInterceptTouchEvent(true);
                parentInterceptAllowed = false;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
