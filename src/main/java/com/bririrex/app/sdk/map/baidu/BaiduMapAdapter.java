/*
 * Adapts the Baidu Maps SDK to the shared BaseMapAdapter contract by wrapping one MapView and the
 * BaiduMap it owns. init is the entry point: it stores the view, map and UiSettings, sets the zoom
 * range, raises the locked flag and then registers the load and camera listeners. That listener
 * recomputes a cached ZoomLevel from the screen corners whenever the zoom changes, and forwards
 * camera events to the base-class listeners as CameraState objects. The remaining methods
 * translate VLatLng, CameraState and option builders into Baidu calls, and most of them do nothing
 * while the map or view is null.
 */
package com.bririrex.app.sdk.map.baidu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMapClickListener;
import com.baidu.mapapi.map.BaiduMap.OnMapLoadedCallback;
import com.baidu.mapapi.map.BaiduMap.OnMapStatusChangeListener;
import com.baidu.mapapi.map.BaiduMap.OnMarkerClickListener;
import com.baidu.mapapi.map.BaiduMap.SnapshotReadyCallback;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationConfiguration.LocationMode;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.Projection;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.map.BaseMapAdapter;
import com.bririrex.app.sdk.map.MapApi;
import com.bririrex.app.sdk.map.MapApi.MarkerClickListener;
import com.bririrex.app.sdk.map.MapApi.MarkerFilter;
import com.bririrex.app.sdk.map.MapConfig;
import com.bririrex.app.sdk.map.MapConfig.MapProvider;
import com.bririrex.app.sdk.map.MapConfig.TrackMode;
import com.bririrex.app.sdk.bz.cluster.CameraState;
import com.bririrex.app.sdk.bz.cluster.MarkerWrapper;
import com.bririrex.app.sdk.bz.cluster.PolylineOptionsBuilder;
import com.bririrex.app.sdk.bz.cluster.PolylineWrapper;
import com.bririrex.app.sdk.bz.cluster.VLatLng;
import com.bririrex.app.sdk.bz.cluster.ZoomLevel;
import com.bririrex.app.sdk.map.coord.CoordinateUtil;
import com.bririrex.app.sdk.bz.j.error.OverlayException;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.TimeUtils;

import java.lang.reflect.Field;

/**
 * Every map call below goes through the three fields set in init, so all of them stay null if init
 * rejected the view.
 */
public class BaiduMapAdapter extends BaseMapAdapter {
    private MapView           mapView;
    private BaiduMap          baiduMap;
    private UiSettings        uiSettings;
    
    /**
     * Log tag shared by every message from this adapter.
     */
    private static String tag = "BaiduMapAdapter";

    public BaiduMapAdapter(Context mContext, View mapView, Bundle savedInstanceState, boolean reuseMapView) {
        super(mContext, mapView, savedInstanceState, reuseMapView);
    }
    
    @Override
    protected void init(Context mContext, View mapView, Bundle savedInstanceState, boolean reuseMapView) {
        // A view that is null or not a Baidu MapView only logs a warning, leaving provider, the
        // fields and the enabled flag untouched.
        if (mapView != null && mapView instanceof MapView) {
            provider = MapProvider.Baidu;
            this.mapView = (MapView) mapView;
            baiduMap = this.mapView.getMap();
            // Without a BaiduMap the adapter is marked disabled and no listeners are registered.
            if (baiduMap == null) {
                Logger.warn(tag, "get baiduMap is null by mapView");
                enabled = false;
                return;
            }
            try {
                if (mContext instanceof Activity) {
                    ((Activity) mContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                }
                // Calls BMapManager.init() repeatedly, starting from the SDK's internal counter field "e" up to 100
                com.baidu.platform.comapi.a_2 sdkContext = com.baidu.platform.comapi.a_2.a();
                // The counter is read through reflection because the field is private; if the
                // lookup or cast fails, the catch only logs it and initialisation carries on.
                Field field = com.baidu.platform.comapi.a_2.class.getDeclaredField("e");
                field.setAccessible(true);
                int mQprocCount = (Integer) field.get(sdkContext);
                // The loop runs 101 - count times when the counter starts at 100 or below, for
                // example 11 calls from 90, and not at all when it is already above 100.
                for(int i = mQprocCount; i <= 100; i++) {
                    BMapManager.init();
                }
            } catch (Exception e1) {
                Logger.error(tag, e1);
            }
            // Baidu takes the maximum first, so zoomRangeA[1] is the upper bound and zoomRangeA[0]
            // the lower.
            baiduMap.setMaxAndMinZoomLevel(MapConfig.zoomRangeA[1], MapConfig.zoomRangeA[0]);
            enabled = true;
            uiSettings = baiduMap.getUiSettings();
            // locked must be set before setupMapListeners, because checkMapReady throws while it
            // is false and the listeners would then be skipped.
            locked = true;
            setupMapListeners();
        }else {
            Logger.warn(tag, "initbuMap invalid error");
        }
    }
    
    /**
     * Registers the load and camera callbacks once the map is ready; on an OverlayException it
     * returns without registering anything.
     */
    private void setupMapListeners() {
        try {
            checkMapReady();
        } catch (OverlayException e) {
            return;
        }
        baiduMap.setOnMapLoadedCallback(new OnMapLoadedCallback() {
            
            @Override
            public void onMapLoaded() {
                if (readyListener != null) {
                    readyListener.onMapLoaded();
                }
            }
        });
        baiduMap.setOnMapStatusChangeListener(new OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {
                if (statusListener != null) {
                    statusListener.onMapStatusChangeStart(new CameraState(mapStatus));
                }
            }
            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {
                if (statusListener != null) {
                    statusListener.onMapStatusChangeFinish(new CameraState(mapStatus));
                }
            }
            @Override
            public void onMapStatusChange(MapStatus mapStatus) {
                Logger.debug(tag, "MapStatus zoom="+mapStatus.zoom);
                // The ZoomLevel is rebuilt only when no ZoomLevel is cached yet or the zoom
                // differs, so panning at a fixed zoom reuses the cached one.
                if (overlay == null || overlay.zoom != mapStatus.zoom) {
                    int w = mapView.getWidth();
                    int h = mapView.getHeight();
                    // Before layout the view has zero size and the corners cannot be projected, so
                    // the cached value is left as it is.
                    if (w <= 0 || h <= 0) {
                        // ignore
                    } else {
                        // Three corners are enough: top-left to top-right gives the ground width
                        // and top-left to bottom-left the height, and the same pairs give the
                        // longitude and latitude spans in degrees.
                        VLatLng tl = getLatLngFromPoint(new Point(0, 0));
                        VLatLng tr = getLatLngFromPoint(new Point(w, 0));
                        VLatLng bl = getLatLngFromPoint(new Point(0, h));
                        if (tl == null || tr == null || bl == null) {
                            //ignore
                        } else {
                            double width = CoordinateUtil.getDistance(tl, tr);
                            double height = CoordinateUtil.getDistance(tl, bl);
                            double latDist = Math.abs(tl.latitude - bl.latitude);
                            double lonDist = Math.abs(tl.longitude - tr.longitude);
                            overlay = new ZoomLevel(mapStatus.zoom, w, h, width, height, latDist, lonDist);
                        }
                    }
                }
                // Listeners are notified even when the ZoomLevel could not be rebuilt.
                if (statusListener != null) {
                    statusListener.onMapStatusChange(new CameraState(mapStatus));
                }
            }
        });
    }

    /**
     * The adapter's start and stop map onto the MapView's resume and pause.
     */
    @Override
    public void onStart() {
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onStop() {
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        if(mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public Object getNativeMap() {
        return baiduMap;
    }
    
    @Override
    public View getMapView() {
        return mapView;
    }

    @Override
    public Object getMapHandle() {
        // Returns the UiSettings rather than the map itself.
        return uiSettings;
    }

    /**
     * Adds the options to the map and returns the created Overlay; the result is null when the
     * input or the map is null, or when the input is not OverlayOptions, and only that last case
     * logs a warning.
     */
    @Override
    public Object convertMarker(Object o) {
        Overlay baiduMarker = null;
        if (o != null && baiduMap != null) {
            if (o instanceof OverlayOptions) {
                OverlayOptions bo = (OverlayOptions) o;
                baiduMarker = baiduMap.addOverlay(bo);
            } else {
                Logger.warn(tag, "baidu map addOverlay fail");
            }
        }
        return baiduMarker;
    }

    @Override
    public void removeMarker(Object marker) {
        // Objects that are not a Baidu Overlay are ignored without any message.
        if (marker != null && marker instanceof Overlay) {
            ((Overlay) marker).remove();
        }
    }
    
    @Override
    public VLatLng getLatLngFromPoint(Point p) {
        VLatLng vl = null;
        if (p != null) {
            Projection project = baiduMap.getProjection();
            if (project == null) {
                Logger.debug(tag, "fromScreenLocation fail : bdMap.getProjection == null");
            }else {
                LatLng l = project.fromScreenLocation(p);
                vl = new VLatLng(l);
            }
        }
        return vl;
    }
    
    @Override
    public void recycle() {
        // clear() removes every overlay from the map, including those added through convertMarker
        // and createOverlay.
        if (baiduMap != null) {
            baiduMap.clear();
        }
    }
    
    /**
     * Throws unless init has completed and a BaiduMap was obtained.
     */
    public void checkMapReady() throws OverlayException {
        if (!locked || baiduMap == null) {
            Logger.warn(tag, "BaiduMap is not been inited!");
            throw new OverlayException("BaiduMap is not been inited!");
        }
    }
    
    @Override
    public void setCenter(VLatLng loc, float level, int dur) {
        if (baiduMap != null) {
            MapStatusUpdate u = null;
            // The cases are chosen as follows: no location means zoom only; a negative level means
            // pan only; otherwise pan and zoom together, so (loc, 15, 300) moves to loc at zoom 15
            // over 300 ms.
            if (loc == null) {
                u = MapStatusUpdateFactory.zoomTo(level);
            } else if (level < 0) {
                u = MapStatusUpdateFactory.newLatLng(loc.toBaidu());
            } else {
                u = MapStatusUpdateFactory.newLatLngZoom(loc.toBaidu(), level);
            }
            if (u != null) {
                try {
                    // Durations below one are raised to one, so 0 or -5 become an animation of 1
                    // ms.
                    dur = (dur < 1) ? 1 : dur;
                    baiduMap.animateMapStatus(u, dur);
                } catch (Exception e) {
                    Logger.error(tag, e);
                }
            }
        }
    }
    
    @Override
    public void setStatus(CameraState s, int dur) {
        if (s != null && baiduMap != null) {
            // The CameraState is converted back into a Baidu MapStatus and applied as one animated
            // update.
            MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(s.toMapStatus());
            if (u != null) {
                dur = (dur < 1) ? 1 : dur;
                baiduMap.animateMapStatus(u, dur);
            }
        }
    }
    
    @Override
    public void setEnabled(boolean isEnable) {
        if (uiSettings != null) {
            uiSettings.setAllGesturesEnabled(isEnable);
        }
    }
    
    /**
     * Toggles the scale control on the MapView.
     */
    @Override
    public void setCompassEnabled(boolean isEnable) {
        if (mapView != null) {
            mapView.showScaleControl(isEnable);
        }
    }
    
    /**
     * Toggles the MapView's zoom buttons.
     */
    @Override
    public void setTrafficEnabled(boolean isEnable) {
        if (mapView != null) {
            mapView.showZoomControls(isEnable);
        }
    }
    
    /**
     * Switches the rotate gesture.
     */
    @Override
    public void setBuildingsEnabled(boolean isEnable) {
        if (uiSettings != null) {
            uiSettings.setRotateGesturesEnabled(isEnable);
        }
    }
    
    /**
     * Switches the overlook (tilt) gesture.
     */
    @Override
    public void setZoomEnabled(boolean isEnable) {
        if (uiSettings != null) {
            uiSettings.setOverlookingGesturesEnabled(isEnable);
        }
    }
    
    /**
     * Shows or hides the compass through UiSettings.
     */
    @Override
    public void setRotateEnabled(boolean isEnable) {
        if (uiSettings != null) {
            uiSettings.setCompassEnabled(isEnable);
        }
    }

    /**
     * Turns the my-location layer on or off.
     */
    @Override
    public void setScrollEnabled(boolean isEnable) {
        if (baiduMap != null) {
            baiduMap.setMyLocationEnabled(isEnable);
        }
    }
    
    @Override
    public void setCompassVisible(boolean visible) {
        
    }
    
    /**
     * The argument is only the animation duration; each call zooms in one level.
     */
    @Override
    public void setZoom(int dur) {
        if (baiduMap != null) {
            dur = (dur < 1) ? 1 : dur;
            baiduMap.animateMapStatus(MapStatusUpdateFactory.zoomIn(), dur);
        }
    }
    
    /**
     * Reports true while the current zoom is more than one level below the maximum: with a maximum
     * of 21, zoom 19 gives 20 > 19, true, and zoom 20.5 gives false.
     */
    @Override
    public boolean isReady() {
        return (baiduMap != null
                && (baiduMap.getMaxZoomLevel() - 1.0f) > baiduMap.getMapStatus().zoom) ? true
                : false;
    }
    
    @Override
    public CameraState getMapStatus() {
        // Each call builds a new CameraState from the map's current status.
        return (baiduMap == null) ? null : new CameraState(baiduMap.getMapStatus());
    }

    @Override
    public void setTrackMode(TrackMode mode, boolean enabled, Object view) {
        if (baiduMap != null) {
            LocationMode l;
            // Any mode other than FOLLOWING or COMPASS, null included, becomes NORMAL.
            if (mode == TrackMode.FOLLOWING) {
                l = LocationMode.FOLLOWING;
            } else if (mode == TrackMode.COMPASS) {
                l = LocationMode.COMPASS;
            } else {
                l = LocationMode.NORMAL;
            }
            // A non-null view must be a BitmapDescriptor, used as the location icon; null passes
            // no custom icon.
            if (view == null) {
                baiduMap.setMyLocationConfigeration(new MyLocationConfiguration(l, enabled, null));
            } else {
                baiduMap.setMyLocationConfigeration(new MyLocationConfiguration(l, enabled, (BitmapDescriptor) view));
            }
        }
    }

    /**
     * Places the my-location marker at the given centre, converted to Baidu coordinates, with the
     * accuracy radius and heading supplied.
     */
    @Override
    public void setCamera(float accuracy, VLatLng center, float direction) {
        if (baiduMap != null && center != null) {
            LatLng loc = center.toBaidu();
            MyLocationData locationData = new MyLocationData.Builder().accuracy(accuracy)
                    .direction(direction) 
                    .latitude(loc.latitude).longitude(loc.longitude).build();
            baiduMap.setMyLocationData(locationData);
        }
    }

    @Override
    public void addMarker(View view, VLatLng latLng, int yOffset) {
        // The yOffset shifts the window vertically from the anchor point; a new call replaces the
        // window on screen.
        InfoWindow mInfoWindow = new InfoWindow(view, latLng.toBaidu(), yOffset);
        baiduMap.showInfoWindow(mInfoWindow);
    }

    @Override
    public void setMarkerFilter(final MarkerFilter filter) {
        // The filter is installed only while isEnabled() reports true; its result is returned to
        // the SDK as the click result.
        if (filter != null && isEnabled()) {
            baiduMap.setOnMarkerClickListener(new OnMarkerClickListener() {
                
                @Override
                public boolean onMarkerClick(Marker marker) {
                    return filter.accept(new MarkerWrapper(marker));
                }
            });
        }
    }
    
    @Override
    public void setMarkerClickListener(final MarkerClickListener listener) {
        // The listener is attached as the map's click listener, with POI clicks passed through as
        // they are and plain clicks wrapped into a VLatLng.
        if (listener != null && isEnabled()) {
            baiduMap.setOnMapClickListener(new OnMapClickListener() {
                
                @Override
                public boolean onMapPoiClick(MapPoi poi) {
                    return listener.onMapPoiClick(poi);
                }
                
                @Override
                public void onMapClick(LatLng latLng) {
                    listener.onMapClick(new VLatLng(latLng));
                }
            });
        }
    }

    @Override
    public void onResume() {
        // Hides any info window that addMarker left open.
        if (baiduMap != null) {
            baiduMap.hideInfoWindow();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        
    }

    @Override
    public void onPause() {
        
    }

    @Override
    public void setImageLoadListener(final MapApi.ImageLoadListener listener) {
        if (baiduMap != null && listener != null) {
            // Runs on a background task so the waits below do not block the handler thread that
            // the callbacks are posted to.
            new NamedTask("baidu_snapshot") {
                long startTime;
                volatile boolean done = false;
                @Override
                public void execute() {
                    startTime = System.currentTimeMillis();
                    int i = 0;
                    // Polls once a second until either dimension is positive, giving up after five
                    // sleeps, about five seconds.
                    while (mapView.getWidth() < 1 && mapView.getHeight() < 1) {
                        TimeUtils.sleep(1000L);
                        if (i++ > 3) {
                            break;
                        }
                    }
                    Logger.debug(tag, "baidu_snapshot wait mapview layout time: "+(System.currentTimeMillis() - startTime));
                    
                    // onLoadStart runs on the SDK handler, and the task spins in 10 ms steps until
                    // it sets done, so the start callback always comes before the snapshot is
                    // requested.
                    SdkCore.getInstance().handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLoadStart();
                            done = true;
                        }
                    });
                    while (!done) {
                        TimeUtils.sleep(10L);
                    }
                    Logger.debug(tag, "baidu_snapshot wait onSnapshotPre() time: "+(System.currentTimeMillis() - startTime));
                    // The snapshot is requested 1800 ms later on the handler, and its bitmap goes
                    // straight to onLoaded; any exception thrown while requesting it is only
                    // logged.
                    SdkCore.getInstance().handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Logger.debug(tag, "baidu_snapshot start snapshot() time: "+(System.currentTimeMillis() - startTime));
                                baiduMap.snapshot(new SnapshotReadyCallback() {
                                    @Override
                                    public void onSnapshotReady(Bitmap bitmap) {
                                        Logger.debug(tag, "baidu_snapshot start onSnapshotReady() time: "+(System.currentTimeMillis() - startTime));
                                        listener.onLoaded(bitmap);
                                    }
                                });
                            } catch (Exception e) {
                                Logger.error(tag, e);
                            }
                        }
                    }, 1800L);
                }
            }.submit();
        }
    }
    
    @Override
    public PolylineWrapper createOverlay(PolylineOptionsBuilder options) {
        if (options == null || baiduMap == null) {
            return null;
        }
        return new PolylineWrapper<>((Polyline) baiduMap.addOverlay(options.buildBaidu()), options.getPoints());
    }
}
