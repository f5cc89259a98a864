/*
 * Shows a ListView sideways by rotating the list -90 degrees inside this LinearLayout and each
 * item view +90 degrees, so items scroll horizontally yet draw upright. onLayout keeps the list's
 * width and height swapped against the container's. The inner list accepts only the nested
 * Adapter, whose final getView applies the item rotation.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 封装ListView，实现把ListView变成水平布局,主要是将子项旋转90度
 */
public class VHorizontalListView extends LinearLayout {

    public ListView listView;
    private LayoutParams listParams;

    public VHorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        removeAllViews();

        listView = new InnerListView(context);
        addView(listView);
        listView.setRotation(-90);
        listView.setVisibility(VISIBLE);
        setGravity(Gravity.CENTER);

        // The cast holds because addView gave the list LinearLayout params; these are kept and
        // edited in onLayout.
        listParams = (LayoutParams) listView.getLayoutParams();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The sizes are swapped so the rotated list covers the container. A 1080x200 container
        // gives the list 200 wide by 1080 tall, which turns to 1080x200 about the centre that
        // Gravity.CENTER keeps. The check skips setLayoutParams, which asks for another layout,
        // once the sizes already match.
        if (getHeight() != listParams.width || getWidth() != listParams.height) {
            listParams.width = getHeight();
            listParams.height = getWidth();
            listView.setLayoutParams(listParams);
        }
    }

    public void setAdapter(Adapter adapter) {
        listView.setAdapter(adapter);
    }

    public static abstract class Adapter extends BaseAdapter {

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View itemView = getItemView(position, convertView);
            itemView.setRotation(90);
            return itemView;
        }

        public abstract View getItemView(int position, View convertView);

    }

    static class InnerListView extends ListView {

        public InnerListView(Context context) {
            super(context);
        }

        @Override
        public void setAdapter(ListAdapter adapter) {
            if(!(adapter instanceof Adapter)){
                throw new IllegalArgumentException("adapter must be instance of VHorizontalListView.Adapter");
            }
            super.setAdapter(adapter);
        }
    }

}
