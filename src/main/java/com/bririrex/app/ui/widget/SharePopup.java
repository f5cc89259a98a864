/*
 * Shows a full-width share sheet at the bottom of the window, holding a grid of icon-and-label
 * cells and a cancel button. show stores the resource arrays and listener before building the
 * content, because the grid's adapter reads the arrays. The grid reports taps straight to the
 * caller's listener with the tapped position. The host activity can be dimmed while the sheet is
 * open, and the dismiss listener restores full opacity and clears the window field however the
 * sheet closes.
 */
package com.bririrex.app.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fennera.gazer.R;

public class SharePopup {

    /**
     * Assigned in showPopup and cleared by the dismiss listener, so it is null whenever no sheet
     * has been shown or the last one has closed.
     */
    private PopupWindow popupWindow;
    private int[] labelResIds;
    private int[] iconResIds;
    private AdapterView.OnItemClickListener itemClickListener;
    private View.OnClickListener itemClickHandler = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            itemClickListener.onItemClick(null, v, (Integer) v.getTag(), v.getId());
        }
    };

    /**
     * The isShowing check skips a window that is already closed.
     */
    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) popupWindow.dismiss();
    }

    /**
     * Passing true for dimBackground requires mContext to be an Activity, because setWindowAlpha
     * casts it.
     */
    public void show(Context mContext, View parent, int[] labelResIds, int[] iconResIds, AdapterView.OnItemClickListener itemClickListener, boolean dimBackground) {
        this.labelResIds = labelResIds;
        this.iconResIds = iconResIds;
        this.itemClickListener = itemClickListener;
        View contentView = createContentView(mContext);
        showPopup(mContext, parent, contentView, dimBackground);
    }


    private void showPopup(final Context mContext, View parent, View contentView, final boolean dimBackground) {
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        if (dimBackground) {
            setWindowAlpha(mContext, 0.5f);
        }
        popupWindow.setBackgroundDrawable(dw);
        popupWindow.setFocusable(true);
        popupWindow.setAnimationStyle(R.style.CustomePopWindow_anim_style);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            // 在dismiss中恢复透明度
            @Override
            public void onDismiss() {
                if (dimBackground) {
                    setWindowAlpha(mContext, 1f);
                }

                popupWindow = null;
            }
        });
        popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);// 设置popupWindow显示的位置
    }

    private View createContentView(Context mContext) {
        View root = View.inflate(mContext, R.layout.gridview_share_layout, null);
        GridView gridView = (GridView) root.findViewById(R.id.share_gridView);
        Button btnCancel = (Button) root.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The field is set by the time this runs, because showPopup assigns it right after
                // this view is built.
                popupWindow.dismiss();
            }
        });
        ShareAdapter adapter = new ShareAdapter(mContext);
        gridView.setAdapter(adapter);
        // Grid taps reach the caller's listener with the real GridView and the tapped position,
        // and the id is that position as returned by getItemId.
        gridView.setOnItemClickListener(itemClickListener);
        return root;
    }

    /**
     * Casts to Activity, so any other Context type throws ClassCastException.
     */
    public void setWindowAlpha(Context mContext, float alpha) {
        Activity bindingActivity = (Activity) mContext;
        WindowManager.LayoutParams lp = bindingActivity.getWindow().getAttributes();
        lp.alpha = alpha;
        bindingActivity.getWindow().setAttributes(lp);
    }

    /**
     * Reads the outer arrays on every call. iconResIds sets the item count, so labelResIds must be
     * at least as long.
     */
    class ShareAdapter extends BaseAdapter {

        private Context context;

        public ShareAdapter(Context context) {
            this.context = context;

        }

        @Override
        public int getCount() {
            return iconResIds.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new cell inflates the layout and caches its icon and label views in the tag. A
            // recycled cell reuses the cached views and only rebinds the resources for the new
            // position.
            ShareItemHolder item;
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.gridview_share_item, null);
                item = new ShareItemHolder();
                item.icon = (ImageView) convertView.findViewById(R.id.share_iv);
                item.label = (TextView) convertView.findViewById(R.id.share_tv);
                convertView.setTag(item);
            } else {
                item = (ShareItemHolder) convertView.getTag();
            }

            item.icon.setImageResource(iconResIds[position]);
            item.label.setText(labelResIds[position]);

            return convertView;
        }

    }

    static class ShareItemHolder {
        public ImageView icon;
        public TextView label;
    }

}
