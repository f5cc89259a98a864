package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.bririrex.app.PhoneHost;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.cache.model.VideoFile;
import com.bririrex.app.sdk.player.AbsMediaPlayer;
import com.bririrex.app.ui.handlerview.AlbumListDisplay;
import com.bririrex.app.ui.widget.PlaySurfaceView;
import com.bririrex.app.sdk.utils.video.VideoLib;
import com.fennera.gazer.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The camera's file list, play and crop-download, against the dashcam stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraFilesJobTest {
    @BeforeClass
    public static void startCamera() throws Exception {
        CameraSteps.startCamera();
    }

    /** The camera's files listed from the live view; one plays from the camera, then a crop of it is downloaded into the album. */
    @Test
    @Config(shadows = {MediaJobsTest.DeviceSurfaceView.class, PhoneHost.DevicePlayer.class})
    public void filesListPlayAndCropDownload() throws Exception {
        PhoneHost.playsMedia();
        LivePlayerActivity live = CameraSteps.connect(CameraSteps.addCamera());
        Device dev = SdkCore.getInstance().deviceMgr.getDevList().get(0);
        MediaJobsTest.waitFor(() -> !SdkCore.getInstance().liveMgr.getDevVideoFiles(dev).isEmpty(), 10000);
        live.findViewById(R.id.menu_down_file).performClick();
        PlaybackVideoListActivity list = CameraSteps.open(CameraSteps.next(5000), PlaybackVideoListActivity.class);
        AlbumListDisplay album = ReflectionHelpers.getField(list, "albumList");
        ListAdapter days = ReflectionHelpers.getField(album, "dayListAdapter");
        int clips = SdkCore.getInstance().liveMgr.getDevVideoFiles(dev).size();
        MediaJobsTest.waitFor(() -> days.getCount() == clips, 10000);
        assertEquals(clips, days.getCount());
        days.getView(0, null, (ViewGroup) album.findViewById(R.id.gridview)).performClick();
        PlaybackDownFileActivity play = CameraSteps.open(CameraSteps.next(5000), PlaybackDownFileActivity.class);
        PlaySurfaceView surface = (PlaySurfaceView) play.findViewById(R.id.play_surface_view);
        MediaJobsTest.waitFor(() -> surface.getMediaPlayer().getState() == AbsMediaPlayer.PlayerState.PLAYER_PLAYING, 15000);
        assertEquals(AbsMediaPlayer.PlayerState.PLAYER_PLAYING, surface.getMediaPlayer().getState());

        play.findViewById(R.id.iv_download_playback).performClick();
        PlaybackCropDownActivity crop = CameraSteps.open(CameraSteps.next(5000), PlaybackCropDownActivity.class);
        View finish = crop.findViewById(R.id.btn_finish_download);
        MediaJobsTest.waitFor(finish::isEnabled, 20000);
        assertTrue("nothing to crop", finish.isEnabled());
        finish.performClick();
        MediaJobsTest.waitFor(() -> croppedClip() != null, 20000);
        VideoFile saved = croppedClip();
        assertNotNull("no crop in the album", saved);
        long seconds = VideoLib.getInstance().getDuraion(saved.localUrl);
        assertTrue("kept " + seconds + " s", seconds >= 5 && seconds < 30);
    }

    /** A clip of the camera in the album that holds less than the camera's half minute: the crop. */
    static VideoFile croppedClip() {
        for (VideoFile v : SdkCore.getInstance().mediaCacheManager.videoDao.queryAll()) {
            if (v.name.matches(".*N_\\d{14}_30\\.MP4") && new File(v.localUrl).isFile()
                    && VideoLib.getInstance().getDuraion(v.localUrl) < 30) return v;
        }
        return null;
    }
}
