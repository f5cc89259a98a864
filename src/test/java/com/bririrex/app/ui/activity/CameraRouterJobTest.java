package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import com.bririrex.app.PhoneHost;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.fennera.gazer.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The camera joined to a home router from its settings (a short password first, which fails); the camera's answer comes back through its mailbox. */
@RunWith(RobolectricTestRunner.class)
public class CameraRouterJobTest {
    @BeforeClass
    public static void startCamera() throws Exception {
        CameraSteps.startCamera();
    }

    @Test
    @Config(qualifiers = "land") // the live view's menu, which opens the settings, shows in landscape
    public void routerConfigured() throws Exception {
        LivePlayerActivity live = CameraSteps.connect(CameraSteps.addCamera());
        Device dev = SdkCore.getInstance().deviceMgr.getDevList().get(0);
        if (!live.mediaCtrl.isShowing()) CameraLiveJobTest.tap(live.findViewById(R.id.surface_view_lay)); // the picture: the controls show
        StartedApp.tap(live.findViewById(R.id.menu_player_setting));
        DeviceSettingActivity settings = CameraSteps.open(CameraSteps.next(5000), DeviceSettingActivity.class);
        shadowOf((ListView) settings.findViewById(R.id.setting_entry_list)).performItemClick(5);
        RouterCfgActivity router = CameraSteps.open(CameraSteps.next(5000), RouterCfgActivity.class);
        EditText name = (EditText) router.findViewById(R.id.username_input);
        MediaJobsTest.waitFor(() -> PhoneHost.HOME_SSID.equals(name.getText().toString()), 20000);
        assertEquals(PhoneHost.HOME_SSID, name.getText().toString()); // the camera's own network is not offered
        EditText pwd = (EditText) router.findViewById(R.id.pwd_input);
        assertEquals(router.getString(R.string.router_ssid_hint), name.getHint().toString());
        assertEquals(router.getString(R.string.router_password_hint), pwd.getHint().toString());
        assertTrue(name.isShown() && name.getBottom() <= pwd.getTop());
        // a password too short for WPA: the camera can't join, the screen stays and the router stays unset
        pwd.setText("short");
        StartedApp.tap(router.findViewById(R.id.confirm_button));
        String failed = router.getString(R.string.device_con_router_conf_failed);
        MediaJobsTest.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 20000);
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        assertEquals(0, SdkCore.getInstance().deviceMgr.queryRouterStatus(dev));
        assertFalse(dev.authValid);
        pwd.setText("home-pass-1");
        StartedApp.tap(router.findViewById(R.id.confirm_button));
        MediaJobsTest.waitFor(router::isFinishing, 20000);
        assertTrue("no answer from the camera", router.isFinishing());
        assertEquals(0, SdkCore.getInstance().deviceMgr.queryRouterStatus(dev));
        assertTrue(dev.authValid);
    }
}
