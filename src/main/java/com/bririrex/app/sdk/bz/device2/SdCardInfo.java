/*
 * Takes a StatFs reading of the data root for total and free bytes, and keeps a static, lazily
 * refreshed size of the app directory. Used space is computed as total minus free minus that
 * directory size. The directory size is shared by all instances and recomputed on a pool thread,
 * guarded by a flag so only one refresh is queued at a time.
 */
package com.bririrex.app.sdk.bz.device2;

import android.os.StatFs;

import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.ThreadPoolManager;

import java.io.File;

/**
 * 手机内存信息
 */
public class SdCardInfo {

    /**
     * 总容量
     */
    private long totalBytes;
    /**
     * 可用容量
     */
    private long freeBytes;

    private static long cachedDirSize;

    private static boolean dirSizeUpdating = false;

    public SdCardInfo() {
        // Runs this class's private methods. The subclass's public isSupported and instance
        // getLevel of the same names are separate methods and are not called here.
        isSupported();
        getLevel();
    }

    /**
     * 更新当前内存信息
     */
    private void isSupported() {
        try {
            StatFs stat = new StatFs(StoreManager.dataRoot);
            long totalBlocks = stat.getBlockCount();
            long freeBlocks = stat.getAvailableBlocks();
            long blockSize = stat.getBlockSize();
            // Multiplied as longs, so large volumes do not overflow int. If StatFs throws, both
            // totals keep their previous values, which are 0 for a new object.
            totalBytes = totalBlocks * blockSize;
            freeBytes = freeBlocks * blockSize;
        } catch (Exception e) {
            Logger.e("SDCardInfo", e);
        }
    }

    public boolean hasStorage() {
        return totalBytes != 0;
    }

    /**
     * 获取可用容量
     */
    public long getAvailableBytes() {
        return freeBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    /**
     * 计算应用目录大小
     */
    public static long getCachedDirSize(boolean sync) {
        // Recomputes on the calling thread when asked or when no size is known yet. Otherwise it
        // returns the cached value at once and queues a background refresh for later calls.
        if (sync || cachedDirSize <= 0) {
            File appDir = new File(StoreManager.appDir);
            if (!appDir.exists()) {
                appDir.mkdirs();
            }
            cachedDirSize = FileUtils.getSize(appDir);
            return cachedDirSize;
        } else {
            getLevel();
            return cachedDirSize;
        }
    }

    public long getUsedBytes() {
        if (!hasStorage())
            return 0;

        // Returns 0 when the StatFs reading failed, which hasStorage detects as a total of 0.
        return totalBytes - freeBytes - getCachedDirSize(false);
    }

    /**
     * 检查空间是否够
     * @param spaces (单位 M)
     */
    public boolean checkSpace(long spaces) {
        refreshStats();
        // Refreshes the reading first, then compares in whole megabytes after integer division.
        // With 1500 MB free, 2000 gives true and 1000 gives false.
        return spaces >= getAvailableBytes() / 1024 / 1024;
    }

    public void refreshStats(){
        isSupported();
    }

    private static void getLevel() {
        // If a refresh is already queued this returns at once. The flag is cleared only when the
        // task finishes.
        if (dirSizeUpdating) return;

        dirSizeUpdating = true;
        ThreadPoolManager.submitTask(new NamedTask("statis_app_store_space_thread") {
            @Override
            public void execute() {
                File appDir = new File(StoreManager.appDir);
                if (!appDir.exists()) {
                    appDir.mkdirs();
                }
                cachedDirSize = FileUtils.getSize(appDir);
                dirSizeUpdating = false;
            }
        });
    }
}
