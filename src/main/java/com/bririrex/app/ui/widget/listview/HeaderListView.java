/*
 * Inner list that is sized to the host's area and reports whether a vertical drag should go to the
 * outer list. layoutHeader sets its width to the host width and its height to the measured extra
 * views plus adapter rows, capped at the host height. It records in headerFull whether the cap was
 * reached and reruns on each adapter change through onDataSetChanged. ContentListView writes
 * dragDelta and firstVisibleItem from its touch and scroll callbacks, isDraggingHeader reads them,
 * and while it returns true this list swallows touches.
 */
package com.bririrex.app.ui.widget.listview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fennera.gazer.R;

import java.util.ArrayList;

public class HeaderListView extends ListView implements DataSetChangeListener {

    HeaderAdapter headerAdapter;
    float dragDelta;
    View footerView;
    View headerView;
    int availableWidth;
    int availableHeight;
    boolean headerFull;
    /**
     * Caller-added headers and footers, measured by layoutHeader; the 1px placeholder views
     * created in initViews are not in it.
     */
    ArrayList<View> extraViews = new ArrayList<View>();
    int firstVisibleItem;

    @Override
    public void setAdapter(ListAdapter adapter) {
        return;
    }

    public void setHeaderAdapter(HeaderAdapter adapter) {
        this.headerAdapter = adapter;
        // Lets notifyDataSetChanged call back into onDataSetChanged so this list resizes.
        adapter.observer = this;
        super.setAdapter(adapter);
    }

    @Override
    public void addFooterView(View v) {
        extraViews.add(v);
        /*
         * Remove the footer that was added on init to make sure it is added at the bottom of the
         * list.
         */
        this.removeFooterView(footerView);
        super.addFooterView(v);
        super.addFooterView(footerView);
    }

    @Override
    public void addHeaderView(View v) {
        extraViews.add(v);
        super.addHeaderView(v);
    }

    private void initViews(Context context) {
        footerView = new ImageView(context);
        footerView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, 1));
        super.addFooterView(footerView);
        headerView = new ImageView(context);
        headerView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, 1));
        super.addHeaderView(headerView);
        this.setHeaderDividersEnabled(false);
        this.setCacheColorHint(0);
        this.setSelector(R.drawable.comm_empty_inexist);
    }

    public HeaderListView(Context context) {
        super(context);
        initViews(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the drag belongs to the outer list, the event is reported as consumed and this
        // list does not scroll.
        if (isDraggingHeader()) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * True when both helpers hold and there is any movement, when only isListAtEnd holds and the
     * step is upward (negative), or when it is downward with firstVisibleItem above 1. It is also
     * true when only isHeaderFull holds and the step is downward. A zero step, as right after
     * ACTION_DOWN, is never handled; with headerFull false both helpers are true, so any nonzero
     * step returns true.
     */
    public boolean isDraggingHeader() {
        boolean handled = false;
        // 子列表滑动到头尾处理
        if (dragDelta != 0) {
            if (this.isListAtEnd() && this.isHeaderFull()) {
                handled = true;
            } else if (this.isListAtEnd()) {
                if (dragDelta < 0) {
                    handled = true;
                } else if (this.firstVisibleItem > 1 && dragDelta > 0) {
                    handled = true;
                }
            } else if (this.isHeaderFull() && dragDelta > 0) {
                handled = true;
            }
        }
        return handled;
    }

    boolean isListAtEnd() {
        // The last-row test counts the header and footer placeholders; e.g. 12 entries with
        // position 11 visible counts as at the end.
        return !headerFull || getLastVisiblePosition() + 1 == getCount();
    }

    boolean isHeaderFull() {
        return !headerFull;
    }

    @Override
    public void onDataSetChanged(HeaderAdapter headerAdapter) {
        layoutHeader(this.availableWidth, this.availableHeight);
    }

    /**
     * Stores w and h so onDataSetChanged can rerun with the same area; before the host's first
     * layout such a rerun uses 0 x 0.
     */
    void layoutHeader(int w, int h) {
        availableWidth = w;
        availableHeight = h;
        // The cast holds because this list is a child of the LinearLayout HeaderContainer.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
        lp.width = availableWidth;
        // Sum of the heights of the extra header and footer views.
        int headerListSize = 0;
        for (View extra : extraViews) {
            extra.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            headerListSize += extra.getMeasuredHeight();
        }
        // When the extra views alone fill the area the adapter is skipped; otherwise rows are
        // added on top, e.g. host 800, extras 100, rows 300 give 400 and headerFull false.
        if (headerListSize >= availableHeight) {
            lp.height = availableHeight;
        } else {
            lp.height = (headerAdapter == null) ? 0 : headerAdapter.measureFittedHeight(availableHeight, headerListSize);
        }
        headerFull = lp.height >= availableHeight;
        setLayoutParams(lp);
    }
}
