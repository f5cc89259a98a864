package com.bririrex.app.sdk.bz.update.util;

import com.bririrex.app.sdk.utils.VersionUtil;

/**
 * 应用版本号（形如"v1.2.3.4"）比较
 */
public class VersionUtils {
    private static String strip(String v) {
        if (v == null) return "";
        v = v.trim();
        return v.startsWith("v") || v.startsWith("V") ? v.substring(1) : v;
    }

    /** v1低于v2时返回true */
    public static boolean isLowerVersion(String v1, String v2) {
        return VersionUtil.compare(strip(v1), strip(v2)) < 0;
    }
}
