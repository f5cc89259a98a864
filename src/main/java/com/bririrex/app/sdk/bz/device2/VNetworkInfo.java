/*
 * Plain holder for Wi-Fi state, the WifiInfo object, IP and MAC addresses and SSID. toString
 * prints only the two flags and the WifiInfo.
 */
package com.bririrex.app.sdk.bz.device2;

import android.net.wifi.WifiInfo;

public class VNetworkInfo {

    /**
     * Wifi是否开启
     */
    public boolean wifiEnabled = false;

    /**
     * Wifi是否连接上
     */
    public boolean wifiConnected = false;

    /**
     * Wifi信息对象
     */
    public WifiInfo wifiInfo = null;
    /**
     * 手机IP地址
     */
    public String ipAddress;
    /**
     * 手机mac地址
     */
    public String macAddress;
    public String ssid;

    @Override
    public String toString() {
        return "VNetworkInfo [isWifiEnable=" + wifiEnabled + ", isWifiConnected=" + wifiConnected
                + ", wifiInfo=" + wifiInfo + "]";
    }

}
