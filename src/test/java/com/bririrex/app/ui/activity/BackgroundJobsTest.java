package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.bririrex.app.PhoneHost;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.ui.service.ShakeHandsService;
import com.fennera.gazer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The jobs that run beside the screens: the background download, in the app's sync process. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /** The main screen's tab at index, tapped once the pager has its pages. */
    static void tab(MainActivity main, int index) throws Exception {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        MediaJobsTest.waitFor(() -> pager.getAdapter() != null, 5000);
        StartedApp.tap(((ViewGroup) ((ViewGroup) main.findViewById(R.id.main_tabs)).getChildAt(0)).getChildAt(
                index < 0 ? pager.getAdapter().getCount() - 1 : index));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Settings, General, opened from the Mine tab. */
    static SlideSettingActivity general(MainActivity main) throws Exception {
        tab(main, -1);
        ServiceJobs.scrollTo(main.findViewById(R.id.setting_table_row));
        StartedApp.tap(main.findViewById(R.id.setting_table_row));
        SlideSettingActivity settings = CameraSteps.open(ServiceJobs.opened(SlideSettingActivity.class), SlideSettingActivity.class);
        ((ListView) settings.findViewById(R.id.setting_entry_list)).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    @Test
    public void atHomeTheSyncProcessDownloadsTheBoundCamerasFiles() throws Exception {
        CameraSteps.startCamera();
        PhoneHost.mountStorage();
        // downloads on Wi-Fi off while the camera is added and connected, so the app doesn't fetch its files then
        StartedApp.tap(general(Robolectric.buildActivity(MainActivity.class, StartedApp.start()).setup().get())
                .findViewById(R.id.autodown_onwifi_switch));
        MainActivity main = CameraSteps.addCamera();
        CameraSteps.connect(main).finish();
        // the app is done connecting: it told the camera's listeners, which start the keep-alive service
        MediaJobsTest.waitFor(() -> PhoneHost.running(ShakeHandsService.class), 30000);
        // then on again, and in the background too
        SlideSettingActivity settings = general(main);
        StartedApp.tap(settings.findViewById(R.id.autodown_onwifi_switch));
        shadowOf(Looper.getMainLooper()).idle();
        StartedApp.tap(settings.findViewById(R.id.autodown_onbg_switch));

        // later at home: the app's start starts its sync process, and a Wi-Fi scan finds the camera
        PhoneHost.joinHome();
        Intent start = StartedApp.start();
        PhoneHost.scan();
        MediaJobsTest.waitFor(() -> SdkCore.getInstance().mediaCacheManager.videoDao.countFinished() == 3, 60000);
        MainActivity later = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        tab(later, 3);
        GridView album = (GridView) later.findViewById(R.id.album_video_display).findViewById(R.id.gridview);
        int[] clips = new int[1];
        MediaJobsTest.waitFor(() -> {
            clips[0] = 0;
            for (int i = 0; album.getAdapter() != null && i < album.getAdapter().getCount(); i++) {
                if (album.getAdapter().getItem(i) != null) clips[0]++; // the rest are the days' headers
            }
            return clips[0] == 3;
        }, 5000);
        assertEquals("the card's three clips", 3, clips[0]);
    }
}
