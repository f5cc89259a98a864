package com.bririrex.app.sdk.bz.storage.path;

import com.bririrex.app.sdk.network.StoreManager;

/**
 * 应用数据路径
 */
public class AppPaths {
    /** 运动/SR数据缓存目录（行程目录下，按设备分子目录） */
    public static String SR_CACHE_PATH = StoreManager.appTrackDir;
}
