/*
 * List adapter that also gives each item a header id and a header view. StickyGridAdapter groups
 * items into sections by that id.
 */
package com.bririrex.app.ui.widget.gridview.StickyGrid;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface HeaderedListAdapter extends ListAdapter {
    public View getHeaderView(int position, View convertView, ViewGroup parent);
    public long getHeaderId(int position);
}
