package com.bririrex.app.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;


import java.util.Locale;

/**
 * 异步任务执行及若干线程/网络判断
 */
public class TaskExecutor {
    /** 在并行线程池上执行AsyncTask */
    @SafeVarargs
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public static void execute(Runnable r) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(r);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void runTask(AsyncTask task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** 调用方在主线程上：套接字等耗时操作要转到后台任务（后台线程上直接做） */
    public static boolean isReady() {
        return isMainThread();
    }

    /** 界面已结束（或正在结束）时不再做后续处理 */
    public static boolean isBlocked(Activity activity) {
        return activity == null || activity.isFinishing();
    }

    public static boolean isNetworkConnected(Context context) {
        if (context == null) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isOnline(Context context) {
        return isNetworkConnected(context);
    }

    /** 滤镜依赖OpenGL ES 2.0 */
    public static boolean isSupported(Context context) {
        android.app.ActivityManager am = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }

    /** Empties the group and, first, each group in it, so views kept elsewhere (a row holder's) can be added again. */
    public static void clearChildViews(ViewGroup parent) {
        if (parent == null) return;
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof ViewGroup) clearChildViews((ViewGroup) parent.getChildAt(i));
        }
        parent.removeAllViews();
    }

    public static String formatSize(long bytes) {
        return FileUtils.formatSize(bytes);
    }
}
