package com.bririrex.app.ui.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The crash handler VApplication installs: details first, then the exit; a failing callback falls back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrashHandlerTest {
    private final List<String> events = new ArrayList<String>();

    @Test
    public void crashReportsDetailsThenExits() {
        CrashHandler handler = CrashHandler.install(RuntimeEnvironment.getApplication(), new CrashHandler.CrashCallback() {
            @Override
            public void onCrash(String details) {
                events.add(details.contains("IllegalStateException: boom") && details.contains("worker") ? "details" : details);
            }

            @Override
            public void onExit() {
                events.add("exit");
            }
        });
        handler.uncaughtException(new Thread("worker"), new IllegalStateException("boom"));
        assertEquals("[details, exit]", events.toString());
    }

    @Test
    public void aFailingCallbackHandsTheCrashToThePreviousHandler() {
        final Throwable[] seen = new Throwable[1];
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                seen[0] = e;
            }
        });
        try {
            CrashHandler handler = CrashHandler.install(RuntimeEnvironment.getApplication(), new CrashHandler.CrashCallback() {
                @Override
                public void onCrash(String details) {
                    throw new RuntimeException("no dataMgr yet");
                }

                @Override
                public void onExit() {
                    events.add("exit");
                }
            });
            RuntimeException crash = new RuntimeException("first");
            handler.uncaughtException(Thread.currentThread(), crash);
            assertTrue(seen[0] == crash && events.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }
}
