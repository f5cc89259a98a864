/*
 * Coalesces execute calls for a BackgroundTask whose callbacks forward to doInBackground and, only
 * while the weakly held host is reachable, to onResult. pendingCount counts non-forced requests: a
 * call while one is pending only increments it, and on completion any extra requests collapse into
 * one execute(true), which bypasses the counter.
 */
package com.bririrex.app.ui.task;

import com.bririrex.app.sdk.utils.task.BackgroundTask;

import java.lang.ref.WeakReference;

public abstract class WeakBackgroundTask <T, Params, Result> {

	protected WeakReference<T> hostRef;

	private int pendingCount = 0;
	public WeakBackgroundTask(T host) {
		super();
		hostRef = new WeakReference<T>(host);
	}
	
	public final void execute(){
		execute(false);
	}
	
	public final void execute(final boolean force){
		if(!force){
			// Example: three calls while one is in flight raise the count to 4; completion drops
			// it to 3, resets it to 0 and executes once more.
			if(pendingCount != 0){
				pendingCount ++;
				return;
			}
			
			pendingCount ++;
		}
		BackgroundTask<Params, Result> task = new BackgroundTask<Params, Result>() {

			@Override
			protected Result doInBackground(Params params) {
				return WeakBackgroundTask.this.doInBackground(params);
			}

			@Override
			protected void onPostExecute(Result result) {
				T host = hostRef.get();
				if(host != null){
					WeakBackgroundTask.this.onResult(result);	
				}
				
				if(!force){
					pendingCount --;
					if(pendingCount > 0){
						pendingCount = 0;
						WeakBackgroundTask.this.execute(true);
					}
				}
			}
		};
	}
	
	protected abstract void onResult(Result ret);
	
	protected abstract Result doInBackground(Params params);
}
