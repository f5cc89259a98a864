/*
 * Runs doStep on one owning thread for as long as start calls keep arriving. After each step the
 * thread sleeps stepInterval (10000 ms); a start during that sleep interrupts it and another step
 * follows at once, while an uninterrupted sleep ends the run. When nothing is running, start
 * launches a thread through the set executor, or through a new Thread if there is no executor or
 * submitting fails. stop clears the owner and interrupts it.
 */
package com.bririrex.app.sdk.utils;

import java.util.concurrent.ExecutorService;

/**
 * 带有步进功能的Runnable
 * 
 */
public abstract class StepTask implements Runnable {
	///线程是否没启动或者已经结束
	private volatile boolean stopped = true;
	private volatile boolean sleeping = true;
	///执行步进的间隔
	private long stepInterval = 10000L; 
	///超时时间，在超时时间内没调度到run，就要插入它
	private long timeout = stepInterval/2;
	/** 
	 * 为了将ready的线程与刚启动的线程区分开来，从而避免新线程在执行前被误终止的可能，
	 * 新线程在执行完成run的第一句代码前，starting标志为true
	 */
	private volatile boolean starting = false;
	private volatile Thread thread;
	private ExecutorService executor;
	private String name;
	private long lastStepTime;

	public StepTask(String name) {
		this.name = "VStepRunnable_"+name;
	}

	@Override
	public final void run() {
		// The pool thread that picks up a freshly submitted task claims ownership, and any run
		// call on a different thread returns at once.
		if (starting) {
			starting = false;
			thread = Thread.currentThread();
		}
		
		if (!Thread.currentThread().equals(thread)) {
			return;
		}
		
		Logger.log(2, name,"runnable is start...");
		try {
			while (!stopped) {
				updateStepTime();
				doStep();
				if (sleepInterval()) {// 睡眠正常结束则退出，被interrupt则立即继续步进
					break;
				}
			}
		} catch (Exception e) {
			Logger.log(6, name,"runnable is Exception " + e.getMessage() + "\n" + Logger.getStackTraceString(e));
		}
		Logger.log(2, name,"runnable is end...");
		// Only the current owner marks the task stopped, so a thread replaced through stop
		// followed by a new start cannot stop its successor.
		if (Thread.currentThread().equals(thread)) {
			stopped = true;
		}
	}

	public abstract void doStep();

	/**
	 * 在步进时调用，防止任务超时停止
	 */
	public void updateStepTime() {
		lastStepTime = System.currentTimeMillis();
	}

	public void setExecutor(ExecutorService exe) {
		this.executor = exe;
	}

	public void start() {
		if (stopped) {
			synchronized (name) {
				if (stopped) {
					stopped = false;
					sleeping = false;
					if (executor != null && !executor.isShutdown()) {
						try {
							starting = true;
							executor.submit(this);
						} catch (Exception e) {// executor直接出资源耗尽错误
							starting = false;
							thread = new Thread(this, name);
							thread.start();
						}
					} else {
						starting = false;
						thread = new Thread(this, name);
						thread.start();
					}
				}
			}
		} else if (thread != null && (sleeping || System.currentTimeMillis() - lastStepTime > timeout)) {
			// With the default 5000 ms timeout, a start six seconds after the last step interrupts
			// even a doStep that is still running. The following sleep then throws at once and
			// another step runs.
			thread.interrupt();
		}
	}

	private boolean sleepInterval() {
		boolean success = true;
		if (stopped || !Thread.currentThread().equals(thread)) {
			return true;
		}

		try {
			sleeping = true;
			Thread.sleep(stepInterval);
		} catch (Exception e) {
			success =  false;
		} finally {
			sleeping = false;
		}
		return success;
	}

	public void stop() {
		stopped = true;
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
	}

}
