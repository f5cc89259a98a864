package com.bririrex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.Collections;

/**
 * The phone's side (the host, not the app): Wi-Fi on, the camera's network in the scan results
 * and the phone joined to it, as a user's phone is after joining the camera's Wi-Fi.
 */
public final class PhoneWifi {
    public static final String SSID = "vyou_Gazer", BSSID = "02:1a:11:30:00:01";

    private PhoneWifi() {
    }

    public static void joinCamera() {
        Context c = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        ShadowWifiManager sw = shadowOf(wifi);
        sw.setScanResults(Collections.singletonList(ShadowScanResult.newInstance(SSID, BSSID, "[WPA2-PSK-CCMP][ESS]", -40, 2412)));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"" + SSID + "\"");
        shadowOf(info).setBSSID(BSSID);
        shadowOf(info).setNetworkId(1);
        sw.setConnectionInfo(info);
        NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(net);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
    }
}
