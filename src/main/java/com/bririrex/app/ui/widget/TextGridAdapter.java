/*
 * Feeds a grid of text cells, optionally with icons, where one selected index gets a highlighted
 * text color, a highlighted background and, when given, a separate selected icon. getView recycles
 * cells through a ViewHolder tag and rebinds label, colors and icon on every call.
 * setSelectedIndex moves the highlight and redraws.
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

/**
 * 通用的文本列表适配器,用于带文本的GridView
 */
public class TextGridAdapter extends BaseAdapter {

	private Context context;
	private String[] labels;
	private Drawable[] icons;
	private Drawable[] selectedIcons;
	private int selectedIndex;

	public TextGridAdapter(Context context, String[] labels, Drawable[] icons, Drawable[] selectedIcons, int selectedIndex) {
		this.context = context;
		this.labels = labels;
		this.icons = icons;
		this.selectedIcons = selectedIcons;
		this.selectedIndex = selectedIndex;
	}

	public void setSelectedIndex(int new_selected) {
		this.selectedIndex = new_selected;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return labels.length;
	}

	@Override
	public Object getItem(int position) {
		return labels[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		if (convertView == null) {
			// The no-image layout is chosen only when both icon arrays are null; since the arrays
			// are fixed at construction, recycled cells always come from the same layout.
			convertView = View.inflate(context, (selectedIcons == null && icons == null) ? R.layout.comm_gridview_item_no_img
					: R.layout.comm_gridview_item, null);
			holder = new ViewHolder();
			holder.label = (TextView) convertView.findViewById(R.id.item_tv);
			holder.icon = (ImageView) convertView.findViewById(R.id.item_im);
			holder.itemView = convertView;
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.label.setText(labels[position]);
		if (position == selectedIndex) {
			holder.selected = true;
			holder.label.setTextColor(context.getResources().getColor(R.color.white_e6ecf2));
			holder.itemView.setBackgroundResource(R.drawable.comm_grid_view_item_selected_bg);
			// A layout without the image id yields a null icon, so only the label and background
			// are set.
			if (holder.icon == null) {
				return convertView;
			}
			holder.icon.setVisibility(View.VISIBLE);
			// The selected icon is preferred; a missing array, a short array or a null entry falls
			// back to the normal icon at the same position.
			if (selectedIcons != null) {
				if (selectedIcons.length > position) {
					if (selectedIcons[position] != null) {
						holder.icon.setImageDrawable(selectedIcons[position]);
						return convertView;
					}
				}
			}
			if (icons != null) {
				if (icons.length > position) {
					if (icons[position] != null) {
						holder.icon.setImageDrawable(icons[position]);
						return convertView;
					}
				}
			}
			
		} else {
			holder.selected = false;
			holder.label.setTextColor(context.getResources().getColor(R.color.gray_8d959d));
			holder.itemView.setBackgroundResource(R.drawable.comm_grid_view_item_un_selected_bg);
			if (holder.icon == null) {
				return convertView;
			}
			holder.icon.setVisibility(View.VISIBLE);
			if (icons != null) {
				if (icons.length > position) {
					if (icons[position] != null) {
						holder.icon.setImageDrawable(icons[position]);
						return convertView;
					}
				}
			}
		}
		// Reached only when no drawable was set above; the icon is hidden just when there are no
		// icon arrays at all.
		if (selectedIcons == null && icons == null) {
			holder.icon.setVisibility(View.GONE);
		}
		return convertView;
	}

	static class ViewHolder {
		TextView label;
		ImageView icon;
		View itemView;
		boolean selected = false;
	}

}
