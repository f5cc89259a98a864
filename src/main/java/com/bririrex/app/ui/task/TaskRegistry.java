package com.bririrex.app.ui.task;

import java.util.HashSet;

/**
 * Holds tasks until cancelAll runs. After that, adds and removes are ignored, so late tasks are
 * never registered.
 */
public class TaskRegistry implements TaskHost{

	private HashSet<Cancellable> tasks = new HashSet<Cancellable>();
	private boolean cancelled = false;
	
	@Override
	public void addTask(Cancellable task) {
		// Null tasks are dropped.
		if(!cancelled && task != null){
			synchronized (tasks) {
				if(!cancelled){
					tasks.add(task);
				}
			}
		}
	}

	@Override
	public void removeTask(Cancellable task) {
		if(!cancelled){
			synchronized (tasks) {
				tasks.remove(task);
			}
		}
		
	}
	
	public void cancelAll(boolean mayInterruptIfRunning){
		if(!cancelled){
			// The flag is set before iterating, so detachAndCancel callbacks that call removeTask become
			// no-ops and do not modify the set during the loop.
			cancelled = true;
			synchronized (tasks) {
				for (Cancellable  task : tasks) {
					// An exception from one task does not stop the others being cancelled.
					try {
						task.detachAndCancel(mayInterruptIfRunning);
					}catch (Exception ignored){
					}
				}
				tasks.clear();
			}
		}
	}

}
