/*
 * Turns map clusters into marker views and reacts when a cluster is chosen. createView inflates or
 * reuses a marker popup and keeps its child views in a MarkerHolder stored as the view's tag. It
 * shows the count badge only for clusters of two or more, and gives a MarkerImageTask the holder
 * so the thumbnail loads in the background. updateView opens the image pager at once for a
 * single-item cluster, and otherwise fills and shows the owning view's horizontal photo strip.
 */
package com.bririrex.app.ui.handlerview;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.bz.cache.model.ImageFile;
import com.bririrex.app.sdk.bz.cluster.Cluster;
import com.bririrex.app.sdk.bz.cluster.VLatLng;
import com.bririrex.app.sdk.map.MarkerMergeManager;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.TaskExecutor;

import java.util.List;

class AlbumClusterAdapter extends MarkerMergeManager.MarkerViewAdapter {
    final AlbumMapModeView albumView;

    AlbumClusterAdapter(AlbumMapModeView mapView) {
        albumView = mapView;
    }

    @Override
    public void updateView(View contentView, Cluster c, VLatLng marker) {
        try {
            // Going through List<?> lets the item list be cast to List<ImageFile>. Elements are
            // not checked here, so an item of another type only fails with a ClassCastException
            // when it is used, and the catch below logs it.
            List<ImageFile> files = (List<ImageFile>) (List<?>) c.getItemData();
            if (c.count == 1) {
                albumView.openImagePager(files, 0);
            } else {
                albumView.adapter.notifyDataSetInvalidated();
                albumView.listLayout.setVisibility(View.VISIBLE);
                // The strip's list is replaced, not merged, so a cluster of 5 shows exactly its 5
                // images.
                albumView.adapter.items = files;
                albumView.adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            Logger.error("AlbumMapModeView", e);
        }
    }

    /**
     * Holds the cached child views of one marker popup. The marker field is rewritten on every
     * createView, so the thumbnail task reads the point currently bound to this view.
     */
    class MarkerHolder {
        ImageView image;
        TextView  countText;
        View      countLayout;
        View      view;
        VLatLng   marker;
    }

    @Override
    public View createView(View contentView, final Cluster c, final VLatLng marker) {
        MarkerHolder holder;
        if (contentView == null) {
            contentView = View.inflate(albumView.context,
                    R.layout.album_mapmode_marker_pup, null);
            holder = new MarkerHolder();
            holder.view = contentView;
            holder.image = (ImageView) contentView.findViewById(R.id.content_img);
            holder.countText = (TextView) contentView.findViewById(R.id.num_text);
            holder.countLayout = contentView.findViewById(R.id.num_text_layout);
            contentView.setTag(holder);
        } else {
            holder = (MarkerHolder) contentView.getTag();
        }
        // Set before the task starts, because MarkerImageTask reads holder.marker.tag to pick the
        // file to decode.
        holder.marker = marker;
        holder.countText.setText(c.count + "");
        if (c.count > 1) {
            holder.countText.setText(c.count + "");
            holder.countLayout.setVisibility(View.VISIBLE);
        } else {
            holder.countLayout.setVisibility(View.GONE);
        }
        TaskExecutor.execute(new MarkerImageTask(this, holder));
        return contentView;
    }
}
