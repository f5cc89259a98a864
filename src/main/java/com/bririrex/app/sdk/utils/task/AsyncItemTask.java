/*
 * Runs doInBackground on a thread pool and then onPostExecute through a Handler, which is the main
 * looper by default. Cancellation works by id: cancel moves taskId forward, and a TaskRunnable
 * carrying an older id returns at its next step without delivering. Each task with a non-null key
 * goes into a static registry, so cancelTasks(key) cancels every task made with that key. execute
 * cancels the previous run before it schedules a new one.
 */
package com.bririrex.app.sdk.utils.task;

import android.os.Handler;
import android.os.Looper;

import com.bririrex.app.sdk.utils.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AsyncItemTask<Params,Result> {

	/**
	 * Per instance, not static, so ids count only within one task; the first taskId is 1 and the
	 * sequence moves on to 2.
	 */
	private final AtomicInteger sequence = new AtomicInteger(1);
	private int taskId = sequence.getAndIncrement();
	private TaskRunnable taskRunnable;
	private Params params;
	private Result result;
	private String key;

	private static ThreadPoolExecutor sharedExecutor;
	private ThreadPoolExecutor executor;
	private Handler handler;

	/**
	 * Holds a reference to every keyed task until cancelTasks removes that key's set.
	 */
	private static final HashMap<String, HashSet<AsyncItemTask>> tasksByKey = new HashMap<String, HashSet<AsyncItemTask>>();
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public AsyncItemTask(String jobKey) {
		this (null, null, jobKey);
	}

	public AsyncItemTask(ThreadPoolExecutor executor, Handler handler, String jobKey)
	{
		this.executor = executor;
		this.handler = handler;
		key = jobKey;

		if (this.executor == null) {
			this.executor = AsyncItemTask.getDefaultExecutor();
		}

		if (this.handler == null) {
			this.handler = mainHandler;
		}
		AsyncItemTask.registerTask(jobKey, this);
	}

	private class TaskRunnable implements Runnable {
		int taskId;
		Params params;
		Result output;

		/**
		 * The normal cycle runs IDLE(4) to PREPARING(0) to RUNNING(1) to SWITCHING_TO_UI(2) to
		 * UI(3), then back to IDLE.
		 */
		private static final int TASKRUNNABLE_IDLE = 4,
				TASKRUNNABLE_PREPARING = 0,
				TASKRUNNABLE_RUNNING = 1,
				TASKRUNNABLE_SWITCHING_TO_UI = 2,
				TASKRUNNABLE_UI = 3;

		private int state;

		private TaskRunnable(int taskId, Params params) {
			this.state = TASKRUNNABLE_IDLE;
			this.taskId = taskId;
			this.params = params;
		}

		private void schedule()
		{
			state = TASKRUNNABLE_PREPARING;
			executor.submit(taskRunnable);
		}

		@Override
		public void run()
		{
			// Checked at each entry, on the worker pass and on the handler pass. Example: execute
			// sets taskId to 2 and the runnable also holds 2; a cancel during doInBackground moves
			// taskId to 3, so the handler pass sees 2 != 3 and skips onPostExecute.
			if (taskId != AsyncItemTask.this.taskId)
				return;

			switch (state) {
				case TASKRUNNABLE_IDLE:
					break;
				case TASKRUNNABLE_PREPARING:
					state = TASKRUNNABLE_RUNNING;
					output = doInBackground(params);
					result = output;
					state = TASKRUNNABLE_SWITCHING_TO_UI;
					// The direct call enters the SWITCHING_TO_UI branch on the worker thread,
					// which posts this runnable to the handler.
					run();
					break;
				case TASKRUNNABLE_RUNNING:
					break;
				case TASKRUNNABLE_SWITCHING_TO_UI:
					state = TASKRUNNABLE_UI;
					// The posted run comes back in with state UI on the handler's thread.
					handler.post(this);
					break;
				case TASKRUNNABLE_UI:
					onPostExecute(output);
					state = TASKRUNNABLE_IDLE;
					break;
				default:
					break;
			}
		}
	}


	protected abstract Result doInBackground(Params params);
	protected abstract void onPostExecute(Result result);

	protected void onPreExecute(Params params) {
	}


	/**
	 * Cancels any pending run of this task and executes it with the given params
	 *
	 * @param params
	 */
	public void execute(Params params)
	{
		// Moves taskId forward first, so any runnable still in flight from an earlier execute
		// drops its result.
		cancel();
		this.params = params;
		result = null;
		taskRunnable = new TaskRunnable(taskId, params);
		// Runs on the calling thread before the work is submitted.
		onPreExecute(params);
		taskRunnable.schedule();
	}

	/**
	 * cancel this task if not finished execution
	 */
	public void cancel()
	{
		// Does not interrupt the thread: doInBackground keeps running and result may still be set,
		// but onPostExecute is skipped.
		taskId = sequence.getAndIncrement();
	}


	public static final String randomKey(){
		return StringUtils.randomString(7);
	}


	private static void registerTask(String key, AsyncItemTask task) {

		if (key == null || task == null) {
			return;
		}

		synchronized (tasksByKey) {
			HashSet<AsyncItemTask> tasks = tasksByKey.get(key);
			if (tasks == null) {
				tasks = new HashSet<>();
				tasksByKey.put(key, tasks);
			}

			tasks.add(task);
		}
	}


	public static void cancelTasks(String key) {
		synchronized (tasksByKey) {
			// The key's set is removed, so a task is reached only by the first cancelTasks call
			// for its key; registration happens only in the constructor.
			HashSet<AsyncItemTask> tasks = tasksByKey.remove(key);
			if (tasks != null) {
				for (AsyncItemTask task : tasks) {
					task.cancel();
				}
			}
		}
	}


	private static ThreadPoolExecutor getDefaultExecutor() {

		if (sharedExecutor == null) {
			synchronized (AsyncItemTask.class) {
				if (sharedExecutor == null) {

					int numCores = Runtime.getRuntime().availableProcessors();
					LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>(128);
					ThreadFactory threadFactory = new ThreadFactory() {
						private final AtomicInteger atomicInteger = new AtomicInteger(1);

						@Override
						public Thread newThread(Runnable r) {
							return new Thread(r, "VItemTask #" + atomicInteger.getAndIncrement());
						}
					};

					// On 4 cores this gives 5 core threads and a maximum of 9, but extra threads
					// are added only once the 128-slot queue is full, and they stop after 1 second
					// idle.
					sharedExecutor = new ThreadPoolExecutor(numCores+1, numCores*2+1, 1L, TimeUnit.SECONDS, queue, threadFactory);
					// When the queue and the maximum thread count are both full, the oldest queued
					// task is dropped and never reaches onPostExecute.
					sharedExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardOldestPolicy());
				}
			}
		}

		return sharedExecutor;
	}
}
