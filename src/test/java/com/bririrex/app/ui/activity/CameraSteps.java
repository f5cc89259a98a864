package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.bririrex.app.PhoneHost;
import com.fennera.gazer.R;

import gazer.standin.DashcamServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Steps of the camera jobs, taken through the app's screens against the dashcam stand-in. */
final class CameraSteps {
    private CameraSteps() {
    }

    /** The camera, on this machine where the app's settings point; -Dcamlog=true prints the app's log. */
    static void startCamera() throws Exception {
        DashcamServer.start();
        if (Boolean.getBoolean("camlog")) org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    static Intent next(long ms) throws Exception {
        Intent[] found = new Intent[1];
        MediaJobsTest.waitFor(() -> (found[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, ms);
        return found[0];
    }

    static <T extends Activity> T open(Intent intent, Class<T> type) {
        assertNotNull("nothing opened", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The app started, the phone joined to the camera's Wi-Fi, the camera added from the Cameras tab. */
    static MainActivity addCamera() throws Exception {
        PhoneHost.joinCamera();
        PhoneHost.mountStorage();
        Intent start = StartedApp.start();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        // not laid out: the road tab beside it draws its own lists, which this test leaves alone
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        MediaJobsTest.waitFor(() -> main.findViewById(R.id.camera_add_layout) != null, 5000);
        StartedApp.tap(main.findViewById(R.id.camera_add_layout));
        Intent search = shadowOf(main).getNextStartedActivityForResult().intent;
        DeviceSearchActivity s = open(search, DeviceSearchActivity.class);
        ListView list = (ListView) s.findViewById(R.id.comm_list);
        MediaJobsTest.waitFor(() -> list.getAdapter().getCount() > 0, 20000);
        assertEquals(PhoneHost.SSID, list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        MediaJobsTest.waitFor(s::isFinishing, 30000);
        assertTrue("the camera was not added", s.isFinishing());
        shadowOf(main).receiveResult(search, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        return main;
    }

    /** The camera added, then tapped: it refuses the stored password; the password screen connects with the right one. */
    static LivePlayerActivity connect(MainActivity main) throws Exception {
        ListView cams = (ListView) main.findViewById(R.id.camera_list);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // screens opened before
        }
        shadowOf(cams).performItemClick(0);
        PwdInputActivity pwd = open(next(20000), PwdInputActivity.class);
        ((EditText) pwd.findViewById(R.id.pwd_input)).setText(DashcamServer.PASSWORD);
        StartedApp.tap(pwd.findViewById(R.id.confirm_button));
        return open(next(20000), LivePlayerActivity.class);
    }
}
