package com.bririrex.app.ui.widget.coverflow;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.bririrex.app.sdk.live.msg.event.ThumbCacheManager.ThumbInfo;

/** Thumbnails of a CoverFlow: one image per ThumbInfo, read from its file, at the set size. */
public class CoverFlowAdapter extends BaseAdapter {
    private final Context context;
    private ThumbInfo[] items = new ThumbInfo[0];
    private int width = ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;

    public CoverFlowAdapter(Context context) {
        this.context = context;
    }

    public void setItems(ThumbInfo[] items) {
        this.items = items == null ? new ThumbInfo[0] : items;
        notifyDataSetChanged();
    }

    public void setData(ThumbInfo[] items) {
        setItems(items);
    }

    public void setImageSize(int width, int height) {
        this.width = width;
        this.height = height;
        notifyDataSetChanged();
    }

    public void setThumbSize(int width, int height) {
        setImageSize(width, height);
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    /** Index of the thumbnail whose time is nearest to the given time, or -1 when there is none. */
    public int findPosition(long time) {
        int best = -1;
        long bestDiff = Long.MAX_VALUE;
        for (int i = 0; i < items.length; i++) {
            long diff = Math.abs(items[i].time - time);
            if (diff < bestDiff) {
                best = i;
                bestDiff = diff;
            }
        }
        return best;
    }

    public int getPositionByTime(long time) {
        return findPosition(time);
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return position >= 0 && position < items.length ? items[position] : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView iv = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        iv.setLayoutParams(new Gallery.LayoutParams(width, height));
        iv.setScaleType(scaleType);
        iv.setImageBitmap(BitmapFactory.decodeFile(items[position].fullPath));
        return iv;
    }
}
