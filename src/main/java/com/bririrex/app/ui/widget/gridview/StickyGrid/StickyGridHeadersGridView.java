package com.bririrex.app.ui.widget.gridview.StickyGrid;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * GridView with section headers: given a HeaderedListAdapter, each run of items with the same
 * header id starts on a new row under a full-width header (other adapters show plain rows).
 * When headers are sticky, the header of the top row's section stays pinned at the top.
 */
public class StickyGridHeadersGridView extends GridView {
    static final int ITEM = 0, HEADER = 1, FILLER = 2;
    private SectionedListAdapter sectioned;
    private boolean headersSticky = true;
    private View stickyHeader;
    /** Per grid position: {kind, index} where index is the item position or the section. */
    private final List<int[]> slots = new ArrayList<int[]>();
    private int slotColumns = 1;
    private BaseAdapter gridAdapter;

    public StickyGridHeadersGridView(Context context) {
        this(context, null);
    }

    public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.gridViewStyle);
    }

    public StickyGridHeadersGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAreHeadersSticky(boolean sticky) {
        headersSticky = sticky;
        invalidate();
    }

    /**
     * Grid positions for sections of the given sizes in a grid of that many columns: each
     * section is a header, fillers to the row's end, its items, and fillers to the row's end.
     * With no sections the items come one per position.
     */
    static List<int[]> layoutSlots(int[] sectionSizes, int itemCount, int columns) {
        List<int[]> out = new ArrayList<int[]>();
        if (sectionSizes.length == 0) {
            for (int i = 0; i < itemCount; i++) out.add(new int[]{ITEM, i});
            return out;
        }
        int item = 0;
        for (int s = 0; s < sectionSizes.length; s++) {
            out.add(new int[]{HEADER, s});
            for (int c = 1; c < columns; c++) out.add(new int[]{FILLER, s});
            for (int i = 0; i < sectionSizes[s]; i++) out.add(new int[]{ITEM, item++});
            while (out.size() % columns != 0) out.add(new int[]{FILLER, s});
        }
        return out;
    }

    private int requestedColumns = AUTO_FIT;

    @Override
    public void setNumColumns(int numColumns) {
        requestedColumns = numColumns;
        super.setNumColumns(numColumns);
    }

    private int columns() {
        return requestedColumns > 0 ? requestedColumns : Math.max(1, getNumColumns());
    }

    private void rebuild() {
        slots.clear();
        slotColumns = columns();
        if (sectioned == null) return;
        int[] sizes = new int[sectioned.getSectionCount()];
        for (int s = 0; s < sizes.length; s++) sizes[s] = sectioned.getSectionItemCount(s);
        slots.addAll(layoutSlots(sizes, sectioned.getCount(), columns()));
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (adapter == null) {
            sectioned = null;
            super.setAdapter(null);
            return;
        }
        sectioned = adapter instanceof HeaderedListAdapter ? new StickyGridAdapter((HeaderedListAdapter) adapter) : new StickyListAdapterWrapper(adapter);
        rebuild();
        final BaseAdapter grid = gridAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return slots.size();
            }

            @Override
            public Object getItem(int position) {
                int[] slot = slots.get(position);
                return slot[0] == ITEM ? sectioned.getItem(slot[1]) : null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public boolean isEnabled(int position) {
                return slots.get(position)[0] == ITEM;
            }

            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            @Override
            public int getViewTypeCount() {
                return sectioned.getViewTypeCount() + 2;
            }

            @Override
            public int getItemViewType(int position) {
                int[] slot = slots.get(position);
                if (slot[0] == ITEM) return sectioned.getItemViewType(slot[1]);
                return sectioned.getViewTypeCount() + slot[0] - 1;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                int[] slot = slots.get(position);
                if (slot[0] == ITEM) return sectioned.getView(slot[1], convertView, parent);
                if (slot[0] == FILLER) {
                    View filler = convertView != null ? convertView : new FillerView(getContext());
                    filler.forceLayout(); // a reused filler is measured anew, for its new row
                    return filler;
                }
                HeaderCell cell = convertView instanceof HeaderCell ? (HeaderCell) convertView : new HeaderCell(getContext());
                View old = cell.getChildCount() > 0 ? cell.getChildAt(0) : null;
                View header = sectioned.getStickyView(slot[1], old, cell);
                if (header != old) {
                    cell.removeAllViews();
                    if (header != null) cell.addView(header);
                }
                return cell;
            }
        };
        sectioned.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                rebuild();
                grid.notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                rebuild();
                grid.notifyDataSetInvalidated();
            }
        });
        super.setAdapter(grid);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // the column count of an auto-fit grid is known only once it is measured
        if (gridAdapter != null && columns() != slotColumns) {
            post(new Runnable() {
                @Override
                public void run() {
                    rebuild();
                    gridAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /** Header cell: as wide as the grid's content, so it spans the whole row. */
    private class HeaderCell extends FrameLayout {
        HeaderCell(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = StickyGridHeadersGridView.this.getWidth() - getListPaddingLeft() - getListPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(Math.max(w, 0), MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /**
     * Empty cell completing a header's or a section's row, as high as the cell before it: GridView
     * lays the next row against a row's last cell, and adds and measures a row's cells in order.
     */
    private static class FillerView extends View {
        FillerView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            ViewGroup row = (ViewGroup) getParent();
            int i = row.indexOfChild(this);
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), i > 0 ? row.getChildAt(i - 1).getMeasuredHeight() : 0);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!headersSticky || sectioned == null || slots.isEmpty() || getChildCount() == 0) return;
        int first = getFirstVisiblePosition();
        if (first >= slots.size()) return;
        int[] slot = slots.get(first);
        if (slot[0] == HEADER && getChildAt(0).getTop() >= getListPaddingTop()) return;
        int section = sectionOf(first);
        if (section < 0) return;
        stickyHeader = sectioned.getStickyView(section, stickyHeader, this);
        if (stickyHeader == null) return;
        int w = getWidth() - getListPaddingLeft() - getListPaddingRight();
        stickyHeader.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        stickyHeader.layout(0, 0, w, stickyHeader.getMeasuredHeight());
        canvas.save();
        canvas.translate(getListPaddingLeft(), getListPaddingTop());
        stickyHeader.draw(canvas);
        canvas.restore();
    }

    private int sectionOf(int position) {
        for (int p = position; p >= 0; p--) {
            int[] slot = slots.get(p);
            if (slot[0] != ITEM) return slot[1];
        }
        return -1;
    }
}
