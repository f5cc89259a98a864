/*
 * TimerTask that holds its host weakly; each run calls onRunWithHost with the host only while it
 * is still reachable and otherwise does nothing.
 */
package com.bririrex.app.ui.task;

import java.lang.ref.WeakReference;
import java.util.TimerTask;

public abstract class WeakTimerTask<T> extends TimerTask{
	
	private WeakReference<T> hostRef;
	
	
	public WeakTimerTask(T host){
		hostRef = new WeakReference<T>(host);
	}
	@Override
	public final void run() {
		T host = hostRef.get();
		if(host != null){
			onRunWithHost(host);
		}
	}
	
	protected abstract void onRunWithHost(T host);

}
