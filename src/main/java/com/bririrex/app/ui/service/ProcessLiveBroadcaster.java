/*
 * Periodically broadcasts an intent marking the UI process as alive, using one static timer that
 * start replaces and stop cancels. The first broadcast goes out after liveIntervalMs (1000 ms),
 * then repeats every SyncConfig.LIVE_PERIOD_MS.
 */
package com.bririrex.app.ui.service;

import android.content.Intent;

import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.sync.SyncConfig;
import com.bririrex.app.sdk.utils.CancelableTimer;

import java.util.TimerTask;

public class ProcessLiveBroadcaster {
	public static CancelableTimer liveTimer;
	private static long liveIntervalMs = 1000;

	/**
	 * 启动ui进程存活信息广播
	 */
	public static void startLiveBroadcast() {
		TimerTask liveTask = new TimerTask() {
			@Override
			public void run() {
				Intent intent = new Intent("vyou_action_name_ui_process_live");
				intent.putExtra(SyncConfig.EXTRA_LIVE, true);
				VApplication.getAppContext().sendBroadcast(intent);
			}
		};
		// Cancelling any earlier timer first keeps a single broadcaster running when start is
		// called repeatedly.
		stopLiveBroadcast();
		liveTimer = new CancelableTimer("broadcast_ui_process_live_timer");
		liveTimer.schedule(liveTask, liveIntervalMs, SyncConfig.LIVE_PERIOD_MS);
	}

	/**
	 * 停止ui进程存活信息广播
	 */
	public static void stopLiveBroadcast() {
		if (liveTimer != null) {
			liveTimer.cancel();
			liveTimer = null;
		}
	}
}
