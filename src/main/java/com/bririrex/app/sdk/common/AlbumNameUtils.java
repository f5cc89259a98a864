package com.bririrex.app.sdk.common;

import com.bririrex.app.sdk.bz.device.Device;

/**
 * 设备相册名：设备显示名
 */
public class AlbumNameUtils {
    public static String getAlbumName(String ssid, Device device) {
        return DeviceUtils.getDisplayName(ssid, device);
    }
}
