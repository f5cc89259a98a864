package com.bririrex.app.sdk.bz.storage.service;

import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.network.StoreManager;

/**
 * 存储目录（同StoreManager）
 */
public class StorageService {
    public static String getCacheDir(Device owner, int type) {
        return StoreManager.getCacheDir(owner, type);
    }
}
