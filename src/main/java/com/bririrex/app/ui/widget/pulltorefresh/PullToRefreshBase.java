package com.bririrex.app.ui.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

/**
 * Wraps a scrollable view T: pulling it down past its first item (PULL_FROM_START) or up past
 * its last (PULL_FROM_END) by more than the trigger distance starts a refresh, shown by a
 * header or footer row until onRefreshComplete(). The listener hears which end was pulled.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean allowsStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean allowsEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    /** Callbacks of a refresh; a pull from either end also reaches onRefresh. */
    public interface OnRefreshListener<V extends View> {
        default void onRefresh(PullToRefreshBase<V> refreshView) {
        }

        default void onPullDown(PullToRefreshBase<V> refreshView) {
        }

        default void onPullDownToRefresh(PullToRefreshBase<V> refreshView) {
            onPullDown(refreshView);
            onRefresh(refreshView);
        }

        default void onPullUpToRefresh(PullToRefreshBase<V> refreshView) {
            onRefresh(refreshView);
        }
    }

    public interface OnRefreshListener2<V extends View> extends OnRefreshListener<V> {
    }

    public interface OnPullDownRefreshListener<V extends View> extends OnRefreshListener<V> {
    }

    /** Pull distance, in pixels of finger travel halved, that starts a refresh. */
    final int triggerDistance;
    private final int touchSlop;
    private final TextView header, footer;
    protected final T refreshableView;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> listener;
    private boolean refreshing;
    /** +1 while pulling the start, -1 while pulling the end, 0 otherwise. */
    private int pulling;
    private float downY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        triggerDistance = (int) (60 * density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = makeIndicator(context);
        footer = makeIndicator(context);
        refreshableView = createRefreshableView(context, attrs);
        refreshableView.setId(View.NO_ID);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
    }

    private static TextView makeIndicator(Context context) {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        return tv;
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /** Starts a refresh as if pulled: from the end when the mode pulls only from the end, else from the start. */
    public void setRefreshing() {
        setRefreshing(true);
    }

    public void setRefreshing(boolean notify) {
        if (refreshing) return;
        startRefresh(mode == Mode.PULL_FROM_END ? -1 : 1, notify);
    }

    public void onRefreshComplete() {
        refreshing = false;
        setIndicatorHeight(header, 0);
        setIndicatorHeight(footer, 0);
    }

    private void startRefresh(int end, boolean notify) {
        refreshing = true;
        TextView indicator = end > 0 ? header : footer;
        indicator.setText("…");
        setIndicatorHeight(end > 0 ? footer : header, 0);
        setIndicatorHeight(indicator, triggerDistance);
        if (notify && listener != null) {
            if (end > 0) listener.onPullDownToRefresh(this);
            else listener.onPullUpToRefresh(this);
        }
    }

    private static void setIndicatorHeight(View v, int h) {
        LayoutParams lp = (LayoutParams) v.getLayoutParams();
        if (lp.height != h) {
            lp.height = h;
            v.setLayoutParams(lp);
        }
    }

    /** Whether the content shows its first item at its top edge. */
    protected boolean isReadyForPullStart() {
        if (refreshableView instanceof AbsListView) {
            AbsListView lv = (AbsListView) refreshableView;
            return lv.getChildCount() == 0 || (lv.getFirstVisiblePosition() == 0 && lv.getChildAt(0).getTop() >= lv.getPaddingTop());
        }
        return !refreshableView.canScrollVertically(-1);
    }

    /** Whether the content shows its last item at its bottom edge. */
    protected boolean isReadyForPullEnd() {
        if (refreshableView instanceof AbsListView) {
            AbsListView lv = (AbsListView) refreshableView;
            int n = lv.getChildCount();
            if (n == 0) return true;
            return lv.getLastVisiblePosition() >= lv.getCount() - 1 && lv.getChildAt(n - 1).getBottom() <= lv.getHeight() - lv.getPaddingBottom();
        }
        return !refreshableView.canScrollVertically(1);
    }

    /** Which end a drag of dy pixels pulls: +1 the start, -1 the end, 0 none. */
    private int pullFor(float dy) {
        if (dy > touchSlop && mode.allowsStart() && isReadyForPullStart()) return 1;
        if (dy < -touchSlop && mode.allowsEnd() && isReadyForPullEnd()) return -1;
        return 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mode == Mode.DISABLED || refreshing) return false;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            pulling = 0;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && pulling == 0) {
            pulling = pullFor(ev.getY() - downY);
        }
        return pulling != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // reached when the content does not take the touch (an empty list)
                downY = ev.getY();
                pulling = 0;
                return mode != Mode.DISABLED && !refreshing;
            case MotionEvent.ACTION_MOVE:
                if (pulling == 0) pulling = pullFor(ev.getY() - downY);
                if (pulling != 0) setIndicatorHeight(pulling > 0 ? header : footer, (int) Math.max(0, pulling * (ev.getY() - downY) / 2));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int end = pulling;
                pulling = 0;
                if (end == 0) return true;
                int distance = (int) Math.max(0, end * (ev.getY() - downY) / 2);
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && distance >= triggerDistance) startRefresh(end, true);
                else onRefreshComplete();
                return true;
            default:
                return true;
        }
    }

    // Adapter-view helpers, for a refreshable view that is an AdapterView.

    public void setAdapter(ListAdapter adapter) {
        ((AbsListView) refreshableView).setAdapter(adapter);
    }

    public ListAdapter getAdapter() {
        return ((AbsListView) refreshableView).getAdapter();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
        ((AdapterView<?>) refreshableView).setOnItemClickListener(l);
    }

    public void setEmptyView(View emptyView) {
        ((AdapterView<?>) refreshableView).setEmptyView(emptyView);
    }
}
