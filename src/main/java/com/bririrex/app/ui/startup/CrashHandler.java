package com.bririrex.app.ui.startup;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Uncaught-exception handler of the app: it hands the crash details (thread and stack trace)
 * to the callback, then lets the callback end the process. If the callback itself fails, the
 * handler that was installed before gets the exception.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public interface CrashCallback {
        void onCrash(String details);

        void onExit();
    }

    private final CrashCallback callback;
    private final Thread.UncaughtExceptionHandler previous;

    private CrashHandler(CrashCallback callback, Thread.UncaughtExceptionHandler previous) {
        this.callback = callback;
        this.previous = previous;
    }

    /** The handler to set as default; it remembers the current default. */
    public static CrashHandler install(Context context, CrashCallback callback) {
        return new CrashHandler(callback, Thread.getDefaultUncaughtExceptionHandler());
    }

    public static String describe(Thread thread, Throwable ex) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println("Crash in thread " + (thread == null ? "?" : thread.getName()) + ":");
        ex.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            callback.onCrash(describe(thread, ex));
            callback.onExit();
        } catch (Throwable t) {
            if (previous != null) previous.uncaughtException(thread, ex);
        }
    }
}
