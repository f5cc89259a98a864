/*
 * Holds one map camera, either a Google CameraPosition or a Baidu MapStatus, and lets callers read
 * or rebuild it without knowing which it is. The getters map Baidu's rotate and overlook onto
 * bearing and tilt, and fall back to zero or the origin when nothing is held. The static factories
 * choose the backend from GlobalConfig.googleMap. copy, withCenter and the to-conversions return
 * objects newly built through the held value's own builder.
 */
package com.bririrex.app.sdk.bz.cluster;

import com.baidu.mapapi.map.MapStatus;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.bririrex.app.sdk.GlobalConfig;

/**
 * Wraps either a Google {@link CameraPosition} or a Baidu {@link MapStatus}.
 */
public class CameraState implements Cloneable {

	/**
	 * A CameraPosition, a MapStatus or null; any other object makes the getters return 0, and
	 * makes getCenter, copy, withCenter and both conversions return null.
	 */
	private Object state;

	public float getZoom() {
		float zoom = 0;
		if (state != null) {
			if (state instanceof CameraPosition)
				zoom = ((CameraPosition) state).zoom;
			else if (state instanceof MapStatus)
				zoom = ((MapStatus) state).zoom;
		}
		return zoom;
	}

	/**
	 * Baidu's rotate is read as the bearing, so both backends report the same value.
	 */
	public float getBearing() {
		float bearing = 0;
		if (state != null) {
			if (state instanceof CameraPosition)
				bearing = ((CameraPosition) state).bearing;
			else if (state instanceof MapStatus)
				bearing = ((MapStatus) state).rotate;
		}
		return bearing;
	}

	public float getTilt() {
		float tilt = 0;
		if (state != null) {
			if (state instanceof CameraPosition)
				tilt = ((CameraPosition) state).tilt;
			else if (state instanceof MapStatus)
				tilt = ((MapStatus) state).overlook;
		}
		return tilt;
	}

	public VLatLng getCenter() {
		VLatLng center = null;
		// With no state the center is the origin VLatLng(0, 0, 0) rather than null.
		if (state == null) {
			center = new VLatLng(0, 0, 0);
		} else {
			if (state instanceof CameraPosition)
				center = new VLatLng(((CameraPosition) state).target);
			else if (state instanceof MapStatus)
				center = new VLatLng(((MapStatus) state).target);
		}
		return center;
	}

	public CameraState(MapStatus state) {
		super();
		this.state = state;
	}

	public CameraState(CameraPosition state) {
		super();
		this.state = state;
	}

	/**
	 * Accepts any object, including null, which gives the empty state that copy and withCenter
	 * reproduce.
	 */
	public CameraState(Object state) {
		super();
		this.state = state;
	}

	/**
	 * Returns a default camera at (0, 0) with zoom 0 when empty, a rebuilt copy when a
	 * CameraPosition is held, and null when a MapStatus is held, so callers on the Baidu path get
	 * null.
	 */
	public CameraPosition toCameraPosition() {
		return state == null ? CameraPosition.fromLatLngZoom(new LatLng(0, 0), 0) : state instanceof CameraPosition ?
				new CameraPosition.Builder((CameraPosition) state).build() : null;
	}

	/**
	 * Mirror of toCameraPosition: a MapStatus targeted at (0, 0) when empty, a rebuilt copy for a
	 * MapStatus, null for a CameraPosition.
	 */
	public MapStatus toMapStatus() {
		return state == null ? new MapStatus.Builder().target(new com.baidu.mapapi.model.LatLng(0, 0)).build()
				: state instanceof MapStatus ? new MapStatus.Builder((MapStatus) state).build() : null;
	}

	public CameraState copy() {
		return state == null ? new CameraState((Object) null)
				: state instanceof CameraPosition ? new CameraState(new CameraPosition.Builder((CameraPosition) state).build())
						: state instanceof MapStatus ? new CameraState(new MapStatus.Builder((MapStatus) state).build()) : null;
	}

	public CameraState withCenter(VLatLng center) {
		CameraState state = null;
		if (this.state == null) {
			// An empty state stays empty, and the requested center is not applied.
			state = new CameraState((Object) null);
		} else {
			// A null center becomes a default VLatLng before it is converted to either backend's
			// LatLng type.
			if (center == null)
				center = new VLatLng();
			state = this.state instanceof CameraPosition ?
					new CameraState(new CameraPosition.Builder((CameraPosition) this.state).target(center.toGoogle()).build())
					: this.state instanceof MapStatus
							? new CameraState(new MapStatus.Builder((MapStatus) this.state).target(center.toBaidu()).build()) : null;
		}
		return state;
	}

	/**
	 * Tilt and bearing become overlook and rotate on Baidu; the backend follows
	 * GlobalConfig.googleMap at call time.
	 */
	public static CameraState of(float zoom, float tilt, float bearing, VLatLng center) {
		if (center == null)
			center = new VLatLng();
		if (GlobalConfig.googleMap) {
			return new CameraState(
					new CameraPosition.Builder().tilt(tilt).bearing(bearing).zoom(zoom).target(center.toGoogle()).build());
		} else {
			return new CameraState(
					new MapStatus.Builder().overlook(tilt).rotate(bearing).zoom(zoom).target(center.toBaidu()).build());
		}
	}

	/**
	 * Only tilt and bearing are set; zoom and target are left to the builders' defaults.
	 */
	public static CameraState ofTiltBearing(float tilt, float bearing) {
		if (GlobalConfig.googleMap) {
			return new CameraState(new CameraPosition.Builder().tilt(tilt).bearing(bearing).build());
		} else {
			return new CameraState(new MapStatus.Builder().overlook(tilt).rotate(bearing).build());
		}
	}
}
