package com.bririrex.app.ui.widget.gridview.StickyGrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** Sections of a headered adapter (grouped by StickyGridAdapter) start rows under their header. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StickyGridHeadersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Files of two days, as AlbumListDisplay's day adapter gives them. */
    static class DayAdapter extends BaseAdapter implements HeaderedListAdapter {
        final String[] files = {"d1-a", "d1-b", "d1-c", "d1-d", "d2-a"};

        public int getCount() { return files.length; }
        public Object getItem(int p) { return files[p]; }
        public long getItemId(int p) { return p; }
        public View getView(int p, View v, ViewGroup parent) {
            TextView t = new TextView(parent.getContext());
            t.setText(files[p]);
            return t;
        }
        public long getHeaderId(int p) { return files[p].charAt(1); }
        public View getHeaderView(int p, View v, ViewGroup parent) {
            TextView t = new TextView(parent.getContext());
            t.setText("day " + files[p].charAt(1));
            return t;
        }
    }

    @Test
    public void sectionsAreLaidOutAsHeaderRowThenFullRows() {
        String slots = "";
        for (int[] s : StickyGridHeadersGridView.layoutSlots(new int[]{4, 1}, 5, 3)) slots += s[0] + ":" + s[1] + " ";
        // header of day 1 + 2 fillers, 4 files + 2 fillers, header of day 2 + 2 fillers, 1 file + 2 fillers
        assertEquals("1:0 2:0 2:0 0:0 0:1 0:2 0:3 2:0 2:0 1:1 2:1 2:1 0:4 2:1 2:1 ", slots);

        StickyGridHeadersGridView grid = new StickyGridHeadersGridView(context);
        grid.setNumColumns(3);
        grid.setAdapter(new DayAdapter());
        ListAdapter shown = grid.getAdapter();
        assertEquals(15, shown.getCount());
        assertNull(shown.getItem(0));
        assertEquals("d1-a", shown.getItem(3));
        assertEquals("d2-a", shown.getItem(12));
        assertEquals("day 2", ((TextView) ((ViewGroup) shown.getView(9, null, grid)).getChildAt(0)).getText().toString());
        grid.setAreHeadersSticky(false);
        grid.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 300, 400);
        assertEquals(Arrays.asList(0, 0), Arrays.asList(grid.getChildAt(0).getLeft(), grid.getFirstVisiblePosition()));
        // each row lies under the one before: day 2's header (position 9) under day 1's last files
        assertEquals(15, grid.getChildCount());
        for (int p = 3; p < 15; p++) assertTrue(p + " overlaps", grid.getChildAt(p).getTop() >= grid.getChildAt(p - 3).getBottom() && grid.getChildAt(p).getHeight() > 0);
    }
}
