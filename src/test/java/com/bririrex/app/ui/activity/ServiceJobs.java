package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.fennera.gazer.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/** The start of the service jobs: the app started against the backend stand-in, a user signed up and logged in. */
final class ServiceJobs {
    private ServiceJobs() {
    }

    private static Intent main;

    /** Starts the app (with the backend stand-in), and logs a new user in as the log-in screen does; the main screen's intent. */
    static Intent startLoggedIn(String email) throws Exception {
        logIn(email, StartedApp.start());
        return main;
    }

    /** Logs a new user in as the log-in screen does, in the app that start (the main screen's intent) began. */
    static void logIn(String email, Intent start) throws Exception {
        main = start;
        User user = new User();
        user.loginName = email;
        user.plainPassword = "secret1";
        int result = Executors.newSingleThreadExecutor().submit(() -> {
            SdkCore.getInstance().userMgr.registerUser(user);
            return SdkCore.getInstance().userMgr.loginUser(user);
        }).get();
        assertEquals(0, result);
        assertTrue(SdkCore.getInstance().userMgr.isLogon());
    }

    static void idleUntil(Callable<Boolean> done) throws Exception {
        MediaJobsTest.waitFor(done, 20000);
    }

    /** The app's AsyncTasks have all ended: the pool they share runs and holds none. */
    static boolean asyncTasksEnded() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }

    /** The next screen that the app started, skipping others; fails when none of that type was. */
    static Intent opened(Class<? extends Activity> type) throws Exception {
        Intent[] found = new Intent[1];
        idleUntil(() -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) found[0] = i;
            }
            return found[0] != null;
        });
        assertNotNull("opens " + type.getSimpleName(), found[0]);
        return found[0];
    }

    /** The text of the toast shown last: ToastUtil shows one toast again with each new text. */
    static String toast() {
        android.widget.Toast latest = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (latest == null) return null;
        android.view.View view = latest.getView();
        android.widget.TextView message = view == null ? null : (android.widget.TextView) view.findViewById(android.R.id.message);
        return message != null ? message.getText().toString() : org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    /** Scrolls the page that holds a control until the control shows, as a user does before a tap. */
    static void scrollTo(android.view.View control) {
        control.requestRectangleOnScreen(new android.graphics.Rect(0, 0, control.getWidth(), control.getHeight()), true);
    }

    /** A number's word: a label beside it (in the number's own box) that is shown and inside the window. */
    static void assertWordBeside(android.view.View number, int word) {
        android.view.ViewGroup box = (android.view.ViewGroup) number.getParent();
        String text = number.getResources().getString(word);
        for (int i = 0; i < box.getChildCount(); i++) {
            android.view.View label = box.getChildAt(i);
            if (label instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) label).getText())) {
                assertTrue(text + " is not shown inside the window", label.isShown() && StartedApp.inWindow(label));
                return;
            }
        }
        org.junit.Assert.fail(text + " is not beside the number " + ((android.widget.TextView) number).getText());
    }

    /** The main screen on its Mine tab, as a tap on the tab strip shows it. */
    static org.robolectric.android.controller.ActivityController<MainActivity> mineTab() throws Exception {
        org.robolectric.android.controller.ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, main).setup();
        MainActivity a = screen.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        BackgroundJobsTest.tab(a, -1);
        idleUntil(() -> a.findViewById(R.id.setting_table_row) != null);
        return screen;
    }

    /** Taps a row of the Mine tab on the main screen, as it shows there; the main screen then closes. */
    static void tapMineRow(int row) throws Exception {
        org.robolectric.android.controller.ActivityController<MainActivity> screen = mineTab();
        android.view.View shown = screen.get().findViewById(row);
        assertTrue("the row shows", shown.isShown());
        scrollTo(shown);
        StartedApp.tap(shown);
        shadowOf(Looper.getMainLooper()).idle();
        screen.pause().stop().destroy();
    }
}
