/*
 * Contract for a task that its host can detach from and cancel.
 */
package com.bririrex.app.ui.task;

public interface Cancellable<WeakTool> {
	
	void detachAndCancel(boolean mayInterruptIfRunning);
}
