/*
 * Callback fired by HeaderAdapter.notifyDataSetChanged before its normal notification.
 */
package com.bririrex.app.ui.widget.listview;

public interface DataSetChangeListener {

    void onDataSetChanged(HeaderAdapter instance);
}
