package com.bririrex.app.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.graphics.ColorUtils;
import android.view.View;
import android.widget.TextView;

import com.bririrex.app.PhoneHost;
import com.bririrex.app.sdk.utils.ThreadPoolManager;

import gazer.standin.BackendServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.time.Duration;

/** Starts the app as a user does (splash, permissions allowed) so its screens can be opened. */
final class StartedApp {
    private StartedApp() {
    }

    static ActivityController<SplashActivity> launchSplash() throws IOException {
        return launchSplash(true);
    }

    /** server false: a start on a phone that reaches no server (the backend stand-in not started). */
    static ActivityController<SplashActivity> launchSplash(boolean server) throws IOException {
        // the app's start has its backend, as AppStart starts it
        if (server) BackendServer.start();
        // A start in a test is a fresh process's start: the thread pool, static and so outliving
        // Robolectric's reset, takes no more work from earlier starts, and a new one counts its
        // rejected tasks from zero; the earlier start's services, and its other processes (the sync
        // process), end with it.
        PhoneHost.endProcesses();
        ThreadPoolManager.getInstance().getExecutor().shutdown();
        ReflectionHelpers.setStaticField(ThreadPoolManager.class, "instance", null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        PhoneHost.hasGpu();
        return Robolectric.buildActivity(SplashActivity.class).setup();
    }

    /** Runs the main looper, letting the app's threads work, until an activity is started. */
    static Intent nextStarted(long waitMs) throws InterruptedException {
        long end = System.currentTimeMillis() + waitMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            PhoneHost.runStartedServices();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(20);
        }
        return null;
    }

    /** Runs the start until the splash hands over; returns the intent of the screen it opened. */
    static Intent start() throws InterruptedException, IOException {
        return start(true);
    }

    static Intent start(boolean server) throws InterruptedException, IOException {
        ActivityController<SplashActivity> splash = launchSplash(server);
        Intent next = nextStarted(20000);
        splash.pause().stop().destroy();
        return next;
    }

    /** Taps a control as a user does: it must be shown, drawn (not 0 px) and inside its window. */
    static void tap(View control) {
        assertTrue(control + " is not shown", control.isShown());
        assertTrue(control + " is 0 px or outside the window", inWindow(control));
        control.performClick();
    }

    /** Whether a view is drawn (not 0 px) and inside its window. */
    static boolean inWindow(View view) {
        Rect seen = new Rect();
        View window = view.getRootView();
        return view.getGlobalVisibleRect(seen) && seen.intersect(0, 0, window.getWidth(), window.getHeight());
    }

    /** Asserts that a text (its hint while empty) reads at 4.5:1 at least on the solid colour under it: its own background's
     *  or the nearest ancestor's, in its current state, else the light window's. */
    static void readable(TextView text) {
        int under = 0xfffafafa;
        for (View v = text; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            Drawable d = v.getBackground() == null ? null : v.getBackground().getCurrent();
            if (d instanceof ColorDrawable || d instanceof GradientDrawable && ((GradientDrawable) d).getColor() != null) {
                under = d instanceof ColorDrawable ? ((ColorDrawable) d).getColor()
                        : ((GradientDrawable) d).getColor().getColorForState(d.getState(), 0);
                break;
            }
        }
        boolean hint = text.getText().length() == 0 && text.getHint() != null;
        int color = hint ? text.getCurrentHintTextColor() : text.getCurrentTextColor();
        double ratio = ColorUtils.calculateContrast(color, under);
        assertTrue((hint ? text.getHint() : text.getText()) + String.format(": #%08x on #%08x, %.2f:1", color, under, ratio), ratio >= 4.5);
    }
}
