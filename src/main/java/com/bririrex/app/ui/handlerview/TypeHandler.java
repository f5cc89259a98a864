/*
 * Shows a bottom dialog with a grid of six fixed event types and reports the chosen type through a
 * Converter callback. The type list is kept in a static field and rebuilt by getTypeList whenever
 * it is null or empty. The dialog's adapter and the static lookups getTypeById and getTypeByIndex
 * all share that list. The adapter marks the selected cell by enabling its icon and disabling the
 * others. Clicking a different cell moves the selection, notifies the callback and closes the
 * dialog.
 */
package com.bririrex.app.ui.handlerview;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.callback.Converter;
import com.bririrex.app.ui.helper.DisplayUtils;
import com.bririrex.app.ui.widget.dialog.BottomDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 
 * Description: 活动类型选择对话框
 * 
 */
public class TypeHandler extends AbsHandlerView {

    /**
     * Pairs a numeric type id with a string resource id and a drawable resource id for display.
     */
    public static class EventType {
        public int typeId;
        public int typeStringId;
        public int typeImageId;

        EventType(int id, int typeStringId, int typeImageId) {
            this.typeId = id;
            this.typeStringId = typeStringId;
            this.typeImageId = typeImageId;
        }

        @Override
        public String toString() {
            return "VType [typeStringId=" + typeStringId + ", typeImageId=" + typeImageId + "]";
        }
    }

    public class TypeAdapter extends BaseAdapter implements OnClickListener {
        int selectedPosition;
        List<EventType> types;
        /**
         * Every holder ever created is kept here, so onClick can find the cell that shows the old
         * selection and disable its icon.
         */
        HashSet<ViewHolder> holders = new HashSet<ViewHolder>();

        class ViewHolder {
            View root;
            TextView label;
            ImageView icon;
            /**
             * This is reassigned on every getView call, because recycled holders move between
             * positions.
             */
            int position;

        }

        public TypeAdapter(List types, int selectedPosition) {
            this.types = types;
            this.selectedPosition = selectedPosition;
        }

        @Override
        public void onClick(View v) {
            ViewHolder holder = (ViewHolder) v.getTag();
            int position = holder.position;

            // Clicking the cell that is already selected does nothing, so the dialog stays open.
            if (selectedPosition != position) {
                holder.icon.setEnabled(true);

                // This disables the icon of any holder that currently shows the old position and
                // leaves holders for other positions alone.
                for (ViewHolder h : holders) {
                    if (selectedPosition == h.position) {
                        h.icon.setEnabled(false);
                    }
                }

                selectedPosition = position;
                // The callback receives the new type before the dialog is dismissed.
                notifySelected(getSelectType());
                dismissDialog();
            }
        }

        @Override
        public int getCount() {
            return types == null ? 0 : types.size();
        }

        public EventType getType(int position) {
            // Returns null for a null list or for a position outside 0 to size minus 1.
            return types != null && position >= 0 && types.size() > position ? types.get(position)
                    : null;
        }

        @Override
        public Object getItem(int position) {
            return getType(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A holder is created only when no recycled view is passed in, so the click listener
            // is attached and the holder is recorded once per holder.
            if (convertView == null) {
                holder = new ViewHolder();
                holder.root = View.inflate(context, R.layout.item_type_layout, null);
                holder.label = (TextView) holder.root.findViewById(R.id.txt_type_item);
                holder.icon = (ImageView) holder.root.findViewById(R.id.img_type_item);
                convertView = holder.root;
                convertView.setTag(holder);
                holder.root.setOnClickListener(this);
                holders.add(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.position = position;
            // The enabled state of the icon is what marks the selected cell.
            if (position == selectedPosition) {
                holder.icon.setEnabled(true);
            } else {
                holder.icon.setEnabled(false);
            }
            holder.label.setText(getType(position).typeStringId);
            holder.icon.setImageResource(getType(position).typeImageId);
            return convertView;
        }

    }

    /**
     * Filled by getTypeList; index i in each of the three arrays describes the same type.
     */
    private static int[] typeIds;

    private static int[] typeNameIds;

    private static int[] typeIconIds;

    private BottomDialog dialog;

    private View contentView;

    private GridView gridView;

    private TypeAdapter adapter;

    int columns = 3;

    /**
     * This list is static and shared by all instances, and each constructor call replaces it with
     * a fresh list.
     */
    private static ArrayList<EventType> typeList;

    private Converter selectCallback;

    public TypeHandler(Activity a) {
        super(a);
        typeList = getTypeList();
        contentView = View.inflate(a, R.layout.onroad_exercise_type, null);

        gridView = (GridView) contentView.findViewById(R.id.type_gridview);
        DisplayMetrics dm = DisplayUtils.getDisplayMetrics(a);
        int w = Math.min(dm.widthPixels, dm.heightPixels);

        int gridWidth = w + 0;

        // The cast requires the grid's parent in onroad_exercise_type to be a LinearLayout.
        LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) gridView.getLayoutParams();
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER_HORIZONTAL;
        gridView.setLayoutParams(params);

        dialog = new BottomDialog(a, contentView);
        dialog.setDimBackground(true);
        dialog.setAlphaEnabled(true);
        dialog.setFocusable(true);

        // The first entry, id 1, is selected until the user picks another.
        adapter = new TypeAdapter(typeList, 0);

        gridView.setAdapter(adapter);

    }

    /**
     * Returns null when no type has the given id; the ids are 1 to 5 and 0, so an id of 9 gives
     * null.
     */
    public static EventType getTypeById(int id) {
        if (null == typeList || typeList.isEmpty()) {
            typeList = getTypeList();
        }
        EventType eventType = null;
        for (EventType ev:typeList) {
            if (id == ev.typeId) {
                eventType = ev;
                break;
            }
        }
        return eventType;
    }
    /**
     * Out-of-range indexes are clamped: 7 gives the last type (id 0), and -1 gives the first (id
     * 1).
     */
    public static EventType getTypeByIndex(int index) {
        if (null == typeList || typeList.isEmpty()) {
            typeList = getTypeList();
        }
        EventType eventType = null;
        if (!typeList.isEmpty()) {
            if (index >= typeList.size()) {
                eventType = typeList.get(typeList.size()-1);
            } else if (index >= 0) {
                eventType = typeList.get(index);
            } else {
                eventType = typeList.get(0);
            }
        }
        return eventType;
    }

    public void showDialog() {
        dialog.requestShow();
    }

    public boolean isDialogShowing() {
        return dialog.isShowing();
    }

    public void dismissDialog() {
        dialog.dismiss();
    }

    /**
     * The callback is called at once with the current selection, so it can show the initial type
     * before any click.
     */
    public void setOnSelectTextChangeCallBack(Converter callback) {
        selectCallback = callback;
        if (callback != null) {
            callback.convert(getSelectType());
        }
    }

    public EventType getSelectType() {
        return adapter.getType(adapter.selectedPosition);
    }

    public void notifySelected(EventType type) {
        if (selectCallback != null) {
            selectCallback.convert(type);
        }
    }

    private static ArrayList<EventType> getTypeList() {
        ArrayList<EventType> typeList = new ArrayList<EventType>();
        // Type id 0 comes last, after ids 1 to 5, so index order and id order differ by one.
        typeIds = new int[] { 1, 2, 3, 4, 5, 0 };

        typeNameIds = new int[] { R.string.event_zijiayou, R.string.event_juhui,
                                 R.string.event_pingche, R.string.event_yueye,
                                 R.string.event_jiaoyou, R.string.event_other };

        typeIconIds = new int[] { R.drawable.event_zijiayou_selector, R.drawable.event_juhui_selector,
                                 R.drawable.event_pingche_selector, R.drawable.event_yueye_selector,
                                 R.drawable.event_jiaoyou_selector, R.drawable.event_other_selector };

        // The loop length follows typeIconIds, and each of the three arrays has six entries.
        for (int i = 0; i < typeIconIds.length; i++) {
            typeList.add(new EventType(typeIds[i], typeNameIds[i], typeIconIds[i]));
        }
        return typeList;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {

    }
}
