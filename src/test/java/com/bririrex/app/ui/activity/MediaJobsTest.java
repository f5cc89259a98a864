package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bririrex.app.PhoneHost;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.video.VideoOperateService;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.player.AbsMediaPlayer;
import com.bririrex.app.sdk.utils.video.VideoLib;
import com.bririrex.app.ui.filter.ExposureFilter;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerView;
import com.bririrex.app.ui.widget.seekbar.VideoCropSeekBar;
import com.bririrex.app.ui.widget.photoviewer.PhotoViewPager;
import com.fennera.gazer.R;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The media jobs run through their screens: paging images, local playback, video crop, image filter. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {

    /** A test video made by ffmpeg (the tool the video library's stand-in runs). */
    static File video(File dir, String name, int seconds) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-y", "-f", "lavfi",
                "-i", "testsrc=duration=" + seconds + ":size=160x120:rate=25", "-c:v", "libx264", "-g", "25",
                f.getPath()).redirectErrorStream(true).start();
        assertEquals(0, p.waitFor());
        return f;
    }

    static File image(String name, int color) throws Exception {
        return image(name, color, 16, 16);
    }

    static File image(String name, int color, int width, int height) throws Exception {
        File dir = new File(StoreManager.imageDir);
        dir.mkdirs();
        File f = new File(dir, name);
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        try (FileOutputStream os = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 95, os);
        }
        return f;
    }

    /** Runs the main looper, letting the app's threads work, until done says so. */
    static void waitFor(Callable<Boolean> done, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            PhoneHost.runStartedServices();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void imagesPageToTheSecond() throws Exception {
        StartedApp.start();
        File a = image("20240101120000_a.jpg", 0xffff0000), b = image("20240101120001_b.jpg", 0xff0000ff);
        SdkCore.getInstance().mediaCacheManager.addFile(a, false, null);
        SdkCore.getInstance().mediaCacheManager.addFile(b, false, null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagePagerActivity.class)
                .putExtra("imgs_extr", new String[] {a.getPath(), b.getPath()}).putExtra("img_pos", 0);
        ImagePagerActivity pager = Robolectric.buildActivity(ImagePagerActivity.class, intent).setup().get();
        assertEquals(a.getName(), pager.getSupportActionBar().getTitle().toString());
        ((PhotoViewPager) pager.findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((PhotoViewPager) pager.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(b.getName(), pager.getSupportActionBar().getTitle().toString());
    }

    /** A device's SurfaceView holder always has its Surface; Robolectric's gives null. */
    @Implements(SurfaceView.class)
    public static class DeviceSurfaceView extends ShadowSurfaceView {
        private final Surface surface = new Surface(new SurfaceTexture(0));
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /** The players that the app created; player: the one that played the video last asked for. */
    static final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
    static MediaPlayer player;
    /** The last player opened: the phone turns it. */
    static ActivityController<LocalPlayerActivity> playing;

    /** The local player opened with intent, playing v as a device's player does: v's length, then its picture size. */
    static LocalPlayerActivity play(Intent intent, File v) throws Exception {
        // Robolectric's MediaPlayer plays what it is told about: the file's length, ready at once
        DataSource source = DataSource.toDataSource("file://" + v.getPath());
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo((int) VideoLib.getInstance().getDuraion(v.getPath()) * 1000, 0));
        ShadowMediaPlayer.setCreateListener((created, shadow) -> players.add(created));
        playing = Robolectric.buildActivity(LocalPlayerActivity.class, intent).setup();
        final LocalPlayerActivity a = playing.get();
        waitFor(() -> a.mediaPlayerLib.getState() == AbsMediaPlayer.PlayerState.PLAYER_PREPARED, 5000);
        assertEquals(AbsMediaPlayer.PlayerState.PLAYER_PREPARED, a.mediaPlayerLib.getState());
        for (MediaPlayer mp : players) if (source.equals(shadowOf(mp).getDataSource())) player = mp;
        // the decoder reports the picture size, as a device's MediaPlayer does once it is prepared
        ((MediaPlayer.OnVideoSizeChangedListener) ReflectionHelpers.getField(player, "mOnVideoSizeChangedListener"))
                .onVideoSizeChanged(player, 160, 120);
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** The main screen (start) on its Album tab. */
    static MainActivity albumTab(Intent start) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        BackgroundJobsTest.tab(main, 3);
        return main;
    }

    /** The album tab of the main screen (start) → v's cell: its player, playing. */
    static LocalPlayerActivity playFromAlbum(Intent start, File v) throws Exception {
        SdkCore.getInstance().mediaCacheManager.addFile(v, true, null);
        View videos = albumTab(start).findViewById(R.id.album_video_display);
        waitFor(() -> AlbumScreensTest.cell(videos, true) != null, 5000);
        StartedApp.tap(AlbumScreensTest.cell(videos, true));
        return play(ServiceJobs.opened(LocalPlayerActivity.class), v);
    }

    /** The player's more button, then an item of the menu that it opens. */
    static void moreMenu(LocalPlayerActivity player, int item) throws Exception {
        TextView length = (TextView) player.findViewById(R.id.time_total); // as a user sees the clip's length first (0 until then: "too short")
        waitFor(() -> length.getText().length() > 0 && !"00:00".contentEquals(length.getText()), 5000);
        // the picture: the controls show (after the wait, in which they hide again on their own)
        if (!player.mediaCtrl.isShowing()) CameraLiveJobTest.tap(player.findViewById(R.id.surface_view_lay));
        StartedApp.tap(player.findViewById(R.id.more_menu));
        shadowOf(Looper.getMainLooper()).idle();
        StartedApp.tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item));
    }

    @Test
    @Config(shadows = DeviceSurfaceView.class)
    public void localVideoPlays() throws Exception {
        StartedApp.start();
        File v = video(new File(StoreManager.videoDir), "20240101120000_4.mp4", 4);
        final LocalPlayerActivity a = play(new Intent(RuntimeEnvironment.getApplication(), LocalPlayerActivity.class)
                .putExtra("extra", new String[] {v.getPath()}).putExtra("position", 0), v);
        assertEquals(AbsMediaPlayer.PlayerState.PLAYER_PLAYING, a.mediaPlayerLib.getState());
        assertTrue(player.isPlaying());
        ImageView playPause = (ImageView) a.findViewById(R.id.pause);
        assertEquals(R.drawable.player_sel_pause, shadowOf(playPause.getDrawable()).getCreatedFromResId());
    }

    /** The sizes of the words that view draws. */
    static List<Float> textSizes(View view) {
        final List<Float> sizes = new ArrayList<Float>();
        view.draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                sizes.add(paint.getTextSize());
            }
        });
        return sizes;
    }

    /** The phone turned to landscape and back while a clip plays: the sport overlay's pitch gauge keeps the size of its words. */
    @Test
    @Config(shadows = DeviceSurfaceView.class)
    public void sportGaugeKeepsItsWordsAsThePhoneTurns() throws Exception {
        StartedApp.start();
        File v = video(new File(StoreManager.videoDir), "20240101160000_2.mp4", 2);
        LocalPlayerActivity p = play(new Intent(RuntimeEnvironment.getApplication(), LocalPlayerActivity.class)
                .putExtra("extra", new String[] {v.getPath()}).putExtra("position", 0), v);
        View gauge = ((SportHandlerView) p.findViewById(R.id.sport_view_lay)).pitchAngleView;
        List<Float> sizes = textSizes(gauge);
        for (String turn : new String[] {"+land", "+port"}) {
            RuntimeEnvironment.setQualifiers(turn);
            playing.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(sizes, textSizes(gauge));
    }

    /** Repeat all (the repeat button tapped twice: one, then all): when a clip ends, the clip after it plays. */
    @Test
    @Config(shadows = DeviceSurfaceView.class)
    public void repeatAllGoesOnWithTheNextClip() throws Exception {
        StartedApp.start();
        File dir = new File(StoreManager.videoDir);
        File a = video(dir, "20240101150000_2.mp4", 2), b = video(dir, "20240101150100_2.mp4", 2), c = video(dir, "20240101150200_2.mp4", 2);
        for (File v : new File[] {a, c}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file://" + v.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        LocalPlayerActivity p = play(new Intent(RuntimeEnvironment.getApplication(), LocalPlayerActivity.class)
                .putExtra("extra", new String[] {a.getPath(), b.getPath(), c.getPath()}).putExtra("position", 1), b);
        if (!p.mediaCtrl.isShowing()) CameraLiveJobTest.tap(p.findViewById(R.id.surface_view_lay)); // the controls show
        StartedApp.tap(p.findViewById(R.id.continuous_play_menu));
        StartedApp.tap(p.findViewById(R.id.continuous_play_menu));
        // b plays to its end
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> !p.mediaPath.endsWith(b.getPath()), 5000);
        assertEquals("file://" + c.getPath(), p.mediaPath);
    }

    /** A finger drags a handle of the crop bar from fromX to toX. */
    static void drag(View bar, float fromX, float toX) {
        long t = android.os.SystemClock.uptimeMillis();
        if (!bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 10, 0))) return; // not yet
        for (int i = 1; i <= 4; i++) {
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    /**
     * Album → a video → more → cut, the handles dragged to 1 s and 7 s of the 8 s video: next
     * writes that 6 s piece. The frame size of the thumbnails and covers is a hidden blank, so the
     * piece's cover fails (README).
     */
    @Test
    @Config(shadows = DeviceSurfaceView.class)
    public void cropWritesThePieceBetweenTheDraggedHandles() throws Exception {
        PhoneHost.mountStorage();
        Intent start = StartedApp.start();
        File v = video(new File(StoreManager.videoDir), "20240101130000_8.mp4", 8);
        moreMenu(playFromAlbum(start, v), R.id.more_menu_filter_layout);
        final ShareVideoCropActivity a = Robolectric.buildActivity(ShareVideoCropActivity.class,
                ServiceJobs.opened(ShareVideoCropActivity.class)).setup().get();
        final VideoCropSeekBar bar = (VideoCropSeekBar) a.findViewById(R.id.videoCropSeekBar);
        // the handles move once the thumbnails are in
        waitFor(() -> { drag(bar, 0, bar.getWidth() / 8f); return bar.getStart() > 0; }, 20000);
        drag(bar, bar.getWidth(), bar.getWidth() * 7 / 8f);
        assertEquals(1000, bar.getStart());
        assertEquals(7000, bar.getEnd());
        final String piece = VideoOperateService.getTimedCropVideoName(v.getPath(), 1000, 7000);
        new File(piece).delete(); // left by an earlier run
        final View next = a.findViewById(R.id.share_video_next);
        waitFor(next::isEnabled, 10000);
        StartedApp.tap(next);
        waitFor(() -> next.isEnabled() && new File(piece).exists(), 20000);
        assertTrue(new File(piece).exists());
        assertEquals(6, VideoLib.getInstance().getDuraion(piece));
    }

    /** The host's GPU stand-in draws no filter effects; the chain a bar builds is checked. */
    @Test
    public void filterFollowsTheMovedBar() throws Exception {
        StartedApp.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImgFilterActivity.class)
                .putExtra("img_url", image("20240101140000.jpg", 0xff808080).getPath()).putExtra("enter_doshare_key", false);
        ImgFilterActivity a = Robolectric.buildActivity(ImgFilterActivity.class, intent).setup().get();
        assertEquals(GPUImageFilter.class, a.buildFilter().getClass());
        ((SeekBar) a.findViewById(R.id.filter_exposure_bar)).setProgress(80);
        List<GPUImageFilter> chain = ((GPUImageFilterGroup) a.buildFilter()).getFilters();
        assertEquals(1, chain.size());
        assertTrue(chain.get(0) instanceof ExposureFilter);
    }
}
