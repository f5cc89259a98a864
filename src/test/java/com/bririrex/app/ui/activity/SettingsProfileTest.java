package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.sync.SyncConfig;
import com.bririrex.app.ui.widget.switcher.Switch;
import com.fennera.gazer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Rules of the settings pages and of the profile editor, through their screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsProfileTest {
    @Before
    public void startApp() throws Exception {
        StartedApp.start();
    }

    @Test
    public void wifiAutoDownloadIsStoredAndOffersBackgroundOnlyWhenOn() {
        SlideSettingActivity activity = Robolectric.buildActivity(SlideSettingActivity.class).setup().get();
        ListView entries = (ListView) activity.findViewById(R.id.setting_entry_list);
        entries.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Switch wifi = (Switch) activity.findViewById(R.id.autodown_onwifi_switch);
        View background = activity.findViewById(R.id.autodown_onbg_layout);

        wifi.setChecked(false);
        StartedApp.tap(wifi); // on
        assertEquals(true, SdkCore.getInstance().dataMgr.config.isAutoDownFileOnWifi);
        assertEquals(SyncConfig.enabled ? View.VISIBLE : View.GONE, background.getVisibility());
        StartedApp.tap(wifi); // off
        assertEquals(false, SdkCore.getInstance().dataMgr.config.isAutoDownFileOnWifi);
        assertEquals(View.GONE, background.getVisibility());

        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.setting_container).getVisibility());
    }

    @Test
    public void blankNicknameIsRefused() throws Exception {
        User user = new User();
        user.nickName = "driver";
        // Only the logged-on user's own profile wires its edit rows.
        user.loginName = "driver";
        user.isLogon = true;
        SplashStartTest.setField(SdkCore.getInstance().userMgr, "currentUser", user);
        UserInfoActivity activity = Robolectric.buildActivity(UserInfoActivity.class,
                ScreensOpenTest.screen(UserInfoActivity.class).putExtra("extra_user", (android.os.Parcelable) user)).setup().get();
        StartedApp.tap(activity.findViewById(R.id.setting_nick_layout));
        shadowOf(Looper.getMainLooper()).idle();
        EditText nick = (EditText) activity.findViewById(R.id.nick_name_edit);
        assertEquals("driver", nick.getText().toString());
        Fragment page = activity.getSupportFragmentManager().getFragments().get(0);

        nick.setText("   ");
        page.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_btn));
        assertNotNull(nick.getError());
        nick.setError(null);
        nick.setText("road runner");
        page.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_btn));
        assertNull(nick.getError());
    }

    /** A profile whose picture is still loading shows the unknown-user picture meanwhile. */
    @Test
    public void avatarShowsTheUnknownUserPictureWhileItsOwnLoads() throws Exception {
        User user = new User();
        user.loginName = "driver";
        user.isLogon = true;
        user.coverPath = "avatar/driver.jpg";
        SplashStartTest.setField(SdkCore.getInstance().userMgr, "currentUser", user);
        UserInfoActivity activity = Robolectric.buildActivity(UserInfoActivity.class,
                ScreensOpenTest.screen(UserInfoActivity.class).putExtra("extra_user", (android.os.Parcelable) user)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        final int[] shapes = new int[1];
        activity.findViewById(R.id.avator_iv).draw(new Canvas() {
            @Override
            public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
                shapes[0]++;
            }
        });
        assertEquals("unknown-user pictures drawn", 1, shapes[0]);
    }

    /** A photo taken for the profile picture: the camera is handed a content Uri to write it to. */
    @Test
    public void avatarPhotoGoesToTheCameraAsAContentUri() throws Exception {
        User user = new User();
        user.loginName = "driver";
        user.isLogon = true;
        SplashStartTest.setField(SdkCore.getInstance().userMgr, "currentUser", user);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA); // the user allowed the camera
        UserInfoActivity activity = Robolectric.buildActivity(UserInfoActivity.class,
                ScreensOpenTest.screen(UserInfoActivity.class).putExtra("extra_user", (android.os.Parcelable) user)).setup().get();
        StartedApp.tap(activity.findViewById(R.id.layout_head));
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1); // "Take a photo"
        Uri out = shadowOf(activity).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", out.getScheme());
    }
}
