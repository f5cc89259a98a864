/*
 * Wraps a HeaderedListAdapter, passing every item call straight through, and adds a section table
 * built from the header ids. The table is built in the constructor and rebuilt whenever the
 * wrapped adapter reports a change through the registered observer. The observer then forwards
 * that notification, so this adapter's own observers read fresh sections. A section's sticky view
 * is the wrapped adapter's header view for that section's first item.
 */
package com.bririrex.app.ui.widget.gridview.StickyGrid;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StickyGridAdapter extends BaseAdapter implements SectionedListAdapter {
    /**
     * Sections are ordered by the first appearance of each header id.
     */
    private Section[] sections;
    private HeaderedListAdapter adapter;

    public StickyGridAdapter(HeaderedListAdapter adapter) {
        this.adapter = adapter;

        adapter.registerDataSetObserver(new SectionChangeObserver());

        sections = buildSections(adapter);
    }

    public int getCount() {
        return adapter.getCount();
    }

    public int getSectionCount() {
        return sections.length;
    }

    public int getSectionItemCount(int position) {
        // position is a section index, not an item position; an index outside the table throws
        // ArrayIndexOutOfBoundsException.
        return sections[position].getItemCount();
    }

    public View getStickyView(int position, View convertView, ViewGroup parent) {
        // The header is requested for the section's first item position.
        return adapter.getHeaderView(sections[position].getFirstPosition(), convertView, parent);
    }

    public Object getItem(int position) {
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

    /**
     * Groups items by header id through the map, so an id seen again later, even after other ids,
     * adds to its earlier section; sections need not be contiguous. Example: ids A,A,B,A give A
     * (first 0, count 3) and B (first 2, count 1). An empty adapter gives an empty array.
     */
    protected Section[] buildSections(HeaderedListAdapter adapter) {
        Section section = null;
        Map<Long, Section> map = new HashMap<Long, Section>();
        List<Section> list = new ArrayList<Section>();

        for (int i = 0; i < adapter.getCount(); i++) {
            long id = adapter.getHeaderId(i);

            section = map.get(id);

            if (section == null) {
                // The count starts at zero and is raised on the next line, including for the item
                // that opened the section.
                section = new Section(i);
                list.add(section);
            }

            section.incrementItemCount();

            map.put(id, section);
        }
        return list.toArray(new Section[list.size()]);
    }

    /**
     * Holds one header id's first item position and its number of items.
     */
    private class Section {
        private int firstPosition;
        private int itemCount;

        public Section(int firstPosition) {
            this.firstPosition = firstPosition;
            this.itemCount = 0;
        }

        public int getItemCount() {
            return itemCount;
        }

        public int getFirstPosition() {
            return firstPosition;
        }

        public void incrementItemCount() {
            itemCount = itemCount + 1;
        }
    }

    private final class SectionChangeObserver extends DataSetObserver {
        public void onChanged() {
            // Rebuilt before notifying, so observers that query sections during the callback see
            // the new table.
            sections = buildSections(adapter);
            notifyDataSetChanged();
        }

        public void onInvalidated() {
            sections = buildSections(adapter);
            notifyDataSetInvalidated();
        }
    }
}
