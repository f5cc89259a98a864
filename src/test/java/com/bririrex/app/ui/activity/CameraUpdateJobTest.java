package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.command.CameraCommand;
import com.bririrex.app.sdk.command.RemoteOptor;
import com.bririrex.app.sdk.transport.message.JsonResponse;
import com.bririrex.app.ui.widget.dialog.TwoButtonDialog;
import com.fennera.gazer.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


/** The camera's firmware update from the About page's version check, against the dashcam and update stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CameraUpdateJobTest {
    @BeforeClass
    public static void startCamera() throws Exception {
        CameraSteps.startCamera();
    }

    /**
     * The check offers the newer firmware; "Update now" downloads its part package, sends it to the
     * camera, which installs it, and waits for the camera's restart (300 s, the update list giving
     * no time) before it reads the camera's version: the test ends in that wait.
     */
    @Test
    public void versionCheckOffersTheFirmwareAndTheCameraTakesIt() throws Exception {
        MainActivity main = CameraSteps.addCamera();
        CameraSteps.connect(main).finish();
        Device dev = SdkCore.getInstance().deviceMgr.getDevList().get(0);
        // the app prepares a connected camera in the background and tells its listeners last, the update
        // manager among them (it sets the camera's update flag): the user goes on once the camera is ready
        MediaJobsTest.waitFor(() -> dev.updateFlag != 0, 60000);
        BackgroundJobsTest.tab(main, -1); // the Mine tab
        ServiceJobs.scrollTo(main.findViewById(R.id.about_table_row));
        StartedApp.tap(main.findViewById(R.id.about_table_row));
        SlideAboutActivity about = CameraSteps.open(CameraSteps.next(5000), SlideAboutActivity.class);

        StartedApp.tap(about.findViewById(R.id.version_check_layout));
        MediaJobsTest.waitFor(() -> ShadowDialog.getLatestDialog() instanceof TwoButtonDialog && ShadowDialog.getLatestDialog().isShowing(), 20000);
        TwoButtonDialog offer = (TwoButtonDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.getInfoText().getText().toString(), offer.getInfoText().getText().toString().contains(dev.model));

        // the title, then the message, above the buttons
        TextView title = (TextView) offer.findViewById(R.id.title), info = offer.getInfoText();
        View buttons = (View) offer.findViewById(R.id.confirm_btn).getParent();
        assertEquals(about.getString(R.string.about_update_info), title.getText().toString());
        assertTrue(title.isShown() && title.getBottom() <= info.getTop() && info.getHeight() > 0 && info.getBottom() <= buttons.getTop());
        StartedApp.tap(offer.findViewById(R.id.confirm_btn)); // Update now
        UpdateActivity update = CameraSteps.open(CameraSteps.next(10000), UpdateActivity.class);
        TextView reboot = (TextView) update.findViewById(R.id.load_status_wait_reboot_text);
        MediaJobsTest.waitFor(() -> reboot.getText().toString().matches(".*\\(\\d+s\\)"), 60000);
        assertTrue(reboot.getText().toString(), reboot.getText().toString().matches(".*\\(\\d+s\\)"));
        assertEquals("V1.0.0.3", ((JsonResponse) RemoteOptor.execute(dev, CameraCommand.DEV_GET_BASE_INFO, null)).json.optString("version"));
    }
}
