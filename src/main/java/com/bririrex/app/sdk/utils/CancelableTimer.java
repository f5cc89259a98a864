/*
 * A named java.util.Timer whose cancel also purges the task queue, so cancelled tasks are dropped
 * from it at once.
 */
package com.bririrex.app.sdk.utils;

import java.util.Timer;

/**
 * 可用于取消重复执行任务的Timer，避免在调用cancel后继续执行。
 * 
 */
public class CancelableTimer extends Timer {
	private boolean cancelled = false;

	public CancelableTimer(String name) {
		super(name);
	}

	/**
	 * 取消Timer并清除已取消的任务。
	 */
	@Override
	public void cancel() {
		cancelled = true;
		super.cancel();
		super.purge();
	}

}
