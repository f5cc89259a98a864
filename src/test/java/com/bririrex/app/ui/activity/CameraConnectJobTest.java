package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.fennera.gazer.R;

import gazer.standin.DashcamServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Find and connect a camera from the Cameras tab, against the dashcam stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraConnectJobTest {
    @BeforeClass
    public static void startCamera() throws Exception {
        CameraSteps.startCamera();
    }

    @Test
    public void findAndConnect() throws Exception {
        MainActivity main = CameraSteps.addCamera();
        Device dev = SdkCore.getInstance().deviceMgr.getDevList().get(0);
        assertEquals("Gazer cam", dev.deviceName);
        ListView cams = (ListView) main.findViewById(R.id.camera_list);
        assertEquals(1, cams.getAdapter().getCount());
        CameraSteps.connect(main);
        assertTrue(dev.isConnected);
        assertEquals(DashcamServer.PASSWORD, dev.password);
    }
}
