package com.bririrex.app.sdk.utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 日志工具：输出到logcat，并在设置了日志目录(logPath)后追加写入该目录下的当天日志文件(yyyyMMdd.log)。
 */
public class Logger {
    /** 日志目录，setLogDir设置 */
    public static String logPath;
    private static boolean debugMode = true;
    private static final Object lock = new Object();

    public static void setLogDir(String dir) {
        if (dir != null && dir.endsWith("/")) dir = dir.substring(0, dir.length() - 1);
        logPath = dir;
    }

    public static void setDebug(boolean debug) { debugMode = debug; }
    public static void setDebugMode(boolean debug) { debugMode = debug; }

    public static void log(int level, String tag, String msg) { write(level, tag, msg, null); }
    public static void log(String tag, Object msg) { write(Log.DEBUG, tag, msg, null); }

    public static void v(String tag, Object msg) { write(Log.VERBOSE, tag, msg, null); }
    public static void verbose(String tag, Object msg) { write(Log.VERBOSE, tag, msg, null); }
    public static void d(String tag, Object msg) { write(Log.DEBUG, tag, msg, null); }
    public static void d(String tag, String msg, Throwable t) { write(Log.DEBUG, tag, msg, t); }
    public static void debug(String tag, Object msg) { write(Log.DEBUG, tag, msg, null); }
    public static void debug(String tag, String msg, Throwable t) { write(Log.DEBUG, tag, msg, t); }
    public static void debugException(String tag, Throwable t) { write(Log.DEBUG, tag, null, t); }
    public static void logDebug(String tag, Object msg) { write(Log.DEBUG, tag, msg, null); }
    public static void print(String tag, Object msg) { write(Log.DEBUG, tag, msg, null); }
    public static void logMessage(String tag, Object msg) { write(Log.DEBUG, tag, msg, null); }
    public static void i(String tag, Object msg) { write(Log.INFO, tag, msg, null); }
    public static void info(String tag, Object msg) { write(Log.INFO, tag, msg, null); }
    public static void info(ThreadPoolExecutor executor) { logExecutor(executor); }
    public static void logInfo(String tag, Object msg) { write(Log.INFO, tag, msg, null); }
    public static void w(String tag, Object msg) { write(Log.WARN, tag, msg, null); }
    public static void w(String tag, String msg, Throwable t) { write(Log.WARN, tag, msg, t); }
    public static void warn(String tag, Object msg) { write(Log.WARN, tag, msg, null); }
    public static void warn(String tag, String msg, Throwable t) { write(Log.WARN, tag, msg, t); }
    public static void warning(String tag, Object msg) { write(Log.WARN, tag, msg, null); }
    public static void warning(String tag, String msg, Throwable t) { write(Log.WARN, tag, msg, t); }
    public static void logWarn(String tag, Object msg) { write(Log.WARN, tag, msg, null); }
    public static void e(String tag, Object msg) { write(Log.ERROR, tag, msg, null); }
    public static void e(String tag, String msg, Throwable t) { write(Log.ERROR, tag, msg, t); }
    public static void error(String tag, Object msg) { write(Log.ERROR, tag, msg, null); }
    public static void error(String tag, String msg, Throwable t) { write(Log.ERROR, tag, msg, t); }
    public static void errorWithException(String tag, String msg, Throwable t) { write(Log.ERROR, tag, msg, t); }
    public static void severe(String tag, Object msg) { write(Log.ERROR, tag, msg, null); }
    public static void logError(String tag, Object msg) { write(Log.ERROR, tag, msg, null); }
    public static void exception(String tag, Throwable t) { write(Log.ERROR, tag, null, t); }
    public static void logException(String tag, Throwable t) { write(Log.ERROR, tag, null, t); }
    public static void logException(String tag, String msg, Throwable t) { write(Log.ERROR, tag, msg, t); }
    public static void logThrowable(String tag, Throwable t) { write(Log.ERROR, tag, null, t); }

    public static String getStackTraceString(Throwable t) {
        if (t == null) return "";
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /** 线程池状态 */
    public static void logExecutor(ThreadPoolExecutor executor) {
        if (executor == null) return;
        write(Log.INFO, "ThreadPool", "pool:" + executor.getPoolSize() + " active:" + executor.getActiveCount()
                + " queue:" + executor.getQueue().size() + " done:" + executor.getCompletedTaskCount(), null);
    }

    private static void write(int level, String tag, Object msg, Throwable t) {
        if (msg instanceof Throwable && t == null) {
            t = (Throwable) msg;
            msg = null;
        }
        if (!debugMode && level < Log.INFO) return;
        String text = msg == null ? (t == null ? "null" : String.valueOf(t.getMessage())) : String.valueOf(msg);
        if (tag == null) tag = "Logger";
        if (t != null) Log.println(level, tag, text + "\n" + getStackTraceString(t));
        else Log.println(level, tag, text);
        String dir = logPath;
        if (dir == null) return;
        LogEntry entry = new LogEntry(level, tag, text, t);
        synchronized (lock) {
            File file = new File(dir, new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(entry.timeMillis)) + ".log");
            if (!file.getParentFile().isDirectory()) return;
            FileWriter out = null;
            try {
                out = new FileWriter(file, true);
                out.write(new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(entry.timeMillis))
                        + " " + "VDIWE".charAt(Math.max(0, Math.min(4, level - Log.VERBOSE))) + "/" + entry.tag
                        + " [" + entry.threadName + "] " + entry.message + "\n");
                if (entry.throwable != null) out.write(getStackTraceString(entry.throwable));
            } catch (Exception ignored) {
            } finally {
                IoUtils.closeQuietly(out);
            }
        }
    }
}
