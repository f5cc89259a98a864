/*
 * Event provider with no-op refresh and clear that answers each query straight from the image
 * table, keeping no cached state.
 */
package com.bririrex.app.sdk.bz.cache.task;

import com.bririrex.app.sdk.bz.cache.model.ImageFile;
import com.bririrex.app.sdk.bz.cache.MediaCacheManager;

import java.util.List;

public class EventLoader extends EventProvider {
    private MediaCacheManager cacheManager;
    
    public EventLoader(MediaCacheManager manager) {
        this.cacheManager = manager;
    }
    
    @Override
    public void refresh() {
        // do nothing
    }
    @Override
    public void clear() {
        // do nothing
    }
    
    /**
     * Each call queries the image DAO anew, passing true and the given category through.
     */
    public List<ImageFile> queryEvents(int evCat) {
        return this.cacheManager.imageDao.queryWithCoordinates(true, evCat);
    }
}
