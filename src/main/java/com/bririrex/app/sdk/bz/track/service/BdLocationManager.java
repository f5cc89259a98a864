/*
 * Wraps a location client whose fixes arrive in onReceiveLocation, and lets callers block in
 * getLocation until a fix or a timeout. Each blocking caller adds a LocationRequest to the shared
 * requests list and polls it, while the callback fills in the location. The requests monitor
 * guards adding, removing, and starting and stopping the client. The client is created on the
 * main-thread handler in start(), and a background task waits for the started flag before issuing
 * one warm-up request. getLastLocation reads the client's cached fix without waiting.
 */
package com.bririrex.app.sdk.bz.track.service;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.gps.model.VLocationInfo;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.TimeUtils;

import java.util.ArrayList;
import java.util.HashSet;

public class BdLocationManager implements BDLocationListener {
    private LocationClient client;
    /**
     * Reference fix that isUsableLocation compares incoming fixes against; a fix sharing its
     * latitude or its longitude is rejected.
     */
    private final BDLocation lastLocation = new BDLocation();
    private Context context;
    /**
     * Set by the handler runnable only after the client is created and configured, so the preload
     * task never requests from a null client.
     */
    private boolean started = false;
    /**
     * Wait state of one blocked getLocation caller: the caller advances elapsedMs, and
     * onReceiveLocation sets location under the requests lock.
     */
    private static class LocationRequest {
        int elapsedMs;  // 已耗费时间
        int timeoutMs;  // 超时时间
        VLocationInfo location;

        /**
         * Timeout is capped at 20 s, e.g. 30 becomes 20000 ms and 5 becomes 5000 ms.
         */
        public LocationRequest(int timeoutSeconds) {
            final int maxSeconds = 20;
            if (timeoutSeconds > maxSeconds)
                timeoutSeconds = maxSeconds;
            this.timeoutMs = timeoutSeconds * 1000;
        }

        boolean isComplete() {
            return elapsedMs >= timeoutMs || location != null;
        }
    }
    private ArrayList<LocationRequest> requests = new ArrayList<LocationRequest>();
    /**
     * Scratch set, cleared on each callback, that collects completed requests so they can be
     * removed after iterating the list.
     */
    private HashSet<LocationRequest> finishedRequests = new HashSet<LocationRequest>();

    public BdLocationManager(Context context) {
        this.context = context;
    }

    public void start() {
        // 在主线程handler中创建定位客户端
        SdkCore.getInstance().handler.post(new Runnable() {
            @Override
            public void run() {
                client = new LocationClient(context.getApplicationContext());
                client.registerLocationListener(BdLocationManager.this);
                configureClient();
                started = true;
            }
        });

        // 以下线程在后台启动一次定位，来预加载定位。
        final NamedTask task = new NamedTask("text_location") {
            @Override
            public void execute() {
                // One unconditional 2 s sleep, then polling every 2 s until the handler runnable
                // has run.
                TimeUtils.sleep(2000);
                while (true) {
                    if (started) {
                        break;
                    } else {
                        TimeUtils.sleep(2000);
                    }
                }
                // A 10 s request starts the client to preload a fix; the returned value is
                // discarded.
                getLocation(10);
            }
        };
        task.submit();
    }

    /**
     * 设置定位参数
     */
    public void configureClient() {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy); //设置定位模式：高精度
        option.setScanSpan(1000);//连续定位请求的间隔1000ms
        option.setNeedDeviceDirect(true);//需要设备方向结果
        option.setTimeOut(2000);
        option.setCoorType("gcj02");//返回的定位结果坐标系为gcj02
        if (GlobalConfig.overseas) {
            // 国外无需地址信息
            option.setIsNeedAddress(false);
        } else {
            option.setIsNeedAddress(true);
        }
        // Before start()'s runnable has run, client is null and the option is built but never
        // applied.
        if (client != null) {
            client.setLocOption(option);
        }
    }

    /** 获取当前位置信息，只能在非ui线程调用，否则block. */
    public VLocationInfo getLocation(int timeoutSeconds) {
        // A zero or negative timeout does not wait and returns the cached fix, which may be null.
        if (timeoutSeconds <= 0) {
            Logger.info("BdLocationMgr", "getLocation getLastLocation() = " + getLastLocation());
            return getLastLocation();
        }
        final LocationRequest status = new LocationRequest(timeoutSeconds);
        // Adding the request and starting the client under the same lock means the callback cannot
        // see an empty list and stop the client between these two steps.
        synchronized (requests) {
            requests.add(status);
            if (client != null && !client.isStarted()) {
                client.start();
            }
        }
        // Elapsed time counts only the sleeps, so the real wait can be longer; a 3 s timeout gives
        // at most 30 rounds of 100 ms.
        while (!status.isComplete()) {
            TimeUtils.sleep(100);
            status.elapsedMs += 100;
        }
        // The callback may already have removed this request once it completed; removing it again
        // just finds nothing.
        synchronized (requests) {
            requests.remove(status);
        }
        Logger.info("BdLocationMgr", "getLocation second = " + timeoutSeconds + ", status.location = " + status.location);
        // Null when the timeout ran out before a usable fix arrived.
        return status.location;
    }

    /** 在后台发起一次定位（不阻塞调用线程），结果经 getLastLocation 取得 */
    public void startLocation(final int timeoutSeconds) {
        // The fetched fix is discarded here; callers read it later from the client's cache.
        new NamedTask("start_location") {
            @Override
            public void execute() {
                getLocation(timeoutSeconds);
            }
        }.submit();
    }

    public VLocationInfo getLastLocation() {
        VLocationInfo locInfo = null;
        if (client != null) {
            BDLocation bdLocation = client.getLastKnownLocation();
            if (bdLocation != null) {
                locInfo = new VLocationInfo(bdLocation);
                // gpsType is set to 2 only for points inside China; otherwise it keeps the value
                // the constructor gave.
                if(!locInfo.toGpsInfo().isOutOfChina())
                    locInfo.gpsType = 2;
                Logger.info("BdLocationMgr", "getLastLocation() = " + locInfo.toString());
            }
        }
        return locInfo;
    }

    /** 判断位置信息是否有效 */
    private boolean isUsableLocation(BDLocation location) {
        // Rejects null, and rejects any fix whose latitude or longitude equals the reference fix.
        if (location == null
                || lastLocation.getLatitude() == location.getLatitude()
                || lastLocation.getLongitude() == location.getLongitude())
            return false;
        int locType = location.getLocType();
        // Only GPS and network fix types count as usable; every other type returns false.
        switch (locType) {
            case BDLocation.TypeGpsLocation:
            case BDLocation.TypeNetWorkLocation:
                return true;
        }
        return false;
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        // A single fix is given to every pending request that has none yet. Requests that got a
        // fix or ran past their timeout are removed. The client is stopped once none remain.
        synchronized (requests) {
            finishedRequests.clear();
            for (LocationRequest status : requests) {
                if (status.location == null && isUsableLocation(location)) {
                    status.location = new VLocationInfo(location);
                    // Unlike getLastLocation, gpsType is forced to 2 here without checking the
                    // region.
                    status.location.gpsType = 2;
                }
                if (status.isComplete())
                    finishedRequests.add(status);
            }
            requests.removeAll(finishedRequests);
            if (requests.isEmpty() && client != null) {
                client.stop();  // 没有等待中的请求时停止定位
            }
        }
    }
}
