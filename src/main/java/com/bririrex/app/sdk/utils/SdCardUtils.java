package com.bririrex.app.sdk.utils;

import android.os.Environment;

/**
 * 外部存储状态
 */
public class SdCardUtils {
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
