/*
 * Sleeps the caller for a positive delay, silently ending early if interrupted.
 */
package com.bririrex.app.sdk.utils;

public class ThreadUtil{

	public static void sleep(long delay){
		if(delay > 0){
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {}
		}
	}
}
