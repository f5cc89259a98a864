/*
 * Base adapter whose items serve both display and size estimation: getView is final and delegates
 * with measuring false, while measureFittedHeight builds items with measuring true.
 * notifyDataSetChanged tells the observer, set by HeaderListView.setHeaderAdapter, before the
 * normal refresh.
 */
package com.bririrex.app.ui.widget.listview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class HeaderAdapter extends BaseAdapter {

    DataSetChangeListener observer;

    @Override
    public void notifyDataSetChanged() {
        if (observer != null) {
            observer.onDataSetChanged(this);
        }
        super.notifyDataSetChanged();
    }

    /**
     * Adds each item's unconstrained height to headerHeight and returns availableHeight as soon as
     * the sum exceeds it; e.g. available 500, start 40, items of 200 give 240, 440, then 640, so
     * 500 is returned. An empty adapter returns the starting height.
     */
    public int measureFittedHeight(int availableHeight, int headerHeight) {
        for (int i = 0; i < getCount(); i++) {
            View view = getItemView(i, null, true);
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            headerHeight += view.getMeasuredHeight();
            if (headerHeight > availableHeight) {
                return availableHeight;
            }
        }
        return headerHeight;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        return getItemView(position, convertView, false);
    }

    /**
     * 与getView类似，measuring为true时返回的View只用于计算尺寸，getView中measuring为false。
     */
    public abstract View getItemView(int position, View convertView, boolean measuring);
}
