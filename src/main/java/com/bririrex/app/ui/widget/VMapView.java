/*
 * Lazily creates a map inside this layout and returns the adapter wrapping it, picking the Google
 * Maps or the Baidu MapView according to GlobalConfig.googleMap.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.google.android.gms.maps.MapView;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.map.BaseMapAdapter;
import com.bririrex.app.sdk.map.baidu.BaiduMapAdapter;
import com.bririrex.app.sdk.map.baidu.GoogleMapAdapter;

/**
 * 地图view
 */
public class VMapView extends MapWrapLinear {

    BaseMapAdapter mapAdapter;
    
    public VMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VMapView(Context context) {
        super(context);
    }
    
    /**
     * The first call builds the map view, adds it as a full-size child and caches the adapter.
     * Later calls return that same adapter, so the flag's value at the first call fixes the map
     * kind, and changing it afterwards has no effect here.
     */
    public BaseMapAdapter getAdapter() {
        if(mapAdapter != null) {
            return mapAdapter;
        }
        LinearLayout.LayoutParams mapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);

        if(GlobalConfig.googleMap){
            MapView mapView = new MapView(getContext());
            addView(mapView);
            mapView.setLayoutParams(mapParams);
            mapAdapter = new GoogleMapAdapter(getContext(), mapView, null, true);
        } else {
            com.baidu.mapapi.map.MapView mapView = new com.baidu.mapapi.map.MapView(getContext());
            addView(mapView);
            mapView.setLayoutParams(mapParams);
            mapAdapter = new BaiduMapAdapter(getContext(), mapView, null, true);
        }
        return mapAdapter;
    }
}
