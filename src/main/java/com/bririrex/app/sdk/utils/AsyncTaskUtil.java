/*
 * Runs AsyncTask instances concurrently by sending them, on Honeycomb and later, to the platform's
 * shared thread pool, which is set up at class load. Older versions fall back to plain execute.
 * When the pool rejects a task it drops the oldest waiting task instead of throwing.
 */
package com.bririrex.app.sdk.utils;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * AsyncTask工具类
 */
public class AsyncTaskUtil {
	public static Executor parallelExecutor = null;

	static {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			parallelExecutor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;

			// On a full pool this handler evicts the oldest queued task to make room, so execute
			// never sees a rejection exception from this pool.
			if (parallelExecutor instanceof ThreadPoolExecutor) {
				((ThreadPoolExecutor)parallelExecutor).setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardOldestPolicy());
			}
		}
	}

	/**
	 * 让AsyncTask并发执行，HONEYCOMB
	 * 
	 * @param task
	 */
	@SuppressLint("NewApi")
	public static void execute(AsyncTask task) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			task.execute();
		} else {
			task.executeOnExecutor(parallelExecutor);
		}
	}
}
