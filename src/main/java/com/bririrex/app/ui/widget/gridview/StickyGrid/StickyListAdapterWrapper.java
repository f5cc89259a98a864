/*
 * Adapts a plain ListAdapter to SectionedListAdapter with no sections and no sticky views. Item
 * calls go to the wrapped adapter, and its change notifications are relayed to this adapter's
 * observers through the observer field.
 */
package com.bririrex.app.ui.widget.gridview.StickyGrid;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

public class StickyListAdapterWrapper extends BaseAdapter implements SectionedListAdapter {
	private ListAdapter adapter;
	/**
	 * Relays the wrapped adapter's events as this adapter's own, so views observing the wrapper
	 * refresh too.
	 */
	private DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	public StickyListAdapterWrapper(ListAdapter adapter) {
		this.adapter = adapter;

		// A null adapter is accepted: getCount then returns 0 and getItem null. The other item
		// methods have no null check and need a non-null adapter.
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
	}

	public int getCount() {
		return adapter == null ? 0 : adapter.getCount();
	}

	/**
	 * Always zero, so callers see no sections. The section-item and sticky-view methods return 0
	 * and null for any index.
	 */
	public int getSectionCount() {
		return 0;
	}

	public int getSectionItemCount(int position) {
		return 0;
	}

	public View getStickyView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	public Object getItem(int position) {
		if (adapter == null) {
			return null;
		}
		return adapter.getItem(position);
	}

	public long getItemId(int position) {
		return adapter.getItemId(position);
	}

	public int getItemViewType(int position) {
		return adapter.getItemViewType(position);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return adapter.getView(position, convertView, parent);
	}

	public int getViewTypeCount() {
		return adapter.getViewTypeCount();
	}

	public boolean hasStableIds() {
		return adapter.hasStableIds();
	}
}
