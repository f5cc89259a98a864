/*
 * List adapter that also reports sections: how many there are, how many items each holds, and a
 * sticky view per section index.
 */
package com.bririrex.app.ui.widget.gridview.StickyGrid;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface SectionedListAdapter extends ListAdapter {
    public int getSectionCount();
    public int getSectionItemCount(int position);
    public View getStickyView(int position, View view, ViewGroup parent);
}
