package com.bririrex.app.sdk.provider.model;

/**
 * 旧vcam数据库vwifi表的一条记录
 */
public class WifiRecord {
    public String bssid;
    public String ssid;
    public String pwd;
    public boolean defaultConnect;

    @Override
    public String toString() {
        return "WifiRecord{bssid=" + bssid + ", ssid=" + ssid + ", defaultConnect=" + defaultConnect + "}";
    }
}
