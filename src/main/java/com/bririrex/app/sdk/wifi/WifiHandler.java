package com.bririrex.app.sdk.wifi;

import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.bririrex.app.sdk.bz.device2.VNetworkInfo;
import com.bririrex.app.sdk.network.NetworkManager;
import com.bririrex.app.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 手机 WiFi 控制：扫描、连接摄像头热点、查询连接状态
 */
public class WifiHandler {
    private static final String TAG = "WifiHandler";

    /** 扫描到的一个热点 */
    public static class ScanResultItem {
        public String ssid;
        public String bssid;
        /** 连接密码 */
        public String defaultKey;
        /** 同一热点用过的其它名称 */
        public List<String> aliases;
        public int level;
        public long timestamp;
    }

    private final NetworkManager networkManager;
    private final WifiManager wifiManager;
    private final ConnectivityManager connectivityManager;
    private final VNetworkInfo originalNetwork;
    private List<ScanResultItem> scanList = new ArrayList<ScanResultItem>();

    public WifiHandler(NetworkManager networkManager, WifiManager wifiManager,
                       ConnectivityManager connectivityManager, VNetworkInfo originalNetwork) {
        this.networkManager = networkManager;
        this.wifiManager = wifiManager;
        this.connectivityManager = connectivityManager;
        this.originalNetwork = originalNetwork;
    }

    /** 去掉 SSID/BSSID 两端的引号；null 得到 "" */
    public static String stripQuotes(String s) {
        if (s == null) {
            return "";
        }
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    public boolean startScan() {
        return wifiManager != null && wifiManager.startScan();
    }

    /** 读取当前扫描结果，存为扫描列表 */
    public List<ScanResultItem> scanNetworks() {
        List<ScanResultItem> list = new ArrayList<ScanResultItem>();
        List<ScanResult> results = wifiManager == null ? null : wifiManager.getScanResults();
        if (results != null) {
            for (ScanResult r : results) {
                ScanResultItem item = new ScanResultItem();
                item.ssid = stripQuotes(r.SSID);
                item.bssid = r.BSSID;
                item.level = r.level;
                item.timestamp = r.timestamp;
                list.add(item);
            }
        }
        scanList = list;
        return list;
    }

    /** 发起扫描，最多等 timeoutMs 毫秒有结果 */
    public List<ScanResultItem> scanForNetworks(long timeoutMs) {
        startScan();
        long end = System.currentTimeMillis() + timeoutMs;
        List<ScanResultItem> list = scanNetworks();
        while (list.isEmpty() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                break;
            }
            list = scanNetworks();
        }
        return list;
    }

    public List<ScanResultItem> getScanList() {
        return scanList;
    }

    public List<ScanResultItem> getScanResults() {
        return scanNetworks();
    }

    public boolean enableWifi() {
        return wifiManager != null && wifiManager.setWifiEnabled(true);
    }

    public boolean disableWifi() {
        return wifiManager != null && wifiManager.setWifiEnabled(false);
    }

    /** 手机热点已打开 */
    public boolean isHotspotEnabled() {
        try {
            return (Boolean) wifiManager.getClass().getMethod("isWifiApEnabled").invoke(wifiManager);
        } catch (Exception e) {
            return false;
        }
    }

    /** WiFi 已打开 */
    public boolean isWifiActive() {
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    /** 当前连着某个 WiFi */
    public boolean isWifiConnected() {
        NetworkInfo info = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
    }

    private WifiInfo connection() {
        return wifiManager == null ? null : wifiManager.getConnectionInfo();
    }

    public boolean isConnectedToSsid(String ssid) {
        WifiInfo info = connection();
        return info != null && ssid != null && ssid.equals(stripQuotes(info.getSSID()));
    }

    /** 手机连着 bssid（或 ssid）的热点；ip 非空时还要求网关为该地址 */
    public boolean isConnected(String bssid, String ssid, String ip) {
        WifiInfo info = connection();
        if (info == null || !isWifiConnected()) {
            return false;
        }
        boolean same = (bssid != null && bssid.equalsIgnoreCase(info.getBSSID()))
                || (ssid != null && ssid.equals(stripQuotes(info.getSSID())));
        if (!same || ip == null || ip.isEmpty()) {
            return same;
        }
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        return dhcp == null || dhcp.gateway == 0 || ip.equals(intToIp(dhcp.gateway));
    }

    public boolean checkCameraWifi(String bssid, String ssid, String host) {
        return isConnected(bssid, ssid, host);
    }

    static String intToIp(int ip) {
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >>> 24 & 0xff);
    }

    @SuppressWarnings("deprecation")
    public List<WifiConfiguration> getConfiguredNetworks() {
        List<WifiConfiguration> list = null;
        try {
            list = wifiManager == null ? null : wifiManager.getConfiguredNetworks();
        } catch (SecurityException e) {
            Logger.warn(TAG, "getConfiguredNetworks:" + e.getMessage());
        }
        return list == null ? Collections.<WifiConfiguration>emptyList() : list;
    }

    private WifiConfiguration findConfig(String ssid) {
        for (WifiConfiguration c : getConfiguredNetworks()) {
            if (ssid != null && ssid.equals(stripQuotes(c.SSID))) {
                return c;
            }
        }
        return null;
    }

    public boolean containsSsid(String ssid) {
        return findConfig(ssid) != null;
    }

    /** 保存网络被禁用的原因，3 为认证失败；未知为 0 */
    public int getDisableReason(String ssid) {
        WifiConfiguration c = findConfig(ssid);
        if (c == null) {
            return 0;
        }
        try {
            return WifiConfiguration.class.getField("disableReason").getInt(c);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 连接热点：security 0 开放，其它按 WPA 密码
     */
    @SuppressWarnings("deprecation")
    public boolean connectToWifi(String ssid, String password, int security) {
        if (wifiManager == null || ssid == null) {
            return false;
        }
        WifiConfiguration config = findConfig(ssid);
        int netId;
        if (config != null) {
            netId = config.networkId;
        } else {
            config = new WifiConfiguration();
            config.SSID = "\"" + ssid + "\"";
            if (security == 0 || password == null || password.isEmpty()) {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            } else {
                config.preSharedKey = "\"" + password + "\"";
            }
            netId = wifiManager.addNetwork(config);
        }
        return netId != -1 && wifiManager.enableNetwork(netId, true);
    }

    @SuppressWarnings("deprecation")
    public void disconnectFromSsid(String ssid) {
        if (isConnectedToSsid(ssid)) {
            wifiManager.disconnect();
        }
    }

    /** 重新允许所有已保存的网络（连接摄像头时其它网络被禁用） */
    @SuppressWarnings("deprecation")
    public void enableSavedNetworks() {
        for (WifiConfiguration c : getConfiguredNetworks()) {
            wifiManager.enableNetwork(c.networkId, false);
        }
        if (originalNetwork != null && originalNetwork.ssid != null) {
            WifiConfiguration c = findConfig(stripQuotes(originalNetwork.ssid));
            if (c != null) {
                wifiManager.enableNetwork(c.networkId, true);
            }
        }
    }

    /** 等待连上 ssid，最多 timeoutMs 毫秒；hint 非空时要求热点 BSSID 或网关地址与它相同 */
    public boolean waitForConnection(String ssid, long timeoutMs, String hint) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            WifiInfo info = connection();
            if (isConnected(null, ssid, hint)
                    || (isConnected(null, ssid, null) && hint != null && info != null && hint.equalsIgnoreCase(info.getBSSID()))) {
                return true;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}
