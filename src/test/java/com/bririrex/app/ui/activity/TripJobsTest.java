package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;
import com.bririrex.app.sdk.bz.paiyouq.track.MotionTrackManager;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshListView;
import com.fennera.gazer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;

import javax.imageio.ImageIO;

/** Trips of a logged-in user: the trip list and its share mode, a trip's snapshot, the week's ranks. */
@RunWith(RobolectricTestRunner.class)
public class TripJobsTest {
    private static int users;
    private long start;

    @Before
    public void startApp() throws Exception {
        ServiceJobs.startLoggedIn("trips" + ++users + "@mail.com");
        // this week's trips start half an hour ago (or on Monday at 0:00, when that is later)
        start = Math.max(System.currentTimeMillis() - 1800_000L,
                LocalDate.now().with(DayOfWeek.MONDAY).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
        // a finished GPS trip of 5.2 km, as the app stores one from the camera's GPS file
        saveTrip(start, 5200, 900, 0);
    }

    /** A finished trip of the camera, with its hard brakings as the camera's G-sensor marks them. */
    private static void saveTrip(long start, int metres, int seconds, int hardBrakings) {
        MotionTrack track = new MotionTrack();
        track.createTime = start;
        track.totalTime = seconds;
        track.totalMileage = metres;
        track.avgSpeed = metres * 3600 / seconds;
        track.startPos = "31.2304,121.4737";
        track.endPos = "31.2204,121.4437";
        track.devBssid = "00:11:22:33:44:55";
        track.isDone = true;
        MotionTrackManager.init().trackDb.saveTrack(track);
        for (int i = 1; i <= hardBrakings; i++) {
            TrackPointData brake = new TrackPointData();
            brake.type = TrackPointData.TYPE_BRAKES;
            brake.time = start + i * 60_000L;
            brake.devBssid = track.devBssid;
            MotionTrackManager.init().trackPointDb.mergePoint(brake, start, seconds * 1000L);
        }
    }

    /** The first row of a trip list screen, once its tracks have loaded. */
    private static View firstRow(Activity screen) throws Exception {
        ListView list = (ListView) ((PullToRefreshListView) screen.findViewById(R.id.list_view)).getRefreshableView();
        AccountJobsTest.idleUntil(() -> list.getChildCount() > list.getHeaderViewsCount());
        return list.getChildAt(list.getHeaderViewsCount());
    }

    @Test
    public void tripsListTheirRowsAlsoInShareMode() throws Exception {
        View row = firstRow(Robolectric.buildActivity(MyJourneyActivity.class).setup().get());
        assertEquals("5.2", ((TextView) row.findViewById(R.id.tv_drive_dimension)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_trace_date).getVisibility());

        // the main screen's "share a track": the same list, each row shares its trip
        row = firstRow(Robolectric.buildActivity(TracksActivity.class).setup().get());
        assertEquals("5.2", ((TextView) row.findViewById(R.id.tv_drive_dimension)).getText().toString());
    }

    @Test
    public void snapshotOfATripIsWrittenAndShown() throws Exception {
        Activity trips = Robolectric.buildActivity(MyJourneyActivity.class).setup().get();
        firstRow(trips).findViewById(R.id.rlyt_position).performClick();
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TraceDetailActivity.class.getName(), detail.getComponent().getClassName());
        Activity trace = Robolectric.buildActivity(TraceDetailActivity.class, detail).setup().get();
        trace.findViewById(R.id.capture_img_btn).performClick();
        Intent[] shown = new Intent[1];
        AccountJobsTest.idleUntil(() -> (shown[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertNotNull("no snapshot shown", shown[0]);
        assertEquals(TrackDetailSnapshotActivity.class.getName(), shown[0].getComponent().getClassName());
        BufferedImage snapshot = ImageIO.read(new File(shown[0].getStringExtra("bitmap_cache_path")));
        assertNotNull("no snapshot image", snapshot);
        assertEquals(trace.getWindow().getDecorView().getWidth(), snapshot.getWidth());
        assertTrue(snapshot.getHeight() > 0);
    }

    @Test
    public void uploadedTripsRankTheUserWithTheirFigures() throws Exception {
        saveTrip(start + 1200_000L, 3800, 600, 2); // a second trip: 3.8 km in 10 minutes, braking hard twice
        // the trip list sends the trips that are not yet on the server
        Robolectric.buildActivity(MyJourneyActivity.class).setup();
        AccountJobsTest.idleUntil(() -> MotionTrackManager.init().trackDb.queryPendingUpload().isEmpty());

        ServiceJobs.tapMineRow(R.id.ll_mine_ranking);
        TrackRankActivity ranks = Robolectric.buildActivity(TrackRankActivity.class, ServiceJobs.opened(TrackRankActivity.class)).setup().get();
        ViewPager tabs = (ViewPager) ranks.findViewById(R.id.vp_rank);
        AccountJobsTest.idleUntil(() -> tabs.getAdapter() != null);
        // the user's own row heads each tab: scores 100 and 94 weighted by distance, 9.0 km, 1500 s
        String[][] rows = {{"97", "Current rank: 1"}, {"9.0", "Current rank: 1"}, {"0.4", "Current rank: 1"}};
        for (int tab = 0; tab < 3; tab++) {
            tabs.setCurrentItem(tab);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView list = (RecyclerView) ((FragmentPagerAdapter) tabs.getAdapter()).getItem(tab).getView().findViewById(R.id.recycler_view);
            assertEquals(rows[tab][0], ((TextView) list.getChildAt(0).findViewById(R.id.rank_value)).getText().toString());
            assertEquals(rows[tab][1], ((TextView) list.getChildAt(0).findViewById(R.id.rank_position)).getText().toString());
        }
    }
}
