/*
 * Each constructor starts a run at once: onPreExecute runs on the caller, doInBackground runs in
 * ThreadPoolManager's pool, and the same task is then posted to the main looper for onPostExecute.
 * The state field allows only one run at a time.
 */
package com.bririrex.app.sdk.utils.task;

import android.os.Handler;
import android.os.Looper;

import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.ThreadPoolManager;

public abstract class BackgroundTask<Params, Result> {

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	private Params params;
	private Result result;

	private static final int TASK_IDLE = 4, TASK_PREPARING = 0, TASK_RUNNING = 1, TASK_SWITCHING_TO_UI = 2, TASK_UI = 3;
	private int state = TASK_IDLE;

	public BackgroundTask(){
		// Field initializers run before this body, so state and runnable are already set when
		// execute is called here.
		execute(null);
	}

	public BackgroundTask(Params params){
		execute(params);
	}

	public Params getParams(){
		return params;
	}

	public void execute(Params params) {

		// Because the constructor already started a run, calling execute again succeeds only after
		// onPostExecute has set the state back to IDLE.
		if (state != TASK_IDLE) {
            throw new RuntimeException("last task is running, can not restart");
		}

		state = TASK_PREPARING;
		this.params = params;
		onPreExecute();
		ThreadPoolManager.submitTask(runnable);

	}

	private NamedTask runnable =  new NamedTask ("VTask runnable"){
        @Override
        public void execute() {

            switch (state) {
                case TASK_PREPARING:
                    state = TASK_RUNNING;
                    result = doInBackground(params);
                    state = TASK_SWITCHING_TO_UI;
                    // Posts the same task object to the main looper; the TASK_SWITCHING_TO_UI
                    // branch handles that second pass.
                    mainHandler.post(this);
                    break;

                case TASK_SWITCHING_TO_UI:
                    state = TASK_UI;
                    onPostExecute(result);
                    state = TASK_IDLE;
                    break;

                default:
                    break;
            }
        }
	};


	protected abstract void onPostExecute(Result result);

	protected void onPreExecute() {
	}

	protected abstract Result doInBackground(Params params);

}
