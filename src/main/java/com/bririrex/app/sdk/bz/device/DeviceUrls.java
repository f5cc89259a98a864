package com.bririrex.app.sdk.bz.device;

import com.bririrex.app.sdk.bz.usermgr.AppStatsUrls;
import com.bririrex.app.sdk.transport.http.DeviceInfo;

/**
 * 下发给设备的地址：云端设备配置地址和设备命令路径
 */
public class DeviceUrls {

    public static String getConfigUrl() {
        return AppStatsUrls.deviceConfigUrl;
    }

    public static String getCommandUrl() {
        return DeviceInfo.baseUrl;
    }
}
