/*
 * Defines the shared base for provider-specific map adapters. The constructor stores the context
 * and saved state and then hands setup to the subclass through init. The class keeps state every
 * adapter shares: listeners, the enabled flag, the track mode and a cached zoom level. Camera
 * control, markers, gestures, overlays and lifecycle are all left abstract for each provider to
 * implement.
 */
package com.bririrex.app.sdk.map;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;

import com.bririrex.app.sdk.bz.cluster.CameraState;
import com.bririrex.app.sdk.bz.cluster.PolylineOptionsBuilder;
import com.bririrex.app.sdk.bz.cluster.PolylineWrapper;
import com.bririrex.app.sdk.bz.cluster.VLatLng;
import com.bririrex.app.sdk.bz.cluster.ZoomLevel;

public abstract class BaseMapAdapter implements MapApi {
	public boolean locked = false;
	protected Context context;
	protected Bundle savedState;

	protected boolean enabled = true;
	protected MapConfig.TrackMode trackMode = MapConfig.TrackMode.NORMAL;
	protected MapStatusListener statusListener;
	protected MapReadyListener readyListener;
	protected ZoomLevel overlay;
	public MapConfig.MapProvider provider = null;

	public BaseMapAdapter(Context context, View mapView, Bundle savedState, boolean vertical) {
		this.context = context;
		this.savedState = savedState;
		// init runs inside the superclass constructor, before the subclass's own field
		// initializers. A subclass field that has an initializer will be reset to that value after
		// init has assigned it.
		init(context, mapView, savedState, vertical);
	}

	protected abstract void init(Context context, View mapView, Bundle savedState, boolean vertical);

	public boolean isEnabled() {
		return enabled;
	}

	public ZoomLevel getOverlay() {
		// Computed on the first call only, and nothing in this class clears the cache, so later
		// zoom changes are not reflected unless a subclass resets overlay.
		if (overlay == null) {
			CameraState status = getMapStatus();
			// The zoom is truncated before lookup, so 15.8 finds level 15; when no status is
			// available, level 0 is used.
			overlay = ZoomLevel.findLevel(status == null ? 0.0f : (int) status.getZoom());
		}
		return overlay;
	}

	public void setStatusListener(MapStatusListener statusListener) {
		// A null argument is ignored, so a listener cannot be cleared through this method, unlike
		// setReadyListener, which accepts null.
		if (statusListener != null) {
			this.statusListener = statusListener;
		}
	}

	public void setReadyListener(MapReadyListener readyListener) {
		this.readyListener = readyListener;
	}

	public abstract void setMarkerClickListener(MarkerClickListener clickListener);

	public abstract void setMarkerFilter(MarkerFilter filter);

	public abstract void setImageLoadListener(ImageLoadListener listener);

	public abstract void setTrackMode(MapConfig.TrackMode mode, boolean animate, Object target);

	public abstract void removeMarker(Object marker);

	public abstract void recycle();

	public abstract void setZoom(int level);

	public abstract void setCenter(VLatLng center, float zoom, int duration);

	public abstract void setCamera(float zoom, VLatLng center, float rotation);

	public abstract void setStatus(CameraState status, int duration);

	public abstract CameraState getMapStatus();

	public abstract void onCreate(Bundle savedState);

	public abstract void addMarker(View v, VLatLng latLng, int drawOrder);

	public abstract VLatLng getLatLngFromPoint(Point vtcId);

	public abstract void onResume();

	public abstract void onPause();

	public abstract void setEnabled(boolean enable);

	public abstract boolean isReady();

	public abstract Object convertMarker(Object nativeOptions);

	public abstract void setRotateEnabled(boolean enabled);
	
	public abstract void setScrollEnabled(boolean enabled);
	
	public abstract void setZoomEnabled(boolean enabled);
	
	public abstract void setCompassEnabled(boolean compassEnabled);
	
	public abstract void setCompassVisible(boolean visible);

	public abstract void setTrafficEnabled(boolean enabled);
	
	public abstract void setBuildingsEnabled(boolean enabled);

	public abstract PolylineWrapper createOverlay(PolylineOptionsBuilder config);
}
