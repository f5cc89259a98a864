/*
 * Hosts a nested HeaderListView as the single header row of an outer ListView, placed inside a
 * HeaderContainer. On each layout the outer list sizes the inner list to its own width and height.
 * It writes the finger's vertical step between touch events into the inner list's dragDelta, and
 * the container uses that value to decide whether the outer list may intercept touches. The outer
 * list keeps its own scroll callbacks and forwards them to the listener stored by
 * setOnScrollListener.
 */
package com.bririrex.app.ui.widget.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

public class ContentListView extends ListView implements AbsListView.OnScrollListener {

    HeaderListView headerList;
    /**
     * Client scroll listener; the superclass gets this object as its real listener, so this one
     * only receives forwarded calls.
     */
    AbsListView.OnScrollListener scrollListener;
    float lastY = 0;
    /**
     * Holds the y of the previous event, not only of ACTION_DOWN, so each ACTION_MOVE yields just
     * the step since the last event.
     */
    float downY = 0;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if(headerList != null){
            // Calls layoutHeader only when the sizes differ, e.g. after a resize from 480x800 to
            // 480x600, and skips it when they already match.
            if(headerList.getWidth() != this.getWidth() || headerList.getHeight() != this.getHeight()){
                headerList.layoutHeader(getWidth(), getHeight());
            }
        }
    }

    @Override
    public void addHeaderView(View v) {
        // Ignores caller headers so the container added in initViews stays the only header of this
        // list.
        return;
    }

    public HeaderListView getHeadListView(){
        return headerList;
    }


    private void initViews(Context context) {
        // The inner header list is wrapped in a container and added as the only header of this list.
        HeaderContainer container = new HeaderContainer(context);
        container.setLayoutParams(new android.widget.AbsListView.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        headerList=new HeaderListView(context);
        container.addView(headerList);
        super.addHeaderView(container);
        // Registers with the superclass directly, because the overridden setOnScrollListener only
        // stores the client listener.
        super.setOnScrollListener(this);
        this.setHeaderDividersEnabled(false);
    }

    public ContentListView(Context context) {
        super(context);
        initViews(context);
    }

    public ContentListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ContentListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        this.scrollListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(android.view.MotionEvent ev) {
        // Runs before super dispatches to the children, so dragDelta is already current when
        // HeaderContainer asks isDraggingHeader; e.g. DOWN at y=300 then MOVE to 280 gives
        // dragDelta -20 (finger moving up).
        switch(ev.getAction()){
            case MotionEvent.ACTION_MOVE:
                lastY = ev.getY();
                headerList.dragDelta = lastY - downY;
                downY = lastY;
                break;
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                headerList.dragDelta=0;
                break;
        }
        return super.dispatchTouchEvent(ev);
    };


    /**
     * While the inner list is not dragging the header, this list and its ancestors are told not to
     * intercept, so the inner list scrolls; while it is, interception is allowed so the outer list
     * can take the gesture; ACTION_UP always re-allows it.
     */
    class HeaderContainer extends LinearLayout {

        public HeaderContainer(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                ContentListView.this.requestDisallowInterceptTouchEvent(false);
            } else {
                ContentListView.this.requestDisallowInterceptTouchEvent(!headerList.isDraggingHeader());
            }
            return super.onInterceptTouchEvent(ev);
        }
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    /**
     * Stores a count from this event in the inner list for isDraggingHeader, then forwards the
     * call unchanged.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        headerList.firstVisibleItem=visibleItemCount;
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
