/*
 * Handles the my-location button on the nearby map. A click may start a new location request, then
 * recenters the map on the last known fix, saves the map state and moves or creates the
 * my-location marker. It can also refresh nearby devices for the visible bounds. Two fields shared
 * with the location task throttle this: locationReady blocks a second request while one is
 * pending. lastLocationTime, set at construction and in the task's onFinish, keeps requests more
 * than three minutes apart (3*60*1000 = 180000 ms).
 */
package com.bririrex.app.ui.handlerview;

import android.graphics.Point;
import android.view.View;

import com.fennera.gazer.R;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.gps.model.VLocationInfo;
import com.bririrex.app.sdk.bz.cluster.MarkerWrapper;
import com.bririrex.app.sdk.bz.cluster.VLatLng;
import com.bririrex.app.sdk.map.coord.MapUtils;
import com.bririrex.app.sdk.settings.PreferenceHelper;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;

/** 
 * @Description: 查看我的位置点击监听
 */
class OnRoadNearbyMyLocationClickListener implements View.OnClickListener {
    /**
     * Created on the first valid position passed to updateMyLocation, and only moved after that.
     */
    MarkerWrapper myLocationMarker;
    boolean locationReady;
    long lastLocationTime;
    final OnRoadNearbyHandlerView handlerView;
    
    OnRoadNearbyMyLocationClickListener(OnRoadNearbyHandlerView view) {
        handlerView = view;
        locationReady = true;
        // Starting the clock at construction means clicks in the first three minutes start no
        // location request.
        lastLocationTime = System.currentTimeMillis();
    }

    /**
     * Null or invalid positions are ignored. An existing marker is only repositioned, and
     * otherwise one is built from the Google or the Baidu options depending on
     * GlobalConfig.googleMap.
     */
    void updateMyLocation(VLatLng anchor) {
        if (anchor != null && anchor.isValid()) {
            if (myLocationMarker != null) {
                Logger.v("OnRoadNearbyHandlerView", "updateMyLocation anchor = " + anchor.toString());
                myLocationMarker.setPosition(anchor);
            } else if (GlobalConfig.googleMap) {
                BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource( 
                        R.drawable.onroad_mylocation_marker);
                // Anchor 0.5, 0.5 centres the icon on the position rather than placing its bottom
                // edge there.
                MarkerOptions options = new MarkerOptions().position(anchor.toGoogle())
                        .icon(descriptor).anchor(0.5f, 0.5f);
                Logger.v("OnRoadNearbyHandlerView", "updateMyLocation anchor.getGoogle() = " + anchor.toGoogle().toString());
                myLocationMarker = new MarkerWrapper(handlerView.mapController.convertMarker(options));
            } else {
                com.baidu.mapapi.map.BitmapDescriptor descriptor = com.baidu.mapapi.map.BitmapDescriptorFactory.fromResource( 
                        R.drawable.onroad_mylocation_marker);
                com.baidu.mapapi.map.MarkerOptions options = new com.baidu.mapapi.map.MarkerOptions()
                        .position(anchor.toBaidu()).icon(descriptor).zIndex(1000).anchor(0.5f, 0.5f);
                myLocationMarker = new MarkerWrapper(handlerView.mapController.convertMarker(options));
            }
        }
    }
    
    @Override
    public void onClick(View view) {
        // With lastLocationTime ten minutes back, 600000 > 180000, so if no request is pending one
        // starts; further clicks skip this block until onFinish runs and three more minutes pass.
        if (locationReady && System.currentTimeMillis() - lastLocationTime > 3*60*1000) {
            locationReady = false;
            // The task starts the location request; its onFinish is the only place that resets
            // locationReady.
            new NamedTask("onRoadNearby_location") {
                @Override
                public void execute() {
                    SdkCore.getInstance().locationMgr.locator.startLocation(3);
                }

                @Override
                protected void onFinish() {
                    locationReady = true;
                    lastLocationTime = System.currentTimeMillis();
                }
            }.submit();
        }
        // Nothing below can work before the map is ready, so the click ends here; the location
        // request above may still have been started.
        if (!handlerView.mapController.isReady()) {
            return;
        } else {
            //获取最新位置信息
            VLocationInfo info = SdkCore.getInstance().locationMgr.locator.getLastLocation();
            // Needs a valid last fix and an existing map status; otherwise the map, the saved
            // state and the marker are left unchanged.
            if (info != null && info.toGpsInfo().isValid() && handlerView.mapStatus != null) {
                handlerView.mapStatus = handlerView.mapStatus.withCenter(info.toGpsInfo());
                //保存地图的状态
                PreferenceHelper.putValue("onroad_nearby_last_map_status_tagstring", MapUtils.mapStatusToJson(handlerView.mapStatus));
                updateMyLocation(info.toGpsInfo());
                handlerView.mapController.setStatus(handlerView.mapStatus, 1);
                // Nearby devices are queried only when at least 180000 ms have passed since
                // lastLocationTime and the map is enabled. The top-right screen corner gives
                // northeast and the bottom-left gives southwest.
                if (!(System.currentTimeMillis() - lastLocationTime < 3*60*1000) && handlerView.mapController.isEnabled()) {
                    VLatLng northeast = handlerView.mapController.getLatLngFromPoint(new Point(handlerView.mapView.getWidth(), 0));
                    VLatLng southwest = handlerView.mapController.getLatLngFromPoint(new Point(0, handlerView.mapView.getHeight()));
                    // The bounds are stored on the view before the query, and the query is skipped
                    // if either corner cannot be converted.
                    if (northeast != null && southwest != null) {
                        handlerView.northeast = northeast;
                        handlerView.southwest = southwest;
                        handlerView.queryNearbyDevices(northeast, southwest, false);
                    }
                }
            }
        }
    }
}
