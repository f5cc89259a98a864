package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.bz.paiyouq.track.MotionTrackManager;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshListView;
import com.fennera.gazer.R;

import gazer.standin.BackendServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** Trips of a logged-in user: the trip list and its share mode, and a trip's snapshot. */
@RunWith(RobolectricTestRunner.class)
public class TripJobsTest {
    @BeforeClass
    public static void startBackend() throws Exception {
        BackendServer.start();
    }

    @Before
    public void startApp() throws Exception {
        StartedApp.start();
        PointsJobsTest.logIn("trips@mail.com");
        // a finished GPS trip of 5.2 km, as the app stores one from the camera's GPS file
        MotionTrack track = new MotionTrack();
        track.createTime = System.currentTimeMillis() - 2 * 3600_000L;
        track.totalTime = 900;
        track.totalMileage = 5200;
        track.avgSpeed = 21;
        track.startPos = "31.2304,121.4737";
        track.endPos = "31.2204,121.4437";
        track.devBssid = "00:11:22:33:44:55";
        track.isDone = true;
        MotionTrackManager.init().trackDb.saveTrack(track);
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
}
