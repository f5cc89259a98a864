package com.bririrex.app.sdk.common;

import com.bririrex.app.sdk.bz.device.Device;

/**
 * 设备显示名（同DeviceUtils.getDisplayName）
 */
public class DeviceNameUtils {
    public static String getDeviceName(String ssid, Device device) {
        return DeviceUtils.getDisplayName(ssid, device);
    }
}
