/*
 * Base type for event sources that callers can refresh and clear.
 */
package com.bririrex.app.sdk.bz.cache.task;

public abstract class EventProvider {
	public abstract void refresh();
        public abstract void clear();
        
}
