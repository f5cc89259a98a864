/*
 * Adapts the Google Maps Android API to the SDK's BaseMapAdapter contract. init checks that Play
 * services are available, creates the MapView, obtains the GoogleMap and registers the camera and
 * map-loaded listeners that feed the zoom metrics and the status and ready listeners. The
 * lifecycle methods forward to the MapView, and overlay option objects are dispatched by their
 * runtime type to the matching add call. Positions pushed through setCamera are stored, forwarded
 * to a MapLocationSource and used by updateMyLocation to recenter according to the track mode.
 * Most methods return silently while googleMap is null, so calls made before a successful init do
 * nothing.
 */
package com.bririrex.app.sdk.map.baidu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.map.BaseMapAdapter;
import com.bririrex.app.sdk.map.MapApi;
import com.bririrex.app.sdk.map.MapConfig;
import com.bririrex.app.sdk.map.coord.CoordinateUtil;
import com.bririrex.app.sdk.bz.j.error.OverlayException;
import com.bririrex.app.sdk.bz.j.location.MapLocationSource;
import com.bririrex.app.sdk.bz.cluster.CameraState;
import com.bririrex.app.sdk.bz.cluster.MarkerWrapper;
import com.bririrex.app.sdk.bz.cluster.PolylineOptionsBuilder;
import com.bririrex.app.sdk.bz.cluster.PolylineWrapper;
import com.bririrex.app.sdk.bz.cluster.VLatLng;
import com.bririrex.app.sdk.bz.cluster.ZoomLevel;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.TimeUtils;

/**
 * google地图适配器
 */
public class GoogleMapAdapter extends BaseMapAdapter {
    /**
     * Log tag used for every message this adapter writes through Logger.
     */
    private static String        TAG           = "GoogleMapAdapter";
    //参数
    private GoogleMap            googleMap;
    /**
     * Set only when init receives a real MapView and Play services are available; the lifecycle
     * methods also require googleMap before touching it.
     */
    private MapView              mapView;
    /**
     * UI controller taken from googleMap once init succeeds; the gesture and control setters do
     * nothing while it is null.
     */
    private UiSettings           uiSettings;
    /**
     * Created lazily by setScrollEnabled when my-location is switched on, fed by setCamera, paused
     * and resumed with onStop and onStart, and dropped in onDestroy.
     */
    private MapLocationSource    locationSource;

    /**
     * Kept so that a second init can dismiss a Play services error dialog that is still showing
     * before deciding whether to show a new one.
     */
    private Dialog               errorDialog;
    /**
     * Track mode last set through setTrackMode; updateMyLocation reads it to decide whether to
     * recenter the camera.
     */
    private MapConfig.TrackMode  mapMode       = MapConfig.TrackMode.NORMAL; ;
    /**
     * Last position given to setCamera, or the camera target captured the first time
     * updateMyLocation runs without one.
     */
    private VLatLng              locationLatLng;

    /**
     * All setup happens in init, which the base constructor is expected to call with these same
     * arguments.
     */
    public GoogleMapAdapter(Context context, View mapView, Bundle savedInstanceState,
            boolean showErrorDialog) {
        super(context, mapView, savedInstanceState, showErrorDialog);
    }

    /**
     * The enabled flag ends up true only when Play services report SUCCESS and the MapView yields
     * a non-null GoogleMap; every other path leaves the adapter unusable.
     */
    @Override
    protected void init(Context context, View mapView, Bundle savedInstanceState,
            boolean showErrorDialog) {
        // Anything other than a Google MapView is rejected here, so getMapView stays null and the
        // lifecycle calls become no-ops.
        if (mapView == null || !(mapView instanceof MapView)) {
            Logger.warn(TAG, "initgoogleMap invalid error");
            return;
        }

        // Dismissing and clearing the old dialog first prevents two stacked error dialogs when
        // init runs again.
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }

        // Any result other than SUCCESS disables the adapter. The error dialog needs an Activity,
        // so the context must be one whenever showErrorDialog is true, or the cast throws
        // ClassCastException; 10 is the request code passed with the dialog.
        int isAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (isAvailable != ConnectionResult.SUCCESS) {
            enabled = false;
            if (showErrorDialog) {
                errorDialog = GooglePlayServicesUtil.getErrorDialog(isAvailable, (Activity) context,
                        10);
                errorDialog.show();
            }
        } else {
            provider = MapConfig.MapProvider.Google;
            this.mapView = (MapView) mapView;
            // MapView needs onCreate with the saved state before the map can be obtained from it.
            this.mapView.onCreate(savedInstanceState);
            // getMap can return null when the map cannot be created yet; that case is logged and
            // leaves the adapter disabled.
            googleMap = this.mapView.getMap();
            if (googleMap == null) {
                Logger.warn(TAG, "get googleMap is null by mapView");
                enabled = false;
            } else {
                enabled = true;
                // locked is set after uiSettings is fetched because checkInited treats locked
                // together with a non-null googleMap as the sign that initialization has finished.
                MapsInitializer.initialize(context);

                // 获得UI控制器
                uiSettings = googleMap.getUiSettings();

                //到这里有表示初始化完成
                locked = true;

                // Must run after locked is set, because initListeners calls checkInited and would
                // return without registering anything otherwise.
                initListeners();
            }
        }
    }

    /**
     * Registers the two Google callbacks that drive the SDK listeners; without them no status or
     * ready events are ever delivered.
     */
    private void initListeners() {
        try {
            // Returns silently instead of propagating the exception, so an incomplete init simply
            // leaves the map without listeners.
            checkInited();
        } catch (OverlayException e) {
            return;
        }

        // Called for every camera change: it clamps the zoom, refreshes the cached zoom metrics
        // and notifies the status listener.
        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                Logger.debug(TAG, "MapStatus zoom=" + cameraPosition.zoom);
                // 缩放超过限度后自动缩放至最大
                if (cameraPosition.zoom > MapConfig.zoomRangeB[1]) {
                    // A zoom above the upper bound of MapConfig.zoomRangeB is animated back to
                    // that bound in 1 ms, which triggers another camera change at the clamped
                    // zoom.
                    animateToZoom(cameraPosition, MapConfig.zoomRangeB[1]);
                }

                // The metrics are rebuilt only when the zoom differs from the cached one, so pure
                // pans reuse the previous ZoomLevel.
                if (overlay == null || overlay.zoom != cameraPosition.zoom) {
                    // Before layout the view has zero size and the projection would be
                    // meaningless, so nothing is computed until both dimensions are positive.
                    int wid = mapView.getWidth(), hei = mapView.getHeight();
                    if (wid > 0 && hei > 0) {
                        // Three screen corners are enough: top-left to top-right gives the
                        // horizontal extent and top-left to bottom-left the vertical one.
                        VLatLng topLeft = getLatLngFromPoint(new Point(0, 0));
                        VLatLng topRight = getLatLngFromPoint(new Point(wid, 0));
                        VLatLng bottomLeft = getLatLngFromPoint(new Point(0, hei));
                        if (topLeft != null && topRight != null && bottomLeft != null) {
                            // For a 1080 by 1920 view, width is the ground distance along the top
                            // edge and height along the left edge, while the spans are plain
                            // coordinate differences in degrees.
                            double width = CoordinateUtil.getDistance(topLeft, topRight);
                            double height = CoordinateUtil.getDistance(topLeft, bottomLeft);
                            double latSpan = Math.abs(topLeft.latitude - bottomLeft.latitude);
                            double lngSpan = Math.abs(topLeft.longitude - topRight.longitude);
                            // Stores the zoom together with the pixel size, ground size and degree
                            // spans of the view, for later lookups at the same zoom.
                            overlay = new ZoomLevel(cameraPosition.zoom, wid, hei, width, height,
                                    latSpan, lngSpan);
                        }
                    }
                }

                // Google reports only a single change event, so start, change and finish are fired
                // back to back, each with its own CameraState built from the same position.
                if (statusListener != null) {
                    statusListener.onMapStatusChangeStart(new CameraState(cameraPosition));
                    statusListener.onMapStatusChange(new CameraState(cameraPosition));
                    statusListener.onMapStatusChangeFinish(new CameraState(cameraPosition));
                }
            }
        });

        // Forwards the one-time map-loaded event to the ready listener if one is registered.
        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                if (readyListener != null) {
                    readyListener.onMapLoaded();
                }
            }
        });

    }

    /**
     * Resumes the MapView and the location source together, so location dispatch follows the
     * visible map.
     */
    @Override
    public void onStart() {
        if (mapView != null && googleMap != null) {
            mapView.onResume();
        }
        if (locationSource != null) {
            locationSource.resume();
        }
    }

    /**
     * Mirror of onStart: pauses the MapView and the location source.
     */
    @Override
    public void onStop() {
        if (mapView != null && googleMap != null) {
            mapView.onPause();
        }
        if (locationSource != null) {
            locationSource.pause();
        }
    }

    /**
     * The location source is only released here, so a later setScrollEnabled call has to create a
     * new one.
     */
    @Override
    public void onDestroy() {
        if (mapView != null && googleMap != null) {
            mapView.onDestroy();
        }
        locationSource = null;
    }

    @Override
    public Object getNativeMap() {
        return googleMap;
    }

    @Override
    public View getMapView() {
        return mapView;
    }

    /**
     * Returns the UiSettings obtained during init, or null if init did not succeed.
     */
    @Override
    public Object getMapHandle() {
        return uiSettings;
    }

    /**
     * Turns a Google options object into a live map object by adding it to the map; the returned
     * Circle, Marker, overlay or polyline is what removeMarker later accepts.
     */
    @Override
    public Object convertMarker(Object markerOptions) {
        Object marker = null;
        // Null options or a missing map return null, as does an unsupported type after the warning
        // below.
        if (markerOptions != null && googleMap != null) {
            if (markerOptions instanceof CircleOptions) {
                marker = googleMap.addCircle((CircleOptions) markerOptions);
            } else if (markerOptions instanceof MarkerOptions) {
                marker = googleMap.addMarker((MarkerOptions) markerOptions);
            } else if (markerOptions instanceof GroundOverlayOptions) {
                marker = googleMap.addGroundOverlay((GroundOverlayOptions) markerOptions);
            } else if (markerOptions instanceof PolygonOptions) {
                marker = googleMap.addPolygon((PolygonOptions) markerOptions);
            } else if (markerOptions instanceof PolylineOptions) {
                marker = googleMap.addPolyline((PolylineOptions) markerOptions);
            } else if (markerOptions instanceof TileOverlayOptions) {
                marker = googleMap.addTileOverlay((TileOverlayOptions) markerOptions);
            } else {
                Logger.warn(TAG, "google map addOverlay fail");
            }
        }
        return marker;
    }

    /**
     * Removes any of the six object types convertMarker can return; any other type and a missing
     * map are ignored without a message.
     */
    @Override
    public void removeMarker(Object overlay) {
        if (overlay != null && googleMap != null) {
            if (overlay instanceof Circle) {
                ((Circle) overlay).remove();
            } else if (overlay instanceof Marker) {
                ((Marker) overlay).remove();
            } else if (overlay instanceof GroundOverlay) {
                ((GroundOverlay) overlay).remove();
            } else if (overlay instanceof Polygon) {
                ((Polygon) overlay).remove();
            } else if (overlay instanceof Polyline) {
                ((Polyline) overlay).remove();
            } else if (overlay instanceof TileOverlay) {
                ((TileOverlay) overlay).remove();
            }
        }
    }

    /**
     * Converts a screen pixel to a geographic position through the current projection; returns
     * null when the point, the map or the projection is missing.
     */
    @Override
    public VLatLng getLatLngFromPoint(Point point) {
        VLatLng vLatLng = null;
        if (point != null && googleMap != null) {
            com.google.android.gms.maps.Projection proj = googleMap.getProjection();
            if (proj == null) {
                Logger.warn(TAG, "fromScreenLocation fail : ggMap.getProjection == null");
            } else {
                vLatLng = new VLatLng(proj.fromScreenLocation(point));
            }
        }
        return vLatLng;
    }

    /**
     * Clears every marker and overlay added to the map, but keeps the map and its listeners.
     */
    @Override
    public void recycle() {
        if (googleMap != null) {
            googleMap.clear();
        }
    }

    /**
     * Initialization counts as complete only when locked is set and googleMap exists; callers
     * receive an OverlayException otherwise.
     */
    public void checkInited() throws OverlayException {
        if (!locked || googleMap == null) {
            Logger.warn(TAG, "GoogleMap is not been inited!");
            throw new OverlayException("GoogleMap is not been inited!");
        }
    }

    /**
     * The camera moves without animation whatever animationTimUs is. A null position only changes
     * the zoom, a zoom below 2 keeps the current zoom and only recenters, and otherwise both are
     * applied; for example zoom 15 with a position gives newLatLngZoom at 15.
     */
    @Override
    public void setCenter(VLatLng latLng, float zoom, int animationTimUs) {
        Logger.debug(TAG, "moveCameraToLocation vLatLng = " + latLng + ", zoom = " + zoom
                + ", durationMs = " + animationTimUs);
        // A null latLng is a zoom-only move; only a missing map blocks it.
        boolean cantMoveCamera = googleMap == null;
        if (!cantMoveCamera) {
            CameraUpdate cameraUpdate = null;
            if (latLng == null) {
                cameraUpdate = CameraUpdateFactory.zoomTo(zoom);
            } else if (zoom < 2) {
                cameraUpdate = CameraUpdateFactory.newLatLng(latLng.toGoogle());
            } else {
                cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng.toGoogle(), zoom);
            }

            Logger.debug(TAG, "moveCameraToLocation cameraUpdate = " + cameraUpdate);
            // Every branch above assigns an update, so this check only guards against the factory
            // returning null.
            if (cameraUpdate != null) {
                googleMap.moveCamera(cameraUpdate);
            }
        }
    }

    /**
     * Animates to the full camera state (target, zoom and the other fields carried by
     * CameraState), unlike setCenter, which jumps.
     */
    @Override
    public void setStatus(CameraState cameraState, int durationMs) {
        if (cameraState == null || googleMap == null) {
            return;
        }
        CameraUpdate cu = CameraUpdateFactory.newCameraPosition(cameraState.toCameraPosition());
        if (cu != null) {
            // The Google animateCamera duration must be positive, so 0 or negative values become 1
            // ms, which is effectively an immediate move.
            durationMs = durationMs < 1 ? 1 : durationMs;
            googleMap.animateCamera(cu, durationMs, null);
        }
    }

    /**
     * Toggles all gestures at once through UiSettings; it does nothing before init succeeds.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (uiSettings != null) {
            uiSettings.setAllGesturesEnabled(enabled);
        }
    }

    @Override
    public void setCompassEnabled(boolean enabled) {
    }

    @Override
    public void setTrafficEnabled(boolean enabled) {
        if (uiSettings != null) {
            uiSettings.setZoomControlsEnabled(enabled);
        }
    }

    @Override
    public void setBuildingsEnabled(boolean enabled) {
        if (uiSettings != null) {
            uiSettings.setRotateGesturesEnabled(enabled);
        }
    }

    @Override
    public void setZoomEnabled(boolean enabled) {
        if (uiSettings != null) {
            uiSettings.setTiltGesturesEnabled(enabled);
        }
    }

    @Override
    public void setRotateEnabled(boolean enabled) {
        if (uiSettings != null) {
            uiSettings.setCompassEnabled(enabled);
        }
    }

    /**
     * Switches the map's my-location layer. A new MapLocationSource is installed only when the
     * layer goes from off to on, so repeated enables keep the existing source that setCamera
     * dispatches to.
     */
    @Override
    public void setScrollEnabled(boolean enabled) {
        if (googleMap != null) {
            if (!googleMap.isMyLocationEnabled() && enabled) {
                locationSource = new MapLocationSource();
                googleMap.setLocationSource(locationSource);
            }
            googleMap.setMyLocationEnabled(enabled);
        }
    }

    @Override
    public void setCompassVisible(boolean visible) {
        if (uiSettings != null) {
            uiSettings.setMyLocationButtonEnabled(visible);
        }
    }

    @Override
    public void setZoom(int animationTimUs) {
        if (googleMap != null) {
            animationTimUs = animationTimUs < 1 ? 1 : animationTimUs;
            googleMap.animateCamera(CameraUpdateFactory.zoomIn(), animationTimUs, null);
        }
    }

    @Override
    public boolean isReady() {
        return googleMap != null && MapConfig.zoomRangeB[1] > googleMap.getCameraPosition().zoom;
    }

    /**
     * Returns a fresh snapshot of the camera on each call, or null when there is no map.
     */
    @Override
    public CameraState getMapStatus() {
        return googleMap == null ? null : new CameraState(googleMap.getCameraPosition());
    }

    /**
     * A null mode is ignored and the previous mode kept; a valid mode is stored and applied right
     * away through updateMyLocation.
     */
    @Override
    public void setTrackMode(MapConfig.TrackMode mode, boolean animate, Object param) {
        if (googleMap == null || mode == null) {
            return;
        }
        mapMode = mode;
        updateMyLocation(animate, param);
    }

    /**
     * 更新我的位置
     */
    private void updateMyLocation(boolean animate, Object extras) {
        // animate and extras are not read; the camera is moved without animation.
        if (googleMap != null) {
            // Without any reported position the current camera target is used, so FOLLOWING or
            // COMPASS mode keeps the camera where it is until setCamera supplies a location.
            if (locationLatLng == null) {
                locationLatLng = new VLatLng(googleMap.getCameraPosition().target);
            }

            Logger.warn(TAG, "updateMyLocation mLocationLatlng = " + locationLatLng.toString() + ", mLocationLatlng.getGoogle() = " + locationLatLng.toGoogle());

            if (mapMode == MapConfig.TrackMode.FOLLOWING) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(locationLatLng.toGoogle()));
            } else if (mapMode == MapConfig.TrackMode.COMPASS) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(locationLatLng.toGoogle()));
            } else if (mapMode == MapConfig.TrackMode.COMPASS) {
            }
        }
    }

    /**
     * Pushes a new device position: it is stored, sent to the map's location layer if a source
     * exists, and then used to recenter according to the track mode.
     */
    @Override
    public void setCamera(float accuracy, VLatLng latLng, float orientation) {
        if (googleMap == null || latLng == null) {
            return;
        }

        this.locationLatLng = latLng;
        // The Location is built from the position converted by toGoogle, so the layer receives
        // Google coordinates; orientation is not used.
        Location location = new Location("setMyLocationData");
        location.setLatitude(latLng.toGoogle().latitude);
        location.setLongitude(latLng.toGoogle().longitude);
        location.setAccuracy(accuracy);
        if(locationSource != null){
            locationSource.dispatchLocation(location);
        }

        // Called after locationLatLng is updated so that the recenter uses the new position and
        // not the stale one.
        updateMyLocation(false, null);
    }

    @Override
    public void addMarker(View markView, VLatLng latLng, int gravity) {
        
    }

    @Override
    public void onResume() {
      
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            if (mapView != null && googleMap != null) {
                mapView.onSaveInstanceState(savedInstanceState);
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    @Override
    public void onPause() {
        if (mapView != null && googleMap != null) {
            mapView.onLowMemory();
        }
    }

    /**
     * Produces a map snapshot on a background task: it waits for layout, calls onLoadStart on the
     * main thread, waits for it to finish, then takes the snapshot after a delay and hands the
     * bitmap to onLoaded.
     */
    @Override
    public void setImageLoadListener(final MapApi.ImageLoadListener listener) {
        if (googleMap == null || listener == null) {
            return;
        }
        
        // The work runs as a NamedTask so the waits below do not block the main thread.
        NamedTask task= new NamedTask("google_snapshot") {
            long startTime;
            // Written on the main thread and read by the task's thread, so it is volatile to make
            // the change visible to the polling loop.
            volatile boolean done = false;

            @Override
            public void execute() {
                startTime = System.currentTimeMillis();
                //等待mapview即subView曾加入到窗口,并且视图算出来
                int checktime = 0;
                // The wait is bounded: checktime goes 0, 1, 2, 3, 4 and the break happens when it
                // is 4, so at most five one-second sleeps, about 5000 ms.
                while (mapView.getWidth() < 1 && mapView.getHeight() < 1) {
                    TimeUtils.sleep(1000);
                    if (checktime++ > 3) {
                        break;
                    }
                }
                Logger.debug(TAG, "google_snapshot wait mapview layout time: " + (System.currentTimeMillis() - startTime));
                //切换到主线程
                SdkCore.getInstance().handler.post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onLoadStart();
                        done = true;
                    }
                });
                //等待onSnapshotPre()执行完
                while (!done) {
                    // Polls every 10 ms until the posted runnable has finished, so the snapshot is
                    // never taken before onLoadStart has completed.
                    TimeUtils.sleep(10);
                }
                Logger.debug(TAG, "google_snapshot wait onSnapshotPre() time: " + (System.currentTimeMillis() - startTime));
                //切换到主线程
                SdkCore.getInstance().handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        Logger.debug(TAG, "google_snapshot start snapshot() time: " + (System.currentTimeMillis() - startTime));
                        // snapshot must be called on the main thread, and its callback also
                        // arrives there; the 1800 ms delay gives the map time to redraw after
                        // onLoadStart.
                        googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {

                            @Override
                            public void onSnapshotReady(Bitmap bitmap) {
                                Logger.debug(TAG, "google_snapshot start onSnapshotReady() time: " + (System.currentTimeMillis() - startTime));
                                listener.onLoaded(bitmap);
                            }
                        });
                    }
                }, 1800);
            }
        };
        // Nothing runs until the task is submitted; the method itself returns immediately.
        task.submit();
    }
    
    /**
     * Keeps every other field of the given camera position and replaces only the zoom; the 1 ms
     * animation makes the change effectively immediate.
     */
    public void animateToZoom(CameraPosition cp, float zoom) {
        if (cp == null || googleMap == null) {
            return;
        }
        CameraPosition cpn = new CameraPosition.Builder(cp).zoom(zoom).build();
        CameraUpdate cu = CameraUpdateFactory.newCameraPosition(cpn);
        if (cu != null) {
            googleMap.animateCamera(cu, 1, null);
        }
    }
    
    /**
     * The filter's return value is passed straight back to Google, where true marks the click as
     * handled and suppresses the default marker behaviour.
     */
    @Override
    public void setMarkerFilter(final MapApi.MarkerFilter filter) {
        if(filter == null || !isEnabled()){
            return;
        }
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return filter.accept(new MarkerWrapper(marker));
            }
        });
    }

    
    /**
     * Registers a Google map-click listener that forwards the tapped coordinate, wrapped as a
     * VLatLng, to the SDK listener; null listeners and a disabled adapter are ignored.
     */
    @Override
    public void setMarkerClickListener(final MapApi.MarkerClickListener clickListener) {
        if(clickListener == null || !isEnabled()){
            return;
        }
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                clickListener.onMapClick(new VLatLng(point));
            }
        });
    }

    /**
     * Adds the polyline built from the builder's Google options and returns a wrapper holding both
     * the live polyline and the builder's points; returns null when the builder or the map is
     * missing.
     */
    @Override
    public PolylineWrapper createOverlay(PolylineOptionsBuilder builder) {
        if(builder == null || googleMap == null){
            return null;
        } 
        Polyline polyline = googleMap.addPolyline(builder.buildGoogle());
        return new PolylineWrapper<>(polyline, builder.getPoints());
    }

}
