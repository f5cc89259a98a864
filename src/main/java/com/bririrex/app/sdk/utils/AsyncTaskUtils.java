package com.bririrex.app.sdk.utils;

import android.os.AsyncTask;

/**
 * AsyncTask并行执行
 */
public class AsyncTaskUtils {
    @SafeVarargs
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
