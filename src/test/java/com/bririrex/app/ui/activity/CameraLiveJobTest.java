package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;

import com.bririrex.app.PhoneHost;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.cache.model.ImageFile;
import com.bririrex.app.sdk.player.AbsMediaPlayer;
import com.fennera.gazer.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** Live view, snapshot and record from the live screen, against the dashcam stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraLiveJobTest {
    @BeforeClass
    public static void startCamera() throws Exception {
        CameraSteps.startCamera();
    }

    /** Live view plays the camera's stream; a snapshot lands in the camera's album folder; a record adds a clip to the card. */
    @Test
    @Config(shadows = {MediaJobsTest.DeviceSurfaceView.class, PhoneHost.DevicePlayer.class})
    public void liveViewSnapshotAndRecord() throws Exception {
        PhoneHost.playsMedia();
        LivePlayerActivity live = CameraSteps.connect(CameraSteps.addCamera());
        Device dev = SdkCore.getInstance().deviceMgr.getDevList().get(0);
        MediaJobsTest.waitFor(() -> live.mediaPlayerLib.getState() == AbsMediaPlayer.PlayerState.PLAYER_PLAYING, 10000);
        assertEquals(AbsMediaPlayer.PlayerState.PLAYER_PLAYING, live.mediaPlayerLib.getState());

        int before = snapshots();
        live.findViewById(R.id.menu_snapshot).performClick();
        MediaJobsTest.waitFor(() -> snapshots() > before, 15000);
        assertEquals(before + 1, snapshots());

        MediaJobsTest.waitFor(() -> dev.recordState.recording && !SdkCore.getInstance().liveMgr.getDevVideoFiles(dev).isEmpty(), 10000);
        int clips = SdkCore.getInstance().liveMgr.getDevVideoFiles(dev).size();
        live.findViewById(R.id.player_menu_rec).performClick(); // the camera records from its start: stop
        MediaJobsTest.waitFor(() -> !dev.recordState.recording, 10000);
        // the camera's new clip reaches the app through its messages, which the keep-alive service polls
        MediaJobsTest.waitFor(() -> SdkCore.getInstance().liveMgr.getDevVideoFiles(dev).size() > clips, 15000);
        assertEquals(clips + 1, SdkCore.getInstance().liveMgr.getDevVideoFiles(dev).size());
    }

    /** The camera's snapshots that the album holds, each on file. */
    static int snapshots() {
        int n = 0;
        for (ImageFile f : SdkCore.getInstance().mediaCacheManager.imageDao.queryImages(false)) {
            if (f.name.matches(".*A_\\d{14}\\.jpg") && new File(f.localUrl).isFile()) n++;
        }
        return n;
    }
}
