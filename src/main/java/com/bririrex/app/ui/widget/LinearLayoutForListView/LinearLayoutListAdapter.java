/*
 * Base adapter for LinearLayoutForListView that holds a list and a context; subclasses only build
 * each row's view, while the count and item lookup come from the list.
 */
package com.bririrex.app.ui.widget.LinearLayoutForListView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import java.util.List;

public abstract class LinearLayoutListAdapter<T> {
    private List<T> items;
    private Context context;

    public LinearLayoutListAdapter(Context context, List<T> list) {
        this.context = context;
        items = list;
    }

    public LayoutInflater getInflater() {
        return context != null ? LayoutInflater.from(context) : null;
    }

    public int getCount() {
        // A null list reports zero rows, so no views get built.
        return items != null ? items.size() : 0;
    }

    public abstract View getView(int position);

    public Object getItem(int position) {
        return items != null ? items.get(position) : null;
    }
}
