package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bririrex.app.PhoneHost;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.video.VideoOperateService;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.player.AbsMediaPlayer;
import com.bririrex.app.sdk.utils.ThreadPoolManager;
import com.bririrex.app.sdk.utils.video.VideoLib;
import com.bririrex.app.ui.helper.ShareUtils;
import com.bririrex.app.ui.video.VideoOperateMgr;
import com.fennera.gazer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/** Video and picture editing through their screens: the video filter plays, lists watermarks and saves, then the save-and-share screen opens; a clip shared from it to a video app; subtitles. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the saved picture's pixels (one mode for the class: one sandbox, one backend stand-in)
public class VideoEditTest {

    @Test
    @Config(shadows = MediaJobsTest.DeviceSurfaceView.class)
    public void filterScreenPlaysListsTheDefaultWatermarkAndSaves() throws Exception {
        PhoneHost.mountStorage();
        StartedApp.start();
        // The start's release step empties the app folder (the hidden blank of StoreManager.appRootDir)
        // while it copies the default watermark in; once its tasks are done, the watermark folder is
        // given what the start copies.
        ThreadPoolExecutor pool = ThreadPoolManager.getInstance().getExecutor();
        MediaJobsTest.waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty(), 10000);
        new File(StoreManager.waterDefaultDir).mkdirs();
        for (String name : RuntimeEnvironment.getApplication().getAssets().list("waterdefault")) {
            try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("waterdefault/" + name)) {
                Files.copy(in, new File(StoreManager.waterDefaultDir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        File v = clip("20240103120000_4.mp4");
        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Intent intent = filterScreen(v);
        final ShareVideoFilterActivity a = Robolectric.buildActivity(ShareVideoFilterActivity.class, intent).setup().get();
        final AbsMediaPlayer player = VideoOperateMgr.getInstance().getPlayer();
        MediaJobsTest.waitFor(() -> player.getState() == AbsMediaPlayer.PlayerState.PLAYER_PREPARED, 5000);
        // the decoder reports the picture size, as a device's MediaPlayer does once it is prepared
        MediaPlayer mp = players.get(players.size() - 1);
        ((MediaPlayer.OnVideoSizeChangedListener) ReflectionHelpers.getField(mp, "mOnVideoSizeChangedListener"))
                .onVideoSizeChanged(mp, 160, 120);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AbsMediaPlayer.PlayerState.PLAYER_PLAYING, player.getState());

        // "none", then the default watermark that the start copied from the assets
        MediaJobsTest.waitFor(() -> a.watermarkListAdapter != null, 5000);
        assertEquals(2, a.watermarkListAdapter.getCount());

        a.onWindowFocusChanged(true);
        StartedApp.tap(a.findViewById(R.id.share_video_save_bt));
        final Intent[] next = new Intent[1];
        MediaJobsTest.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && SaveAndShareActivity.class.getName().equals(next[0].getComponent().getClassName()), 30000);
        assertEquals(SaveAndShareActivity.class.getName(), next[0].getComponent().getClassName());
        String saved = next[0].getStringExtra("extra_zip_video_path");
        assertTrue(new File(saved).exists());
        assertEquals(4, VideoLib.getInstance().getDuraion(saved));
        // the save-and-share screen opens on the saved clip
        SaveAndShareActivity shared = Robolectric.buildActivity(SaveAndShareActivity.class, next[0]).setup().get();
        assertTrue(shared.findViewById(R.id.btn_go_album).isShown());
    }

    /** A saved clip shared from the save-and-share screen to an installed video app reaches it as a file that exists: its
     *  converted copy once the conversion is done, else the clip itself. */
    @Test
    @Config(shadows = MediaJobsTest.DeviceSurfaceView.class)
    public void savedClipSharedToAVideoAppReachesItAsAFileThatExists() throws Exception {
        ComponentName youtube = new ComponentName("com.google.android.youtube", "com.google.android.youtube.UploadIntentHandlingActivity");
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("video/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(youtube);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(youtube, send);
        StartedApp.start();
        ShareUtils.AppInfo app = new ShareUtils.AppInfo();
        app.pkgName = youtube.getPackageName();
        MediaJobsTest.waitFor(() -> ShareUtils.getInstance().isVideoAppAvailable(app, false), 5000);
        File v = clip("20240103150000_4.mp4");
        org.robolectric.android.controller.ActivityController<SaveAndShareActivity> screen = Robolectric.buildActivity(SaveAndShareActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SaveAndShareActivity.class).putExtra("extra_video_flag", true)
                        .putExtra("extra_zip_video_path", v.getPath()).putExtra("extra_video_duration", 4000L).putExtra("extra_video_resolution", "160x120")).setup();
        try {
            StartedApp.tap(screen.get().findViewById(R.id.btn_share_youTube));
            final Intent[] shared = new Intent[1];
            MediaJobsTest.waitFor(() -> (shared[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                    && youtube.equals(shared[0].getComponent()), 30000);
            assertNotNull("the video app is started", shared[0]);
            Uri file = shared[0].getParcelableExtra(Intent.EXTRA_STREAM);
            assertTrue(file + " exists", new File(file.getPath()).exists());
        } finally {
            screen.pause().stop().destroy(); // the user leaves the screen: the shared player is released
        }
    }

    /** A 4 s clip of that name in the album's video folder, which the phone's media player plays for 4 s. */
    private static File clip(String name) throws Exception {
        File v = MediaJobsTest.video(new File(StoreManager.videoDir), name, 4);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file://" + v.getPath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
        return v;
    }

    /** The filter screen's intent for video v, as the crop screen opens it (ShareVideoCropActivity.openFilterActivity). */
    private static Intent filterScreen(File v) {
        return new Intent(RuntimeEnvironment.getApplication(), ShareVideoFilterActivity.class)
                .putExtra("share_filter_videopath", v.getPath()).putExtra("share_filter_crop_videopath", v.getPath())
                .putExtra("extra_video_duration", 4000L).putExtra("extra_video_resolution", "160x120")
                .putExtra("extra_video_iskeepquality", false).putExtra("extra_video_support_watermark", false)
                .putExtra("extra_video_iscrop", false).putExtra("extra_video_share", false).putExtra("extra_is_from_playback", false);
    }

    /** Shared with kept quality, a small clip whose copy to the output fails: the screen says so, and opens no share page on a missing file. */
    @Test
    @Config(shadows = MediaJobsTest.DeviceSurfaceView.class)
    public void keptQualityCopyThatFailsIsShownAsAFailure() throws Exception {
        StartedApp.start();
        File v = clip("20240103150000_4.mp4");
        // a folder holds the output's name, so the copy to it fails
        assertTrue(new File(VideoOperateService.getCropVideoTargetName(v.getPath(), false)).mkdirs());
        Intent intent = filterScreen(v).putExtra("extra_video_iskeepquality", true).putExtra("extra_video_share", true);
        ShareVideoFilterActivity a = Robolectric.buildActivity(ShareVideoFilterActivity.class, intent).setup().get();
        a.onWindowFocusChanged(true);
        StartedApp.tap(a.findViewById(R.id.share_video_publish_bt));
        final String failed = a.getString(R.string.share_video_filter_unsupport);
        final Intent[] next = new Intent[1];
        MediaJobsTest.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast())
                || (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 30000);
        assertNull("opened " + next[0], next[0]);
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
    }

    /** The filter screen's video, paused, stays paused when the player then reports its buffer filled. */
    @Test
    @Config(shadows = MediaJobsTest.DeviceSurfaceView.class)
    public void pausedVideoStaysPausedWhenItsBufferFills() throws Exception {
        StartedApp.start();
        File v = clip("20240103140000_4.mp4");
        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Intent intent = filterScreen(v);
        org.robolectric.android.controller.ActivityController<ShareVideoFilterActivity> screen =
                Robolectric.buildActivity(ShareVideoFilterActivity.class, intent).setup();
        final AbsMediaPlayer player = VideoOperateMgr.getInstance().getPlayer();
        MediaJobsTest.waitFor(() -> player.getState() == AbsMediaPlayer.PlayerState.PLAYER_PREPARED, 5000);
        MediaPlayer mp = players.get(players.size() - 1);
        ((MediaPlayer.OnVideoSizeChangedListener) ReflectionHelpers.getField(mp, "mOnVideoSizeChangedListener"))
                .onVideoSizeChanged(mp, 160, 120);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AbsMediaPlayer.PlayerState.PLAYER_PLAYING, player.getState());

        VideoOperateMgr.getInstance().setVideoActive(null, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AbsMediaPlayer.PlayerState.PLAYER_PAUSE, player.getState());
        ((MediaPlayer.OnBufferingUpdateListener) ReflectionHelpers.getField(mp, "mOnBufferingUpdateListener"))
                .onBufferingUpdate(mp, 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mp.isPlaying());
        screen.pause().stop().destroy(); // the user leaves the screen: the shared player is released
    }

    @Test
    public void subtitlesChosenForAPictureComeBackToItsFilterScreen() throws Exception {
        Intent start = StartedApp.start();
        // a photo taken upright, long pressed in the Album tab's pictures, then filter
        SdkCore.getInstance().mediaCacheManager.addFile(MediaJobsTest.image("20240103130000.jpg", 0xff808080, 1080, 1920), false, null);
        MainActivity main = MediaJobsTest.albumTab(start);
        ((Spinner) main.findViewById(R.id.album_mode_spinner)).setSelection(1);
        View pictures = main.findViewById(R.id.album_picture_display);
        MediaJobsTest.waitFor(() -> AlbumScreensTest.cell(pictures, false) != null, 5000);
        View photo = AlbumScreensTest.cell(pictures, false);
        assertTrue(StartedApp.inWindow(photo));
        photo.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        StartedApp.tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.file_filter_btn_lay));
        ImgFilterActivity filter = Robolectric.buildActivity(ImgFilterActivity.class, ServiceJobs.opened(ImgFilterActivity.class)).setup().get();
        for (int id : new int[] {R.id.filter_exposure_bar, R.id.filter_contrast_bar, R.id.filter_gamma_bar,
                R.id.filter_sharpness_bar, R.id.filter_white_balance_bar, R.id.filter_subtitles_btn}) {
            assertTrue(filter.getResources().getResourceEntryName(id) + " in the window", StartedApp.inWindow(filter.findViewById(id)));
        }
        StartedApp.tap(filter.findViewById(R.id.filter_subtitles_btn));
        ShadowActivity.IntentForResult request = shadowOf(filter).getNextStartedActivityForResult();
        assertNotNull(request);
        assertEquals(SubtitlesActivity.class.getName(), request.intent.getComponent().getClassName());

        SubtitlesActivity subtitles = Robolectric.buildActivity(SubtitlesActivity.class, request.intent).setup().get();
        ((EditText) subtitles.findViewById(R.id.etxt_subtitles_zh)).setText("雨夜山路");
        ((EditText) subtitles.findViewById(R.id.etxt_subtitles_en)).setText("Rainy night, mountain road");
        shadowOf(subtitles).clickMenuItem(R.id.action_save_btn);
        assertTrue(subtitles.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(subtitles).getResultCode());

        shadowOf(filter).receiveResult(request.intent, shadowOf(subtitles).getResultCode(), shadowOf(subtitles).getResultIntent());
        TextView shown = (TextView) filter.findViewById(R.id.filter_subtitles_text);
        assertTrue(shown.isShown());
        assertEquals("雨夜山路\nRainy night, mountain road", shown.getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        // the picture as drawn, in the window's coordinates, keeps the photo's 9:16 and stays centred in the window
        // with the subtitles shown (the English line is wider than the picture)
        ImageView picture = (ImageView) filter.findViewById(R.id.filter_image);
        RectF drawn = new RectF(picture.getDrawable().getBounds());
        picture.getImageMatrix().mapRect(drawn);
        int[] at = new int[2];
        picture.getLocationInWindow(at);
        drawn.offset(at[0] + picture.getPaddingLeft(), at[1] + picture.getPaddingTop());
        assertEquals("drawn " + drawn, 9 / 16f, drawn.width() / drawn.height(), 0.05f);
        int window = filter.getWindow().getDecorView().getWidth();
        assertEquals("drawn " + drawn + " in a window " + window + " wide", window / 2f, drawn.centerX(), 1f);
        shown.getLocationInWindow(at);
        Rect pixels = new Rect(); // the picture's pixels, as the subtitles' box lies on whole pixels
        drawn.round(pixels);
        assertTrue("subtitles " + at[0] + "," + at[1] + " " + shown.getWidth() + "x" + shown.getHeight() + " over the picture " + drawn,
                pixels.contains(at[0], at[1], at[0] + shown.getWidth(), at[1] + shown.getHeight()));
        // and centred across it, as in the saved copy: each drawn line within the picture, its middle on the picture's
        for (int i = 0; i < shown.getLineCount(); i++) {
            float left = at[0] + shown.getTotalPaddingLeft() + shown.getLayout().getLineLeft(i);
            float right = at[0] + shown.getTotalPaddingLeft() + shown.getLayout().getLineRight(i);
            assertTrue("line " + i + " of subtitles at " + left + ".." + right + " within the picture " + drawn, left >= drawn.left && right <= drawn.right);
            assertEquals("line " + i + " of subtitles " + at[0] + " " + shown.getWidth() + " wide, middle over the picture " + drawn, drawn.centerX(), (left + right) / 2, 2f);
        }
        // saved as the user does: the copy has the pair drawn (white) whole and centred along its bottom, the photo's grey above it
        shadowOf(filter).clickMenuItem(R.id.action_save_btn);
        Bitmap saved = BitmapFactory.decodeFile(ServiceJobs.opened(ImgFilterDoneActivity.class).getStringExtra("save_img_url"));
        assertEquals(0x80, saved.getPixel(540, 100) & 0xff, 3);
        int[] bottom = new int[1080 * 400];
        saved.getPixels(bottom, 0, 1080, 0, 1520, 1080, 400);
        int first = 1080, last = -1;
        for (int i = 0; i < bottom.length; i++) {
            if ((bottom[i] & 0xe0e0e0) == 0xe0e0e0) { first = Math.min(first, i % 1080); last = Math.max(last, i % 1080); }
        }
        assertTrue("the pair in the saved copy in columns " + first + ".." + last + " of 0..1079", first > 0 && last < 1079);
        assertEquals("the pair's middle in the saved copy", 540, (first + last) / 2f, 8f);
    }
}
