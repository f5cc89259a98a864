package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapItem;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps GoogleMap (Play services maps are served only by Google's own
 * repository). It keeps the camera, the markers and shapes added, the my-location state and the
 * listeners set on it and gives them back; camera changes are applied at once and reported to the
 * camera listener. The map is "loaded" once its view is attached.
 */
public class GoogleMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    final MapView view;
    final List<MapItem> items = new ArrayList<MapItem>();
    CameraPosition position = new CameraPosition(new LatLng(0, 0), 2f, 0, 0);
    private final UiSettings uiSettings = new UiSettings();
    private boolean myLocationEnabled;
    private LocationSource locationSource;
    private Location myLocation;
    private OnCameraChangeListener cameraListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    private <T extends MapItem> T add(T item) {
        item.owner = items;
        items.add(item);
        return item;
    }

    public Marker addMarker(MarkerOptions o) { return add(new Marker(o)); }
    public Polyline addPolyline(PolylineOptions o) { return add(new Polyline(o)); }
    public Polygon addPolygon(PolygonOptions o) { return add(new Polygon(o)); }
    public Circle addCircle(CircleOptions o) { return add(new Circle(o)); }
    public GroundOverlay addGroundOverlay(GroundOverlayOptions o) { return add(new GroundOverlay(o)); }
    public TileOverlay addTileOverlay(TileOverlayOptions o) { return add(new TileOverlay(o)); }

    /** The markers and shapes now on the map, in the order they were added. */
    public List<MapItem> getItems() {
        return new ArrayList<MapItem>(items);
    }

    public void clear() {
        for (MapItem i : new ArrayList<MapItem>(items)) {
            i.owner = null;
        }
        items.clear();
    }

    public CameraPosition getCameraPosition() {
        return position;
    }

    public float getMaxZoomLevel() {
        return 21f;
    }

    public float getMinZoomLevel() {
        return 2f;
    }

    public void moveCamera(CameraUpdate update) {
        position = update.change.apply(position);
        position = new CameraPosition.Builder(position).zoom(Math.max(getMinZoomLevel(), Math.min(getMaxZoomLevel(), position.zoom))).build();
        if (cameraListener != null) {
            cameraListener.onCameraChange(position);
        }
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** Turning my-location on activates the location source, whose fixes become getMyLocation(). */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) {
            return;
        }
        myLocationEnabled = enabled;
        if (locationSource != null) {
            if (enabled) {
                locationSource.activate(new LocationSource.OnLocationChangedListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        myLocation = location;
                    }
                });
            } else {
                locationSource.deactivate();
            }
        }
    }

    public void setLocationSource(LocationSource source) {
        if (locationSource != null && myLocationEnabled) {
            locationSource.deactivate();
        }
        locationSource = source;
        if (source != null && myLocationEnabled) {
            myLocationEnabled = false;
            setMyLocationEnabled(true);
        }
    }

    public Location getMyLocation() {
        return myLocation;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener l) {
        cameraListener = l;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener l) {
        markerClickListener = l;
    }

    public void setOnMapClickListener(OnMapClickListener l) {
        mapClickListener = l;
    }

    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapLoaded();
                }
            });
        }
    }

    /** A tap on the map at a screen point: a marker whose position is there gets it first. */
    public void performClick(Point p) {
        for (int i = items.size() - 1; i >= 0; i--) {
            MapItem item = items.get(i);
            if (item instanceof Marker && item.isVisible() && markerClickListener != null) {
                Point mp = getProjection().toScreenLocation(((Marker) item).getPosition());
                if (Math.abs(mp.x - p.x) <= 24 && Math.abs(mp.y - p.y) <= 48 && markerClickListener.onMarkerClick((Marker) item)) {
                    return;
                }
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(getProjection().fromScreenLocation(p));
        }
    }

    public void snapshot(final SnapshotReadyCallback callback) {
        view.post(new Runnable() {
            @Override
            public void run() {
                Bitmap b = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(b));
                callback.onSnapshotReady(b);
            }
        });
    }
}
