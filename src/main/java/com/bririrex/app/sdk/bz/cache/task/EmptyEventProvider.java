/*
 * A no-op EventProvider: refresh and clear do nothing, so callers can hold a provider without
 * loading any event data.
 */
package com.bririrex.app.sdk.bz.cache.task;

import com.bririrex.app.sdk.bz.cache.MediaCacheManager;

public class EmptyEventProvider extends EventProvider {
    private MediaCacheManager cacheManager;

    public EmptyEventProvider(MediaCacheManager manager) {
        this.cacheManager = manager;
    }
    
    @Override
    public void refresh() {
        
    }

    @Override
    public void clear() {
        
    }

}
