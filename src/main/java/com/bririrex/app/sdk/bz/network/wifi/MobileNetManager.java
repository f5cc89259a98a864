package com.bririrex.app.sdk.bz.network.wifi;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * 移动数据网络
 */
public class MobileNetManager {
    private final Context context;
    private final ConnectivityManager connectivityManager;

    public MobileNetManager(Context context, ConnectivityManager connectivityManager) {
        this.context = context;
        this.connectivityManager = connectivityManager;
    }
}
