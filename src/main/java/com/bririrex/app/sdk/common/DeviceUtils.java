package com.bririrex.app.sdk.common;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.device.Device;

import java.util.Locale;

/**
 * 设备名称等工具
 */
public class DeviceUtils {
    /** 默认给设备热点名加的前缀 */
    public static final String DEFAULT_PREFIX = "vyou_";

    /** 热点名去掉当前版本认可的品牌前缀后的显示名；ssid为空时用设备bssid */
    public static String getDisplayName(String ssid, Device device) {
        if (ssid == null || ssid.isEmpty()) return device == null || device.bssid == null ? "" : device.bssid;
        String lower = ssid.toLowerCase(Locale.US);
        for (String p : GlobalConfig.variant.tagPrefixes) {
            if (!"*".equals(p) && lower.startsWith(p.toLowerCase(Locale.US)) && ssid.length() > p.length()) {
                return ssid.substring(p.length());
            }
        }
        return ssid;
    }

    /** 显示名转回热点名：没有品牌前缀时加上默认前缀（noPrefix版本不加） */
    public static String toSsid(String name, Device device) {
        if (name == null) return null;
        if (GlobalConfig.noPrefix || !getDisplayName(name, device).equals(name)) return name;
        return DEFAULT_PREFIX + name;
    }
}
