/*
 * Two-level image cache behind Volley's ImageLoader: an in-memory LRU sized from the device memory
 * class sits in front of a DiskBitmapCache in the app cache's "thumbnails" directory. Reads check
 * memory first, then disk, copying disk hits into memory and replacing recycled memory bitmaps
 * with fresh disk copies. Writes go to both levels. The single lazily created instance reads the
 * context from ImageLoaderHolder, so that context must be set first.
 */
package com.beltetix.filecache;

import android.app.ActivityManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.util.List;

public class FileCache implements ImageLoader.ImageCache {

    private SizeLimitedLruCache<String, Bitmap> memoryCache;
    public File cacheDir;
    public DiskBitmapCache diskCache;
    /**
     * volatile so that the double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile FileCache instance;

    private FileCache()
    {
        this.cacheDir = null;

        int memClass = ((ActivityManager)
                ImageLoaderHolder.getAppContext().getSystemService("activity")).getMemoryClass();

        // memClass is in megabytes, and a sixth of it is used: for example, 96 gives 16777216
        // bytes.
        int memCacheSize = 1048576 * memClass / 6;

        // Below 200 MB on API 11 and later, the large memory class (never below memClass) is used
        // instead: an eighth at 512 or more, else a sixth. For example, 256 gives 44739242 bytes.
        if ((memClass < 200) && (isHoneycomb())) {
            int largeMemClass = ((ActivityManager)
                    ImageLoaderHolder.getAppContext().getSystemService("activity")).getLargeMemoryClass();
            if (largeMemClass <= memClass) {
                largeMemClass = memClass;
            }
            if (largeMemClass >= 512)
                memCacheSize = 1048576 * largeMemClass / 8;
            else {
                memCacheSize = 1048576 * largeMemClass / 6;
            }

        }

        // Floor of 50 MB, so the 44739242 of the example above becomes 52428800.
        if (memCacheSize <= 52428800) {
            memCacheSize = 52428800;
        }
        Log.i("VCacheBitmap", "VCacheBitmap memClass" + ":" + memClass + " " + memCacheSize);
        this.memoryCache = new SizeLimitedLruCache<String, Bitmap>(memCacheSize)
        {
            @Override
            protected final int sizeOf(String key, Bitmap value)
            {
                // Counts bytes of pixel data, row bytes times height, matching the byte-based
                // limit.
                return value.getRowBytes() * value.getHeight();
            }
        };
        this.cacheDir = DiskBitmapCache.getFile(ImageLoaderHolder.getAppContext(), "thumbnails");
        // The disk limit is 100 times the memory size, at least 50 MB and capped at
        // Integer.MAX_VALUE: 52428800 × 100 = 5242880000 is capped to 2147483647. diskCache stays
        // null if open fails.
        this.diskCache = DiskBitmapCache.open(ImageLoaderHolder.getAppContext(), this.cacheDir, (int) Math.min(Integer.MAX_VALUE, Math.max(52428800L, memCacheSize * 100L)));
    }

    public static FileCache getInstance() {
        if (instance == null)
        {
            synchronized (FileCache.class) {
                if (instance == null) {
                    instance = new FileCache();
                }
            }
        }
        return instance;
    }

    public static boolean isHoneycomb() {
        return Build.VERSION.SDK_INT >= 11;
    }

    /**
     * Bitmaps under these keys are not recycled when the memory cache evicts them.
     */
    public void setProtectedKeys(List<String> keys) {
        this.memoryCache.setProtectedKeys(keys);
    }

    @Override
    public String getDiskPaht(String url)
    {
        String path = null;

        // getBitmap also loads the bitmap into memory as a side effect; a path is returned only
        // when a bitmap could be obtained.
        if ((url != null) && (getBitmap(url) != null) && (this.diskCache != null)) {
            path = this.diskCache.getPath(url);
        }
        return path;
    }

    @Override
    public Bitmap getBitmap(String key) {
        Bitmap bitmap = this.memoryCache.get(key);
        if ((bitmap == null) && (this.diskCache != null)) {
            bitmap = this.diskCache.get(key);
            if (bitmap != null) {
                this.memoryCache.put(key, bitmap);
            }

        }

        // a recycled bitmap in memory is reloaded from disk
        if ((bitmap != null) && (bitmap.isRecycled()))
        {
            bitmap = (this.diskCache != null) ? this.diskCache.get(key) : null;
            if ((bitmap != null) && (!bitmap.isRecycled())) {
                // Dropping the recycled entry first keeps the size accounting exact; remove passes
                // evicted=false, so the stale bitmap is not recycled again.
                this.memoryCache.remove(key);
                this.memoryCache.put(key, bitmap);
            } else {
                bitmap = null;
            }
        }
        return bitmap;
    }

    @Override
    public void putBitmap(String key, Bitmap bitmap, byte[] bitmapData) {
        // memoryCache.put throws NullPointerException on a null key or bitmap, before the disk
        // write is tried.
        this.memoryCache.put(key, bitmap);
        if (this.diskCache != null) {
            this.diskCache.put(key, bitmap, bitmapData);
        }
    }

    public synchronized void clearMemory()
    {
        // evictAll trims to -1, so every entry is evicted and each unprotected bitmap is recycled.
        this.memoryCache.evictAll();
    }
}
