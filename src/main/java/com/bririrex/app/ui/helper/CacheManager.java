/*
 * Keeps the app's shared caches in static fields, built once by init: an image loader, a file
 * cache, a disk cache over StoreManager.trackTmpDir with capacity 100, and an ObjectCache over
 * StoreManager.cacheDir. Two in-memory maps also hold plain objects and doubles for the life of
 * the process. clearUserCache drops per-user entries when the signed-in account changes. The count
 * helpers store ints in the same map as the double helpers.
 */
package com.bririrex.app.ui.helper;

import com.android.volley.toolbox.ImageLoader;
import com.beltetix.filecache.DiskCache;
import com.beltetix.filecache.FileCache;
import com.beltetix.filecache.ImageLoaderHolder;
import com.beltetix.filecache.ObjectCache;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;

import java.util.HashMap;

/**
 * 用于缓存获得的数据, 并提供API
 *
 */
public class CacheManager {
    /**
     * Set before anything is built, so any later call to init returns at once and the caches are
     * created only one time.
     */
    private static boolean initialized = false;

    public static ImageLoader imageLoader;

    public static FileCache fileCache;

    public static DiskCache dataCache;
    /**缓存用户操作的数据*/
    public static ObjectCache cache;

    private static HashMap<String, Object> objectCache = new HashMap<>();
    private static HashMap<String, Double> doubleCache = new HashMap<>();

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        ImageLoaderHolder.init(VApplication.getAppContext());
        fileCache = FileCache.getInstance();
        dataCache = new DiskCache(StoreManager.trackTmpDir, 100);
        cache = new ObjectCache(StoreManager.cacheDir);
        // Read only after ImageLoaderHolder.init has run on the line above.
        imageLoader = ImageLoaderHolder.imageLoader;
    }

    /**
     * 当用户改变时,清除相关缓存的数据
     *
     * @param oldUser
     * @param newUser
     */
    public static void clearUserCache(User oldUser, User newUser) {
        // There is nothing to clear before init has built the cache, or when there was no previous
        // user.
        if ((cache == null) || (oldUser == null)) {
            return;
        }
        // If the same account signs in again, as judged by simpleEquals, the caches are kept; a
        // null newUser, such as on logout, still clears them.
        if (newUser != null && oldUser.simpleEquals(newUser)) {
            return;
        }
        //清除收藏缓存
        cache.remove("cache_obj_mine_enshrine");
        // Only these first two keys are also removed from the in-memory maps; the keys below are
        // removed from the persistent cache only.
        objectCache.remove("cache_obj_mine_enshrine");
        doubleCache.remove("cache_obj_mine_enshrine");
        //清除分享缓存
        cache.remove("cache_obj_mine_share_activity");
        objectCache.remove("cache_obj_mine_share_activity");
        doubleCache.remove("cache_obj_mine_share_activity");
        //清除动态缓存
        cache.remove("cache_obj_mine_event_activity");
        cache.remove("cache_obj_event_activity");
        cache.remove("cache_obj_attentions_fragmet");
        //清除排行缓存
        cache.remove("cache_obj_track_rank_activity");
    }

    public static Object getObject(String key) {
        return objectCache.get(key);
    }

    public static void putObject(String key, Object value) {
        objectCache.put(key, value);
    }

    public static double getDouble(String key) {
        // An absent key yields 0, so callers cannot tell a missing value from a stored zero.
        return doubleCache.containsKey(key) ? doubleCache.get(key) : 0;
    }

    public static void putDouble(String key, double value) {
        doubleCache.put(key, value);
    }

    /**
     * Counts share doubleCache with the double helpers: putCount("k", 3) followed by getCount("k")
     * returns 3.0.
     */
    public static double getCount(String key) {
        return getDouble(key);
    }

    public static void putCount(String key, int count) {
        putDouble(key, count);
    }
}
