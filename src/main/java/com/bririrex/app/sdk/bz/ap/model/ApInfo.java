package com.bririrex.app.sdk.bz.ap.model;

/**
 * 摄像头热点信息
 */
public class ApInfo {
    public String bssid;
    public String ssid;
    /** 列表中显示的热点名称 */
    public String displayName;
}
