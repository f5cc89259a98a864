package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.fennera.gazer.R;

import gazer.standin.BackendServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The camera's remote events, as the cloud lists them (the backend stand-in, from what the dashcam stand-in reported). */
@RunWith(RobolectricTestRunner.class)
public class CameraEventsJobTest {
    @BeforeClass
    public static void startCamera() throws Exception {
        CameraSteps.startCamera();
        BackendServer.start();
    }

    @Test
    public void remoteEventsShow() throws Exception {
        CameraSteps.connect(CameraSteps.addCamera());
        Device dev = SdkCore.getInstance().deviceMgr.getDevList().get(0);
        // the connect's queries have run: the last of them asks for the ACC status
        MediaJobsTest.waitFor(() -> dev.accConnected, 20000);
        // opened as its caller (the 4G camera's info view) opens it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DevRemoteEventDetailShowActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("extra_uuid", dev.devUuid).putExtra("extra_bssid", dev.bssid);
        DevRemoteEventDetailShowActivity events = Robolectric.buildActivity(DevRemoteEventDetailShowActivity.class, intent).setup().get();
        ListView list = (ListView) events.findViewById(R.id.data_lv);
        MediaJobsTest.waitFor(() -> list.getAdapter().getCount() > 1, 10000);
        assertEquals(2, list.getAdapter().getCount()); // the header, and the camera's start: status normal; the connect adds nothing
        TextView text = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.event_description);
        assertEquals(events.getString(R.string.g4_dev_event_noraml), text.getText().toString());
    }
}
