/*
 * Holds constants shared by the map code: the supported map providers, the camera tracking modes,
 * two fixed center points and two zoom ranges.
 */
package com.bririrex.app.sdk.map;

import com.bririrex.app.sdk.bz.cluster.VLatLng;

public class MapConfig {
	public static enum MapProvider {
		Baidu, Google, Gaode;
	}

	/**
	 * 跟踪镜头的状态
	 */
	public static enum TrackMode {
		NORMAL,
		FOLLOWING,
		COMPASS
	}

	public static final VLatLng DEFAULT_CENTER = new VLatLng(22.530178, 113.942534, 1);
	public static final VLatLng ALT_CENTER = new VLatLng(22.5245037064, 113.9359748527, 2);
	/**
	 * 地图缩放范围
	 */
	public static float[] zoomRangeA = { 3.0f, 18.6f };
	public static float[] zoomRangeB = { 2.0f, 17.1f };
}
