package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.device.db.DeviceProvider;
import com.bririrex.app.sdk.sync.BgProcessService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The jobs that run beside the screens: the background download check. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    static boolean joined(WifiManager wifi, String ssid) {
        for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
            if (("\"" + ssid + "\"").equals(c.SSID)) return true;
        }
        return false;
    }

    @Test
    public void aScanThatFindsABoundCameraMakesTheSyncProcessJoinIt() throws Exception {
        StartedApp.start();
        Application app = RuntimeEnvironment.getApplication();
        Device camera = new Device();
        camera.bssid = "0a:1b:2c:3d:4e:5f";
        camera.ssid = "vyou_bg_check";
        camera.password = "12345678";
        new DeviceProvider(app).insertDevice(camera, true); // a camera added earlier
        // the sync process's service, as the start starts it
        Robolectric.buildService(BgProcessService.class).create();

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ScanResult seen = new ScanResult();
        seen.SSID = camera.ssid;
        seen.BSSID = camera.bssid;
        shadowOf(wifi).setScanResults(Arrays.asList(seen));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        MediaJobsTest.waitFor(() -> joined(wifi, camera.ssid), 5000);
        assertTrue(joined(wifi, camera.ssid));
    }
}
