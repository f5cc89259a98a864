/*
 * Lets a task register with, and later leave, the owner that tracks it.
 */
package com.bririrex.app.ui.task;

public interface TaskHost {
	void addTask(Cancellable task);
	void removeTask(Cancellable task);
}
