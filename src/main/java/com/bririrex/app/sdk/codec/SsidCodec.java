package com.bririrex.app.sdk.codec;

import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.common.DeviceUtils;

/**
 * 设备热点名与用户编辑的显示名之间的转换（品牌前缀）
 */
public class SsidCodec {
    public static String decode(String ssid, Device device) {
        return DeviceUtils.getDisplayName(ssid, device);
    }

    public static String encode(String name, Device device) {
        return DeviceUtils.toSsid(name, device);
    }
}
