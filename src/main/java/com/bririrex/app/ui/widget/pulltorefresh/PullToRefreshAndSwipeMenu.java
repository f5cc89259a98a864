package com.bririrex.app.ui.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.bririrex.app.ui.widget.swipemenulstview.SwipeMenuCreator;
import com.bririrex.app.ui.widget.swipemenulstview.SwipeMenuListView;

/** Pull-to-refresh around a SwipeMenuListView, whose rows swipe open a menu. */
public class PullToRefreshAndSwipeMenu extends PullToRefreshBase<ListView> {
    public PullToRefreshAndSwipeMenu(Context context) {
        super(context);
    }

    public PullToRefreshAndSwipeMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView list = new SwipeMenuListView(context, attrs);
        // The pull's header frame is the list's first row:
        // the callers' item positions count it.
        list.addHeaderView(new FrameLayout(context), null, false);
        return list;
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        ((SwipeMenuListView) refreshableView).setMenuCreator(creator);
    }

    public void setOnMenuItemClickListener(SwipeMenuListView.OnMenuItemClickListener l) {
        ((SwipeMenuListView) refreshableView).setOnMenuItemClickListener(l);
    }

    public void scrollToBottom() {
        final ListView lv = refreshableView;
        lv.post(new Runnable() {
            @Override
            public void run() {
                if (lv.getCount() > 0) lv.setSelection(lv.getCount() - 1);
            }
        });
    }
}
