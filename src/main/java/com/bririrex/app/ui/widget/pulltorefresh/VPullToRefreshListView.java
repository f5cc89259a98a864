package com.bririrex.app.ui.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;

/** The app's pull-to-refresh list as placed in its layouts. */
public class VPullToRefreshListView extends PullToRefreshListView {
    public VPullToRefreshListView(Context context) {
        super(context);
    }

    public VPullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
