package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bririrex.app.PhoneHost;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.cache.model.ImageFile;
import com.bririrex.app.sdk.command.CameraCommand;
import com.bririrex.app.sdk.command.RemoteOptor;
import com.bririrex.app.sdk.config.DateFormats;
import com.bririrex.app.sdk.player.AbsMediaPlayer;
import com.bririrex.app.sdk.transport.message.JsonResponse;
import com.fennera.gazer.R;

import gazer.standin.DashcamServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.TimeZone;

/** Live view, snapshot and record from the live screen, against the dashcam stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraLiveJobTest {
    @BeforeClass
    public static void startCamera() throws Exception {
        CameraSteps.startCamera();
    }

    /** Live view (landscape) plays the camera's stream; a snapshot lands in the camera's album folder; a record adds a clip to the card. */
    @Test
    @Config(qualifiers = "land", shadows = {MediaJobsTest.DeviceSurfaceView.class, PhoneHost.DevicePlayer.class})
    public void liveViewSnapshotAndRecord() throws Exception {
        PhoneHost.playsMedia();
        LivePlayerActivity live = CameraSteps.connect(CameraSteps.addCamera());
        Device dev = SdkCore.getInstance().deviceMgr.getDevList().get(0);
        MediaJobsTest.waitFor(() -> live.mediaPlayerLib.getState() == AbsMediaPlayer.PlayerState.PLAYER_PLAYING, 10000);
        assertEquals(AbsMediaPlayer.PlayerState.PLAYER_PLAYING, live.mediaPlayerLib.getState());

        int before = snapshots();
        tap(live.findViewById(R.id.surface_view_lay)); // the picture: the controls show
        StartedApp.tap(live.findViewById(R.id.menu_snapshot));
        MediaJobsTest.waitFor(() -> snapshots() > before, 15000);
        assertEquals(before + 1, snapshots());

        MediaJobsTest.waitFor(() -> dev.recordState.recording && !SdkCore.getInstance().liveMgr.getDevVideoFiles(dev).isEmpty(), 10000);
        int clips = SdkCore.getInstance().liveMgr.getDevVideoFiles(dev).size();
        if (!live.mediaCtrl.isShowing()) tap(live.findViewById(R.id.surface_view_lay));
        StartedApp.tap(live.findViewById(R.id.player_menu_rec)); // the camera records from its start: stop
        MediaJobsTest.waitFor(() -> !dev.recordState.recording, 10000);
        // the camera's new clip reaches the app through its messages, which the keep-alive service polls
        MediaJobsTest.waitFor(() -> SdkCore.getInstance().liveMgr.getDevVideoFiles(dev).size() > clips, 15000);
        assertEquals(clips + 1, SdkCore.getInstance().liveMgr.getDevVideoFiles(dev).size());
    }

    /** The time bar dragged to the middle shows the clock time under the thumb and plays the camera's recordings back from it; dragged to its end, live again. */
    @Test
    @Config(qualifiers = "land", shadows = {MediaJobsTest.DeviceSurfaceView.class, PhoneHost.DevicePlayer.class})
    public void timeBarToPlaybackAndBack() throws Exception {
        PhoneHost.playsMedia();
        LivePlayerActivity live = CameraSteps.connect(CameraSteps.addCamera());
        Device dev = SdkCore.getInstance().deviceMgr.getDevList().get(0);
        SeekBar bar = (SeekBar) live.findViewById(R.id.timeseek_bar);
        TextView title = (TextView) live.findViewById(R.id.player_video_title);
        MediaJobsTest.waitFor(() -> live.mediaPlayerLib.getState() == AbsMediaPlayer.PlayerState.PLAYER_PLAYING && bar.isEnabled(), 10000);
        tap(live.findViewById(R.id.surface_view_lay)); // the picture: the controls show
        assertTrue(live.mediaCtrl.isShowing());

        drag(bar, bar.getWidth() / 2);
        MediaJobsTest.waitFor(() -> title.getText().toString().endsWith(live.getString(R.string.play_live_video_play_backing)), 10000);
        assertTrue(title.getText().toString(), title.getText().toString().endsWith(live.getString(R.string.play_live_video_play_backing)));
        assertEquals("playback", cameraMode(dev));
        SimpleDateFormat clock = new SimpleDateFormat(DateFormats.getLongPattern(), GlobalConfig.locale);
        clock.setTimeZone(TimeZone.getTimeZone("GMT")); // the camera's clock
        long playtime = ReflectionHelpers.getField(DashcamServer.start(), "playtime");
        TextView label = (TextView) live.findViewById(R.id.time_current); // the time under the thumb
        assertEquals(playtime * 1000L, clock.parse(label.getText().toString()).getTime()); // the moment the camera plays from

        MediaJobsTest.waitFor(bar::isEnabled, 10000); // the bar is off while the switch runs
        if (!live.mediaCtrl.isShowing()) tap(live.findViewById(R.id.surface_view_lay)); // the controls hid themselves meanwhile
        drag(bar, bar.getWidth() - 1);
        MediaJobsTest.waitFor(() -> title.getText().toString().endsWith(live.getString(R.string.play_live_video_play_live)), 10000);
        assertTrue(title.getText().toString(), title.getText().toString().endsWith(live.getString(R.string.play_live_video_play_live)));
        assertEquals("live", cameraMode(dev));
    }

    /** The play mode that the camera itself reports. */
    static String cameraMode(Device dev) {
        return ((JsonResponse) RemoteOptor.execute(dev, CameraCommand.LIVE_MODE_QUERY, null)).json.optString("playmode");
    }

    static void tap(View v) throws Exception {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // a single tap, not the first of two
    }

    /** A finger on the bar's thumb, moved to x and lifted. */
    static void drag(SeekBar bar, int x) {
        assertTrue("the time bar is not shown in the window", bar.isShown() && bar.getGlobalVisibleRect(new Rect()));
        Rect thumb = bar.getThumb().getBounds(); // within the bar's padding, less the thumb's offset
        int from = bar.getPaddingLeft() - bar.getThumbOffset() + thumb.centerX();
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, bar.getPaddingTop() + thumb.centerY(), 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, (from + x) / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y, 0));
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
