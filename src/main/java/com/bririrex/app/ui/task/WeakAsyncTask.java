/*
 * AsyncTask that holds its host only through a WeakReference and registers itself on creation when
 * the host is a TaskHost. onPostExecute passes the result to handleResult only while the host is
 * still reachable, then removes the task from that host.
 */
package com.bririrex.app.ui.task;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * 防止context内存泄露
 */
public abstract class WeakAsyncTask<T> extends AsyncTask implements Cancellable<T> {
	
	private WeakReference<T> hostRef;
	
	
	public WeakAsyncTask(T host) {
		super();
		hostRef = new WeakReference<T>(host);

		if (host instanceof TaskHost) {
			((TaskHost) host).addTask(this);
		}
	}


	public T getHost(){
		return hostRef.get();
	}
	@Override
	public void detachAndCancel(boolean mayInterruptIfRunning) {
		hostRef.clear();
		cancel(mayInterruptIfRunning);
	}
	
	@Override
	protected final void onPostExecute(Object result) {
		T host = getHost();
		if (host != null) {
			handleResult(result);
			
			if(host instanceof TaskHost){
				((TaskHost)host).removeTask(WeakAsyncTask.this);
			}
		}
	}
	
	protected abstract void handleResult(Object ret);
}
