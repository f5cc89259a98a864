/*
 * Shows every row of a LinearLayoutListAdapter as a direct child of this LinearLayout, without
 * recycling, and reports row clicks through an OnItemClickListener. setAdapter stores the adapter
 * and at once builds one view per position. Each view gets a click handler that reads the listener
 * field only when clicked, so the listener may be set before or after the adapter.
 */
package com.bririrex.app.ui.widget.LinearLayoutForListView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class LinearLayoutForListView extends LinearLayout {

    private LinearLayoutListAdapter adapter;
    private OnItemClickListener onItemClickListener;

    public LinearLayoutForListView(Context context) {
        super(context);
    }

    public LinearLayoutForListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(LinearLayoutListAdapter adapter) {

        this.adapter = adapter;
        addItemViews();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    private void addItemViews() {
        if (adapter == null) {
            return;
        }

        for (int i = 0; i < adapter.getCount(); i++) {
            View view = adapter.getView(i);
            Object item = adapter.getItem(i);
            // Copied into a per-iteration local so the anonymous handler keeps this row's index
            // rather than the changing loop variable.
            int position = i;
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(v, item, position);
                    }
                }
            });
            addView(view);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, Object object, int position);
    }

}
