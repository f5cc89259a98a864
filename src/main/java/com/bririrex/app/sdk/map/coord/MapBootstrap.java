/*
 * Holds static startup state for the map: two class-wide object lists and a fixed default
 * location.
 */
package com.bririrex.app.sdk.map.coord;

import android.content.Context;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;

public class MapBootstrap {
	private static final ArrayList<Object> pendingItems = new ArrayList<Object>();
	private static final ArrayList<Object> cachedItems = new ArrayList<Object>();
	/**
	 * Uses the imported Baidu LatLng type, unlike the VLatLng defaults in CoordinateUtil.
	 */
	public static final LatLng DEFAULT_LOCATION = new LatLng(22.618195, 114.071076);
	
	public static void initMapSdk(Context context) {
	}
}
