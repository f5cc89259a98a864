package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.service.MsgListener;
import com.fennera.gazer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.TimerTask;

/** The start: splash, its waits (init, ad countdown), the ad kept from an earlier start, the forced phone binding, then the main tabs. */
@RunWith(RobolectricTestRunner.class)
public class SplashStartTest {
    private final boolean overseas = GlobalConfig.overseas;
    private ActivityController<SplashActivity> splash;

    @After
    public void tearDown() {
        GlobalConfig.overseas = overseas;
        if (splash != null) splash.pause().stop().destroy();
    }

    static Intent next(long waitMs) throws InterruptedException {
        return StartedApp.nextStarted(waitMs);
    }

    static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static void setField(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    @Test
    public void splashRunsToMainScreenWithItsTabs() throws Exception {
        splash = StartedApp.launchSplash();
        Intent main = next(20000);
        assertNotNull("splash started nothing", main);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        Activity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertNotNull(pager.getAdapter());
        assertTrue(pager.getAdapter().getCount() >= 3);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            assertNotNull(((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(i));
        }
    }

    /** Storage refused at the system's prompt: the app says why and, from its dialog, asks again; allowed then, it starts. */
    @Test
    public void refusedStorageIsAskedForAgainFromTheDialog() throws Exception {
        gazer.standin.BackendServer.start();
        splash = Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(splash.get()).getLastRequestedPermission();
        int[] refused = new int[asked.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        splash.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, refused);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView why = (TextView) dialog.findViewById(R.id.info_text), again = (TextView) dialog.findViewById(R.id.confirm_btn);
        assertEquals("Grant the permission in Settings", why.getText().toString());
        int[] whyAt = new int[2], againAt = new int[2];
        why.getLocationInWindow(whyAt);
        again.getLocationInWindow(againAt);
        assertTrue(why.getHeight() > 0 && whyAt[1] + why.getHeight() <= againAt[1]);
        assertEquals("Ask again", again.getText().toString());
        assertEquals("Got it", ((TextView) dialog.findViewById(R.id.cancel_btn)).getText().toString());
        StartedApp.tap(again);
        assertNotSame(asked, asked = shadowOf(splash.get()).getLastRequestedPermission());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] allowed = new int[asked.requestedPermissions.length];
        splash.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, allowed);
        assertNotNull(ServiceJobs.opened(MainActivity.class));
    }

    @Test
    public void adFetchedAtOneStartShowsAtTheNextAndATapOpensItsLink() throws Exception {
        // the first start's main screen asks the backend for the ad and keeps it with its image
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, StartedApp.start()).setup();
        MediaJobsTest.waitFor(() -> SdkCore.getInstance().adManager.isAdReady(), 15000);
        home.pause().stop().destroy();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;

        splash = StartedApp.launchSplash();
        SplashActivity activity = splash.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_ll).getVisibility());
        assertNotNull(((ImageView) activity.findViewById(R.id.iv_ad)).getDrawable());
        // the ad holds the splash; once the start's work is done its skip ring shows
        MediaJobsTest.waitFor(() -> activity.findViewById(R.id.tv_step_skip).getVisibility() == View.VISIBLE, 20000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        StartedApp.tap(activity.findViewById(R.id.iv_ad));
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8080/ad/bootscreen.html", web.getStringExtra("web_url"));
    }

    @Test
    public void adCountdownEndsOneTickAfterReachingZero() throws Exception {
        splash = StartedApp.launchSplash();
        SplashActivity activity = splash.get();
        Class<?> type = Class.forName(SplashActivity.class.getName() + "$AdCountdownTask");
        java.lang.reflect.Constructor<?> c = type.getDeclaredConstructor(SplashActivity.class, long.class);
        c.setAccessible(true);
        TimerTask task = (TimerTask) c.newInstance(activity, 2L);
        task.run();
        task.run();
        assertFalse((Boolean) field(activity, "adTimeUp"));
        task.run();
        assertTrue((Boolean) field(activity, "adTimeUp"));
    }

    @Test
    public void forcedPhoneBindingOpensVerifyScreenOnlyWithoutContact() throws Exception {
        GlobalConfig.overseas = false;
        splash = StartedApp.launchSplash();
        SplashActivity activity = splash.get();
        assertNotNull(next(20000)); // init done: the listener is registered
        MsgListener listener = (MsgListener) field(activity, "msgListener");
        User user = new User();
        user.temporaryContact = "86-13800000000";
        setField(SdkCore.getInstance().userMgr, "currentUser", user);

        listener.onMessage(655620, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertTrue(started == null || !VerfyPhoneActivity.class.getName().equals(started.getComponent().getClassName()));

        user.temporaryContact = null;
        VerfyPhoneActivity.isShowing = false;
        listener.onMessage(655620, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent verify = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (verify != null && !VerfyPhoneActivity.class.getName().equals(verify.getComponent().getClassName())) {
            verify = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(verify);
        assertEquals(2, verify.getIntExtra("extra_bind_phone_type", 0));
        VerfyPhoneActivity.isShowing = false;
    }
}
