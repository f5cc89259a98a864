/*
 * Backs a list of single-choice rows, where each row shows a label, an optional icon and a check
 * image that is full only at the checked index. The constructors that take no icons measure the
 * labels with the row's own text view and pad them with trailing spaces so they all reach about
 * the same width. The icon constructor keeps its labels unpadded. getView reuses rows through a
 * ViewHolder tag, and setCheckedIndex moves the check and redraws the list.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennera.gazer.R;

public class CheckListAdapter extends BaseAdapter {
    /**
     * Position drawn with the full check image; a value that matches no position leaves every row
     * unchecked.
     */
    private int checkedIndex;
    private String[] items;
    private Drawable[] icons;
    private Context context;
    private int itemLayoutId;

    public CheckListAdapter(Context context, String[] items, Drawable[] icons, int itemLayoutId, int checkedIndex) {
        super();
        this.context = context;
        this.itemLayoutId = itemLayoutId;
        this.items = items;
        this.checkedIndex = checkedIndex;
        this.icons = icons;
    }

    public CheckListAdapter(Context context, String[] items, int itemLayoutId, int checkedIndex) {
        super();
        this.context = context;
        this.itemLayoutId = itemLayoutId;
        this.items = items;
        this.checkedIndex = checkedIndex;
        // A throwaway inflation of the row layout supplies a text view with the row's text style,
        // so measured widths match what the list shows. The passed array is padded in place, so
        // the caller's array changes too.
        measureAndPad(items, (TextView)View.inflate(context, itemLayoutId, null).findViewById(R.id.dev_line_text));
    }

    public CheckListAdapter(Context context, int itemsId, int itemLayoutId, int checkedIndex) {
        this.context = context;
        this.itemLayoutId = itemLayoutId;
        this.items = this.context.getResources().getStringArray(itemsId);
        this.checkedIndex = checkedIndex;
        measureAndPad(items, (TextView)View.inflate(context, itemLayoutId, null).findViewById(R.id.dev_line_text));
    }

    /**
     * Pads each label with spaces toward the widest label's width: one space always, plus
     * (maxWidth - labelWidth) / spaceWidth more, rounded down. Example: with a 5 px space, a 100
     * px widest label and an 82 px label, 18 / 5 = 3, so 4 spaces are added; the widest label gets
     * 1. A null array or text view leaves the labels unchanged.
     */
    private void measureAndPad(String[] items, TextView measuredTextView) {
        if(items == null || measuredTextView == null) {
            return;
        }
        measuredTextView.setText(" ");
        // UNSPECIFIED specs let the view take its natural width instead of a width limited by a
        // parent.
        measuredTextView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int blankViewWidth = measuredTextView.getMeasuredWidth();
        int maxWidth = 0;
        for(int i=0; i<items.length; i++) {
            measuredTextView.setText(items[i]);
            measuredTextView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            if(maxWidth <= measuredTextView.getMeasuredWidth()) {
                maxWidth = measuredTextView.getMeasuredWidth();
            }
        }
        // The second pass starts only after maxWidth is final, since every label's padding depends
        // on it.
        for(int i=0; i<items.length; i++) {
            measuredTextView.setText(items[i]);
            measuredTextView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int needBlankCount = ((maxWidth - measuredTextView.getMeasuredWidth())/blankViewWidth);
            StringBuffer sb = new StringBuffer();
            sb.append(" ");
            for(int j=0; j<needBlankCount; j++) {
                sb.append(" ");
            }
            items[i] = items[i] + sb.toString();
        }
    }

    public void setCheckedIndex(int checkedIndex) {
        this.checkedIndex = checkedIndex;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder{
        ImageView checkBox;
        ImageView icon;
        TextView label;
        boolean checked = false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if(convertView == null) {
            // Views are found by id in itemLayoutId; a layout without the icon id gives a null
            // icon, which the icon branch below tolerates.
            convertView = View.inflate(context, itemLayoutId, null);
            holder = new ViewHolder();
            holder.checkBox = (ImageView)convertView.findViewById(R.id.dev_choice_cb);
            holder.label = (TextView) convertView.findViewById(R.id.dev_line_text);
            holder.icon = (ImageView) convertView.findViewById(R.id.dev_image_icon);
            holder.checked = position==checkedIndex;
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder)convertView.getTag();
        }
        holder.label.setText(items[position]);

        // Icons are optional per row: a null array, a shorter array or a null entry hides the
        // icon, e.g. two icons with five labels show icons on rows 0 and 1 only.
        if(icons == null || icons.length <= position || icons[position] == null) {
            if(holder.icon != null) {
                holder.icon.setVisibility(View.GONE);
            }
        }else {
            if(holder.icon != null) {
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setImageDrawable(icons[position]);
            }
        }
        // The check image is set on every bind, not only on inflation, because a recycled row may
        // have shown another position.
        if(position == checkedIndex) {
            holder.checkBox.setImageDrawable(context.getResources().getDrawable(R.drawable.comm_img_checkbox_full));
            holder.checked = true;
        }else {
            holder.checkBox.setImageDrawable(context.getResources().getDrawable(R.drawable.comm_img_checkbox_empty_gray));
            holder.checked = false;
        }

        return convertView;
    }

}
