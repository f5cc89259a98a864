package com.bririrex.app.ui.activity;

import static com.bririrex.app.ui.activity.ScreensOpenTest.screen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.push.model.VPushMsg;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.ui.fragment.AlbumFragment;
import com.bririrex.app.ui.fragment.AlbumFragment2New;
import com.fennera.gazer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The album, pager, player, filter and region screens open with the extras their callers pass. */
@RunWith(RobolectricTestRunner.class)
public class MediaScreensTest {

    static String image() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.jpg");
        try (FileOutputStream os = new FileOutputStream(f)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        return f.getAbsolutePath();
    }

    @Test
    public void screensOpenWithTheirCallersExtras() throws Exception {
        StartedApp.start();
        Device camera = new Device();
        camera.devUuid = "u";
        camera.bssid = "b";
        SdkCore.getInstance().deviceMgr.getDevList().add(camera);
        String img = image();
        List<Intent> screens = new ArrayList<Intent>();
        screens.add(screen(LivePlayerActivity.class).putExtra("extra_uuid", "u").putExtra("extra_bssid", "b"));
        screens.add(screen(AlbumThumbActivity.class).putExtra("key_delete_mode_id", true).putExtra("key_delete_mode_type", 0));
        screens.add(screen(AlbumThumbActivity2New.class).putExtra("file_list_key", -10).putExtra("title_key", "t")
                .putExtra("is_from_camerasfragment", true));
        screens.add(screen(ImgFilterActivity.class).putExtra("img_url", img).putExtra("enter_doshare_key", false));
        screens.add(screen(ImagePagerActivity.class).putExtra("imgs_extr", new String[] {img}).putExtra("img_pos", 0));
        screens.add(screen(RemoteLiveQiniuPlayerActivity.class));
        screens.add(screen(CreatEventActivity.class));
        screens.add(screen(VideoRegionChooseActivity.class).putExtra("video_region_default_px", 100)
                .putExtra("video_region_default_py", 100).putExtra("video_region_default_w", 5000)
                .putExtra("video_region_default_h", 5000));
        screens.add(screen(NetworkPlayerActivity.class).putExtra("extra_video_URL", img));
        screens.add(screen(ImgFilterDoneActivity.class).putExtra("save_img_url", img));
        screens.add(screen(ImagePagerSelectActivity.class).putExtra("all_res_list", new String[] {img})
                .putExtra("select_max_num", 9).putExtra("start_position", 0));
        screens.add(screen(SharingImageSelectActivity.class).putExtra("select_inter_editpage", true).putExtra("select_max_num", 9));
        screens.add(screen(SharingVedioSelectActivity.class).putExtra("select_inter_editpage", true).putExtra("extra_video_share", true));
        screens.add(screen(SharingExposureSelectActivity.class).putExtra("select_inter_editpage", true));
        screens.add(screen(PlaybackVideoListActivity.class).putExtra("extra_uuid", "u").putExtra("extra_bssid", "b")
                .putExtra("file_list_key", -20).putExtra("is_special_config_cam", true));
        screens.add(screen(DevRemoteEventDetailShowActivity.class).putExtra("extra_uuid", "u").putExtra("extra_bssid", "b"));
        screens.add(screen(LocalPlayerActivity.class).putExtra("extra", new String[] {"/sdcard/v.mp4"}).putExtra("position", 0));
        screens.add(screen(VideoCropActivity.class).putExtra("extra_uuid", "u").putExtra("extra_bssid", "b")
                .putExtra("VideoCropActivity_time_thumb_initial", 0L));
        screens.add(screen(ShareEditActivity.class).putExtra("select_result_list", new String[] {img}));
        screens.add(screen(PlaybackDownFileActivity.class).putExtra("extra_uuid", "u").putExtra("extra_bssid", "b")
                .putExtra("key_playback_name", "v.mp4").putExtra("key_newest_playback_file", true));
        screens.add(screen(PlaybackCropDownActivity.class).putExtra("extra_uuid", "u").putExtra("extra_bssid", "b")
                .putExtra("key_video_cover_url", img).putExtra("key_playback_name", "v.mp4"));
        VPushMsg parkingAlarm = new VPushMsg();
        parkingAlarm.msgType = 4;
        parkingAlarm.extend = "{\"latitude\":22.5,\"longitude\":113.9,\"time\":0,\"picName\":\"p.jpg\",\"parkingtype\":1,\"devbssid\":\"b\"}";
        screens.add(screen(CameraAlarmDetailActivity.class).putExtra("extra_vPushMsg", (Serializable) parkingAlarm));
        screens.add(screen(ShareImagePagerActivity.class).putStringArrayListExtra("imgs_extr", new ArrayList<String>(Arrays.asList(img)))
                .putExtra("img_pos", 0));
        for (Class<? extends Activity> type : new Class[] {H265PreviewActivity.class, MineShareActivity.class, SubtitlesActivity.class}) {
            screens.add(screen(type));
        }
        List<String> failed = new ArrayList<String>();
        for (Intent intent : screens) {
            try {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                // as on a device, a screen that finishes in onCreate is destroyed without resuming
                org.robolectric.android.controller.ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).create();
                if (!c.get().isFinishing()) {
                    c.start().postCreate(null).resume().visible().pause().stop();
                }
                c.destroy();
            } catch (Throwable e) {
                failed.add(intent.getComponent().getShortClassName() + ": " + e);
            }
        }
        assertTrue(failed.toString(), failed.isEmpty());
    }

    @Test
    public void albumTabsOpen() throws Exception {
        StartedApp.start();
        AlbumFragment2New legacy = new AlbumFragment2New();
        for (AlbumFragment tab : new AlbumFragment[] {new AlbumFragment(), legacy}) {
            TestActivity host = Robolectric.buildActivity(TestActivity.class).setup().get();
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        }
        legacy.setEditMode(true);
        assertTrue(legacy.isEditMode);
        assertTrue(legacy.onBackPressed());
        assertTrue(!legacy.isEditMode);
    }

    @Test
    public void regionStaysInsideTheFrame() throws Exception {
        StartedApp.start();
        VideoRegionChooseActivity unknown = Robolectric.buildActivity(VideoRegionChooseActivity.class,
                screen(VideoRegionChooseActivity.class)).create().get();
        assertArrayEquals(new int[] {0, 0, 10000, 10000}, unknown.region);

        VideoRegionChooseActivity a = Robolectric.buildActivity(VideoRegionChooseActivity.class,
                screen(VideoRegionChooseActivity.class).putExtra("video_region_default_px", 8000)
                        .putExtra("video_region_default_py", 0).putExtra("video_region_default_w", 5000)
                        .putExtra("video_region_default_h", 20000)).create().get();
        assertArrayEquals(new int[] {8000, 0, 2000, 10000}, a.region);
        a.region[0] = 9000;
        a.clamp(0);
        assertEquals(8000, a.region[0]);
    }

    @Test
    public void eventNeedsATitle() throws Exception {
        StartedApp.start();
        User user = new User(); // ShareHandler opens this screen only for a user with a contact
        user.temporaryContact = "86-13800000000";
        SplashStartTest.setField(SdkCore.getInstance().userMgr, "currentUser", user);
        CreatEventActivity a = Robolectric.buildActivity(CreatEventActivity.class, screen(CreatEventActivity.class)).setup().get();
        assertNull(a.buildEvent());
        ((EditText) a.findViewById(R.id.event_title_edit)).setText(" trip ");
        assertEquals("trip", a.buildEvent().resfrag.title);
    }

    @Test
    public void cropOfAFileTheCameraNoLongerListsCloses() throws Exception {
        StartedApp.start();
        Device camera = new Device(); // known but not connected, its playback list empty
        camera.devUuid = "u";
        camera.bssid = "b";
        SdkCore.getInstance().deviceMgr.getDevList().add(camera);
        // the caller's cover is the camera's thumbnail, not a file on the phone
        Intent intent = screen(PlaybackCropDownActivity.class).putExtra("extra_uuid", "u").putExtra("extra_bssid", "b")
                .putExtra("key_video_cover_url", "/sdcard/none_T.jpg").putExtra("key_playback_name", "v.mp4");
        org.robolectric.android.controller.ActivityController<PlaybackCropDownActivity> c =
                Robolectric.buildActivity(PlaybackCropDownActivity.class, intent).create();
        assertTrue(c.get().isFinishing());
        c.destroy();
    }

    @Test
    public void sharePagerWithNothingToShowOpens() throws Exception {
        StartedApp.start();
        // from the share list (stem_from 2) with no paths, while the share list holds nothing yet
        Intent intent = screen(ImagePagerSelectActivity.class).putExtra("stem_from", 2).putExtra("select_max_num", 9);
        ImagePagerSelectActivity a = Robolectric.buildActivity(ImagePagerSelectActivity.class, intent).setup().get();
        assertTrue(!a.isFinishing());
    }

    /** Plain host for the album and road tabs. */
    public static class TestActivity extends AbsActionbarActivity {
        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            setTheme(R.style.Theme_AppCompat_Light_DarkActionBar);
            super.onCreate(savedInstanceState);
        }

        @Override
        protected boolean isDeviceConnectionRequired() {
            return false;
        }
    }
}
