package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bririrex.app.sdk.bz.paiyouq.track.MotionTrackManager;
import com.bririrex.app.sdk.format.FormatUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshListView;
import com.fennera.gazer.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The camera's trips: synced as it connects, listed in My trips, sent from there and ranked on the ranking screen. */
@RunWith(RobolectricTestRunner.class)
public class TripJobsTest {
    @BeforeClass
    public static void startCamera() throws Exception {
        CameraSteps.startCamera();
    }

    @Test
    public void cameraTripsFillMyTripsAndRankTheUser() throws Exception {
        MainActivity main = CameraSteps.addCamera();
        ServiceJobs.logIn("trips@mail.com", main.getIntent());
        CameraSteps.connect(main);
        // the connect syncs the camera's trips; My trips shows those whose files are all in
        ServiceJobs.idleUntil(() -> MotionTrackManager.init().countTracks() > 0);
        ServiceJobs.tapMineRow(R.id.driver_score_table_row); // the Mine tab shows the latest trip's score row (its trip row stays hidden)
        Activity trips = Robolectric.buildActivity(MyJourneyActivity.class, ServiceJobs.opened(MyJourneyActivity.class)).setup().get();
        ListView list = (ListView) ((PullToRefreshListView) trips.findViewById(R.id.list_view)).getRefreshableView();
        ServiceJobs.idleUntil(() -> list.getChildCount() > list.getHeaderViewsCount());
        // its two drives, their files' times read as 0 (MapUtils' hidden blanks, see README): one trip
        // from 0 as long as the longer drive (372 s), without distance
        View row = list.getChildAt(list.getHeaderViewsCount());
        assertEquals(TimeUtils.formatTime(0, FormatUtils.getTimeFormat(), true), ((TextView) row.findViewById(R.id.tv_start_time)).getText().toString());
        assertEquals(TimeUtils.formatTime(372_000, FormatUtils.getTimeFormat(), true), ((TextView) row.findViewById(R.id.tv_end_time)).getText().toString());
        // the totals above them: each count of hard moves with its word
        ServiceJobs.assertWordBeside(trips.findViewById(R.id.tv_urgency_speed_up_counts), R.string.drive_lable_acceleration);
        ServiceJobs.assertWordBeside(trips.findViewById(R.id.tv_urgency_speed_cut_counts), R.string.drive_lable_brakes);
        ServiceJobs.assertWordBeside(trips.findViewById(R.id.tv_urgency_swerve_counts), R.string.drive_lable_turns);
        // Mileage's word right under its figure; the timeline line (the list's background) crosses none of the totals
        View mileage = trips.findViewById(R.id.tv_total_Mileage);
        assertEquals("Mileage's word right under its figure", mileage.getBottom(), trips.findViewById(R.id.tv_total_Mileage_unit).getTop());
        float[] line = new float[2];
        list.getBackground().draw(new Canvas() {
            @Override
            public void drawLine(float x, float y, float x1, float y1, Paint paint) {
                line[0] = x - paint.getStrokeWidth() / 2;
                line[1] = x + paint.getStrokeWidth() / 2;
            }
        });
        ViewGroup totals = (ViewGroup) mileage.getParent();
        int[] listAt = new int[2], childAt = new int[2];
        list.getLocationInWindow(listAt);
        for (int i = 0; i < totals.getChildCount(); i++) {
            totals.getChildAt(i).getLocationInWindow(childAt);
            int x = childAt[0] - listAt[0] + totals.getChildAt(i).getPaddingLeft();
            assertTrue("the totals' line " + i + " starts at x " + x + ", on the timeline line at x " + line[0] + "-" + line[1], x > line[1]);
        }
        // the trip's counts and score, each with its word, in today's colour that reads
        ServiceJobs.scrollTo(row);
        shadowOf(Looper.getMainLooper()).idle();
        for (int[] figure : new int[][] {{R.id.tv_speed_up_counts, R.string.drive_lable_acceleration}, {R.id.tv_speed_cut_counts, R.string.drive_lable_brakes},
                {R.id.tv_swerve_counts, R.string.drive_lable_turns}, {R.id.tv_drive_score, R.string.track_rank_drive_score}}) {
            ServiceJobs.assertWordBeside(row.findViewById(figure[0]), figure[1]);
            StartedApp.readable((TextView) row.findViewById(figure[0]));
        }

        // My trips sends the trips that are not yet on the server; the ranking screen ranks them
        ServiceJobs.idleUntil(() -> MotionTrackManager.init().trackDb.queryPendingUpload().isEmpty());
        ServiceJobs.tapMineRow(R.id.ll_mine_ranking);
        TrackRankActivity ranks = Robolectric.buildActivity(TrackRankActivity.class, ServiceJobs.opened(TrackRankActivity.class)).setup().get();
        ViewPager tabs = (ViewPager) ranks.findViewById(R.id.vp_rank);
        ServiceJobs.idleUntil(() -> tabs.getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idle();
        // the screen's title and its subtitle show inside the window, above the pager
        View header = ranks.findViewById(R.id.float_header_view);
        int[] pagerAt = new int[2], at = new int[2];
        tabs.getLocationInWindow(pagerAt);
        for (int id : new int[] {R.id.header_view_title, R.id.header_view_sub_title}) {
            TextView title = (TextView) header.findViewById(id);
            title.getLocationInWindow(at);
            assertTrue(title.getText() + " is not shown inside the window above the pager", title.isShown()
                    && StartedApp.inWindow(title) && at[1] >= 0 && at[1] + title.getHeight() <= pagerAt[1]);
        }
        assertEquals("Ranking This week", ((TextView) header.findViewById(R.id.header_view_title)).getText() + " "
                + ((TextView) header.findViewById(R.id.header_view_sub_title)).getText());
        // the user's own row heads each tab: score 100 (no hard moves read), 0.0 km, 372 s
        String[] values = {"100", "0.0", "0.1"};
        for (int tab = 0; tab < 3; tab++) {
            tabs.setCurrentItem(tab);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView ranked = (RecyclerView) ((FragmentPagerAdapter) tabs.getAdapter()).getItem(tab).getView().findViewById(R.id.recycler_view);
            assertEquals(values[tab], ((TextView) ranked.getChildAt(0).findViewById(R.id.rank_value)).getText().toString());
            assertEquals("Current rank: 1", ((TextView) ranked.getChildAt(0).findViewById(R.id.rank_position)).getText().toString());
        }
    }
}
