package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;

import com.bririrex.app.PhoneHost;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cache.model.FileItem;
import com.bririrex.app.sdk.bz.cache.model.VideoFile;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.live.msg.file.DevFileInfo;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.player.AbsMediaPlayer;
import com.bririrex.app.ui.handlerview.AlbumListDisplay;
import com.bririrex.app.ui.widget.PlaySurfaceView;
import com.fennera.gazer.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

/**
 * The camera's file list and play, against the dashcam stand-in. Its crop-download is not run: the
 * crop screen fetches the clip through the caching player, whose local server is a hidden blank.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraFilesJobTest {
    @BeforeClass
    public static void startCamera() throws Exception {
        CameraSteps.startCamera();
    }

    /** The camera's files listed from the live view (landscape, where its control bar shows); one plays from the camera and pauses, and asks for a list refresh when the camera's list changes. */
    @Test
    @Config(qualifiers = "land", shadows = {MediaJobsTest.DeviceSurfaceView.class, PhoneHost.DevicePlayer.class})
    public void filesListAndPlay() throws Exception {
        PhoneHost.playsMedia();
        LivePlayerActivity live = CameraSteps.connect(CameraSteps.addCamera());
        Device dev = SdkCore.getInstance().deviceMgr.getDevList().get(0);
        MediaJobsTest.waitFor(() -> !SdkCore.getInstance().liveMgr.getDevVideoFiles(dev).isEmpty(), 10000);
        CameraLiveJobTest.tap(live.findViewById(R.id.surface_view_lay)); // the picture: the controls show
        StartedApp.tap(live.findViewById(R.id.menu_down_file));
        PlaybackVideoListActivity list = CameraSteps.open(CameraSteps.next(5000), PlaybackVideoListActivity.class);
        AlbumListDisplay album = ReflectionHelpers.getField(list, "albumList");
        ListAdapter days = ReflectionHelpers.getField(album, "dayListAdapter");
        int clips = SdkCore.getInstance().liveMgr.getDevVideoFiles(dev).size();
        MediaJobsTest.waitFor(() -> days.getCount() == clips, 10000);
        assertEquals(clips, days.getCount());
        MediaJobsTest.waitFor(() -> album.findViewById(R.id.file_cover_img) != null, 5000); // the list laid out
        File local = new File(StoreManager.getCacheDir(dev, 1) + ((FileItem) days.getItem(0)).name);
        MediaJobsTest.waitFor(() -> { // tapped while the app still downloads it: only part of its copy is there
            VideoFile v = SdkCore.getInstance().mediaCacheManager.videoDao.findByPath(local.getPath());
            return v != null && local.exists() && local.length() < v.fileSize;
        }, 5000);
        StartedApp.tap((View) album.findViewById(R.id.file_cover_img).getParent()); // the first clip
        PlaybackDownFileActivity play = CameraSteps.open(CameraSteps.next(5000), PlaybackDownFileActivity.class);
        PlaySurfaceView surface = (PlaySurfaceView) play.findViewById(R.id.play_surface_view);
        MediaJobsTest.waitFor(() -> surface.getMediaPlayer().getState() == AbsMediaPlayer.PlayerState.PLAYER_PLAYING, 15000);
        assertEquals(AbsMediaPlayer.PlayerState.PLAYER_PLAYING, surface.getMediaPlayer().getState());
        StartedApp.tap(play.findViewById(R.id.iv_pause_video));
        assertEquals(AbsMediaPlayer.PlayerState.PLAYER_PAUSE, surface.getMediaPlayer().getState());
        Object[] refreshed = new Object[1]; // the camera's clip list changes: the open clip asks for a refresh
        SdkCore.getInstance().mediaCacheManager.register(197892, (id, obj) -> (refreshed[0] = obj) == null);
        SdkCore.getInstance().liveMgr.notifyPlaybackListChanged(0, null);
        assertEquals(dev, refreshed[0]);
    }

    /**
     * A clip that the app has downloaded plays from the phone, with its menu; the user opens the menu and steps to the
     * next clip, one that the app has not downloaded yet and plays from the camera: the menu's delete no longer deletes
     * the clip that was downloaded.
     */
    @Test
    @Config(qualifiers = "land", shadows = {MediaJobsTest.DeviceSurfaceView.class, PhoneHost.DevicePlayer.class})
    public void menuAfterSteppingToAStreamedClip() throws Exception {
        PhoneHost.playsMedia();
        LivePlayerActivity live = CameraSteps.connect(CameraSteps.addCamera());
        Device dev = SdkCore.getInstance().deviceMgr.getDevList().get(0);
        MediaJobsTest.waitFor(() -> !SdkCore.getInstance().liveMgr.getDevVideoFiles(dev).isEmpty(), 10000);
        List<DevFileInfo> clips = SdkCore.getInstance().liveMgr.getDevVideoFiles(dev);
        File newest = new File(StoreManager.getCacheDir(dev, 1) + clips.get(clips.size() - 1).url);
        CameraLiveJobTest.tap(live.findViewById(R.id.surface_view_lay));
        StartedApp.tap(live.findViewById(R.id.menu_down_file));
        PlaybackVideoListActivity list = CameraSteps.open(CameraSteps.next(5000), PlaybackVideoListActivity.class);
        AlbumListDisplay album = ReflectionHelpers.getField(list, "albumList");
        MediaJobsTest.waitFor(() -> { // the app downloads the newest clip first
            VideoFile v = SdkCore.getInstance().mediaCacheManager.videoDao.findByPath(newest.getPath());
            return v != null && newest.length() >= v.fileSize && album.findViewById(R.id.file_cover_img) != null;
        }, 20000);
        StartedApp.tap((View) album.findViewById(R.id.file_cover_img).getParent()); // the newest clip
        PlaybackDownFileActivity play = CameraSteps.open(CameraSteps.next(5000), PlaybackDownFileActivity.class);
        StartedApp.tap(play.findViewById(R.id.iv_more_menu));
        shadowOf(Looper.getMainLooper()).idle();
        View delete = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.more_menu_delete_layout);
        StartedApp.tap(play.findViewById(R.id.iv_next_video));
        assertTrue("the clip before the newest is downloaded", play.findViewById(R.id.iv_download_playback).isShown());
        if (delete.isShown()) { // the menu still open
            StartedApp.tap(delete);
            shadowOf(Looper.getMainLooper()).idle();
            StartedApp.tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn));
        }
        assertNotNull("the downloaded clip was deleted while the next one played",
                SdkCore.getInstance().mediaCacheManager.videoDao.findByPath(newest.getPath()));
    }
}
