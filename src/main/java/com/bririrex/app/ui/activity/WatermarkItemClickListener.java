/*
 * Forwards item clicks from a LinearLayoutForListView to the activity's watermark selection,
 * passing the clicked view and position through selectWatermarkItem.
 */
package com.bririrex.app.ui.activity;

import android.view.View;

import com.bririrex.app.ui.widget.LinearLayoutForListView.LinearLayoutForListView;

class WatermarkItemClickListener implements LinearLayoutForListView.OnItemClickListener {

    final ShareVideoFilterActivity activity;

    WatermarkItemClickListener(ShareVideoFilterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(View view, Object object, int position) {
        ShareVideoFilterActivity.selectWatermarkItem(activity, view, position);
    }
}
