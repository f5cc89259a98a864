package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bririrex.app.sdk.bz.vod.model.VodDevice;
import com.bririrex.app.ui.fragment.OnRoadFramgent;
import com.bririrex.app.ui.handlerview.OnRoadNearbyHandlerView;
import com.fennera.gazer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnRoadNearbyTabTest {

    /** The road tab's nearby page: a tapped camera offers its live view, which sends a signed-out user to log on. */
    @Test
    public void nearbyCameraLiveAsksSignedOutUserToLogOn() throws Exception {
        StartedApp.start();
        MediaScreensTest.TestActivity host = Robolectric.buildActivity(MediaScreensTest.TestActivity.class).setup().get();
        OnRoadFramgent road = new OnRoadFramgent();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, road).commitNow();
        shadowOf(Looper.getMainLooper()).idle(); // laid out, as the screen shows it
        StartedApp.tap(road.getView().findViewById(R.id.onroad_tab_nearby));
        OnRoadNearbyHandlerView nearby = road.nearbyCamerasView;
        assertEquals(3, road.getShowMode());
        assertEquals(View.VISIBLE, nearby.getVisibility());
        assertEquals(View.GONE, road.categoryView.getVisibility());

        VodDevice camera = new VodDevice();
        camera.bindvyouUserName = "road cam";
        View marker = new View(host);
        marker.setTag(camera);
        assertTrue(nearby.onMapPoiClick(marker));
        TextView live = (TextView) nearby.findViewById(R.id.nearby_live_btn);
        assertEquals(View.VISIBLE, live.getVisibility());
        assertEquals("road cam", live.getText().toString());

        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        shadowOf(Looper.getMainLooper()).idle(); // the nearby page laid out
        StartedApp.tap(live);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LogonActivity.class.getName(), next.getComponent().getClassName());
    }
}
