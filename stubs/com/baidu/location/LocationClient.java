package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the Baidu location SDK's LocationClient (no registry serves the Baidu SDK). The
 * location it reports is the one the device's own location settings give: the last known fix of
 * Android's LocationManager (GPS first, then network), turned into the coordinate type asked for
 * (bd09ll, gcj02 or wgs84). Without a fix it reports TypeCriteriaException. Results arrive on the
 * main thread once after start() and then every scan span (when at least 1000 ms) until stop().
 * When an address is asked for, it comes from the device's Geocoder.
 */
public class LocationClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;
    private BDLocation last;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            BDLocation loc = locate();
            last = loc;
            for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
                l.onReceiveLocation(loc);
            }
            if (started && option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
        this.context = context;
    }

    public void setLocOption(LocationClientOption o) {
        option = o != null ? o : new LocationClientOption();
    }

    public void registerLocationListener(BDLocationListener l) {
        if (l != null && !listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void unRegisterLocationListener(BDLocationListener l) {
        listeners.remove(l);
    }

    public synchronized void start() {
        if (!started) {
            started = true;
            handler.post(tick);
        }
    }

    public synchronized void stop() {
        started = false;
        handler.removeCallbacks(tick);
    }

    public boolean isStarted() {
        return started;
    }

    public int requestLocation() {
        if (!started) {
            return 1;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                BDLocation loc = locate();
                last = loc;
                for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
                    l.onReceiveLocation(loc);
                }
            }
        });
        return 0;
    }

    public BDLocation getLastKnownLocation() {
        return last;
    }

    private BDLocation locate() {
        BDLocation result = new BDLocation();
        result.setCoorType(option.coorType);
        Location fix = null;
        int type = BDLocation.TypeCriteriaException;
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) {
                fix = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                type = BDLocation.TypeGpsLocation;
                if (fix == null) {
                    fix = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    type = BDLocation.TypeNetWorkLocation;
                }
            }
        } catch (SecurityException e) {
            fix = null;
        }
        if (fix == null) {
            result.setLocType(BDLocation.TypeCriteriaException);
            return result;
        }
        LatLng p = new LatLng(fix.getLatitude(), fix.getLongitude());
        if ("bd09ll".equalsIgnoreCase(option.coorType)) {
            p = new CoordinateConverter().from(CoordinateConverter.CoordType.GPS).coord(p).convert();
        } else if ("gcj02".equalsIgnoreCase(option.coorType)) {
            p = CoordinateConverter.wgsToGcj(p);
        }
        result.setLocType(type);
        result.setLatitude(p.latitude);
        result.setLongitude(p.longitude);
        result.setAltitude(fix.getAltitude());
        result.setSpeed(fix.getSpeed() * 3.6f);
        result.setDirection(fix.getBearing());
        result.setRadius(fix.getAccuracy());
        if (option.needAddress && Geocoder.isPresent()) {
            try {
                List<Address> found = new Geocoder(context, Locale.getDefault()).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    Address a = found.get(0);
                    result.setAddress(a.getAdminArea(), a.getLocality(), a.getSubLocality(), a.getThoroughfare(), a.getSubThoroughfare());
                }
            } catch (java.io.IOException e) {
                // no address: the location is still reported
            }
        }
        result.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(fix.getTime())));
        return result;
    }
}
