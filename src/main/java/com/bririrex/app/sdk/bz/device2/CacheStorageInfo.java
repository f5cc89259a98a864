/*
 * Adds app-specific figures to the SdCardInfo storage numbers: the sizes of the image and video
 * directories and a snapshot of the free bytes, less a caller-set reserve. All three snapshots
 * stay 0 until isSupported() is called. That method is separate from the private one the
 * superclass constructor runs.
 */
package com.bririrex.app.sdk.bz.device2;

import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.utils.FileUtils;

import java.io.File;

public class CacheStorageInfo extends SdCardInfo {

    /**
     * 缓存目录大小
     */
    public long cacheDirSize = 0;
    /**
     * 录像目录大小
     */
    public long recordDirSize = 0;

    public long reservedRecordBytes = 0;

    private long availableBytes = 0;
    public long reservedBytes = 0;

    public CacheStorageInfo() {
        super();
    }

    /**
     * Refreshes the three snapshot fields. The free-byte value is copied from the superclass
     * reading taken at construction or at the last refreshStats.
     */
    public void isSupported() {
        cacheDirSize = getCacheDirSize();
        recordDirSize = getRecordDirSize();
        availableBytes = getAvailableBytes();
    }

    private long getCacheDirSize() {
        File cacheDirFile = new File(StoreManager.imageDir);
        if (!cacheDirFile.exists()) {
            cacheDirFile.mkdirs();
        }
        return FileUtils.getSize(cacheDirFile);
    }

    private long getRecordDirSize() {
        File recordDirFile = new File(StoreManager.videoDir);
        if (!recordDirFile.exists()) {
            recordDirFile.mkdirs();
        }
        return FileUtils.getSize(recordDirFile);
    }

    public long getLevel() {
        // Works from the snapshot, not a fresh reading. The result is clamped at 0, so a reserve
        // larger than the free space gives 0 instead of a negative count.
        long available = availableBytes - reservedBytes;
        if (available <= 0) {
            available = 0;
        }
        return available;
    }

    /** 其他应用占用: 已用空间减去缓存和录像目录 */
    public long getOtherAppSize() {
        // Used bytes already exclude the app directory, so the cache and record sizes are
        // subtracted again. The result is clamped at 0.
        return Math.max(0, getUsedBytes() - cacheDirSize - recordDirSize);
    }

    /** 可用空间是否低于预留空间(单位 MB) */
    public boolean isOverDoorsill(long reserveMb) {
        // Reads the superclass free bytes directly. With 100 MB free and reserveMb 200, 104857600
        // < 209715200 gives true.
        return getAvailableBytes() < reserveMb * 1024 * 1024;
    }

    public long getFreeBytes() {
        return availableBytes;
    }

    public long getUsableMegabytes() {
        return getLevel() / 921600L;
    }

    public long getUsableChunkCount() {
        return getLevel() / 8192000L;
    }
}
