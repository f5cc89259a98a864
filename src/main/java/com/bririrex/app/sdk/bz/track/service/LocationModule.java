/*
 * Service that owns a BdLocationManager. It creates the manager in onStart and registers with
 * LanguageMgr for message 65537, which makes the manager rebuild its client options. getLocation
 * clamps the timeout, blocks on the manager, and swaps in a geocoded result when a valid fix lacks
 * an address. isLocationEnabled reports whether the GPS or network provider is on.
 */
package com.bririrex.app.sdk.bz.track.service;

import android.content.Context;
import android.location.LocationManager;

import com.bririrex.app.sdk.bz.gps.model.VLocationInfo;
import com.bririrex.app.sdk.service.AbsService;
import com.bririrex.app.sdk.service.MsgListener;
import com.bririrex.app.sdk.service.locale.LanguageMgr;
import com.bririrex.app.sdk.utils.GeocodeUtils;

public class LocationModule extends AbsService implements MsgListener {
    public BdLocationManager locator;

    public LocationModule(Context context) {
        super(context);
    }

    @Override
    public void onStart() {
        // Created here, so getLocation and onMessage need onStart to have run first.
        locator = new BdLocationManager(context);
        LanguageMgr.init().register(65537, this);
    }

    @Override
    public void onStop() {
        locator.start();
    }

    @Override
    public void onRelease() {
    }

    /** 获取当前位置信息，只能在非ui线程调用，否则block. */
    public VLocationInfo getLocation(int timeoutSeconds) {
        final int maxSeconds = 20;
        if (timeoutSeconds > maxSeconds)
            timeoutSeconds = maxSeconds;
        VLocationInfo info = locator.getLocation(timeoutSeconds);
        // Geocoding runs only for a valid fix without an address; if it returns null, the raw fix
        // is kept.
        if (info != null && info.toGpsInfo().isValid() && !info.hasAddress()) {
            VLocationInfo newLocinfo = GeocodeUtils.geocode(info.toGpsInfo());
            if (newLocinfo != null) {
                info = newLocinfo;
            }
        }
        return info;
    }

    @Override
    public boolean onMessage(int msgId, Object arg1) {
        switch (msgId) {
            case 65537:
                locator.configureClient();
                break;
            default:
                break;
        }
        // Returns false for every message id, including the one it handles.
        return false;
    }

    // 检查位置信息开关是否开启
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetWorkProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // True if either provider is enabled, even when the other is off.
        return isGpsProvider || isNetWorkProvider;
    }

}
