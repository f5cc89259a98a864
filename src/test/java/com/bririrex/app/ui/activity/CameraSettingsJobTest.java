package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.ui.widget.switcher.Switch;
import com.fennera.gazer.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A camera setting read, changed from the settings page and read back, against the dashcam stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsJobTest {
    @BeforeClass
    public static void startCamera() throws Exception {
        CameraSteps.startCamera();
    }

    /** The advanced page of the camera's settings, opened from the live view, once it has read the camera. */
    static Switch timeStamp(DeviceSettingActivity settings, Device dev) throws Exception {
        shadowOf((ListView) settings.findViewById(R.id.setting_entry_list)).performItemClick(0);
        MediaJobsTest.waitFor(() -> dev.params.ldcMode != 0, 10000); // 0 until the page has read the camera
        MediaJobsTest.waitFor(() -> false, 500); // and shown what it read
        return (Switch) settings.findViewById(R.id.video_osd_switch);
    }

    @Test
    @Config(qualifiers = "land") // the live view's menu, which opens the settings, shows in landscape
    public void settingChangesAndReadsBack() throws Exception {
        LivePlayerActivity live = CameraSteps.connect(CameraSteps.addCamera());
        Device dev = SdkCore.getInstance().deviceMgr.getDevList().get(0);
        if (!live.mediaCtrl.isShowing()) CameraLiveJobTest.tap(live.findViewById(R.id.surface_view_lay)); // the picture: the controls show
        StartedApp.tap(live.findViewById(R.id.menu_player_setting));
        DeviceSettingActivity settings = CameraSteps.open(CameraSteps.next(5000), DeviceSettingActivity.class);
        Switch osd = timeStamp(settings, dev);
        boolean was = osd.isChecked();
        assertEquals(was ? 1 : 2, dev.params.ldcMode); // the camera's time stamp, as read

        StartedApp.tap(osd); // the switch turns and the page sends it
        MediaJobsTest.waitFor(() -> dev.params.ldcMode == (was ? 2 : 1), 10000);
        assertNotEquals(was, osd.isChecked());

        dev.params.ldcMode = 0; // forget it: the page reads the camera again
        settings.finish();
        if (!live.mediaCtrl.isShowing()) CameraLiveJobTest.tap(live.findViewById(R.id.surface_view_lay)); // the picture: the controls show
        StartedApp.tap(live.findViewById(R.id.menu_player_setting));
        DeviceSettingActivity again = CameraSteps.open(CameraSteps.next(5000), DeviceSettingActivity.class);
        assertEquals(!was, timeStamp(again, dev).isChecked());
    }
}
