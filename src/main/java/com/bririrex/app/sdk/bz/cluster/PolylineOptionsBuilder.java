/*
 * Platform-neutral polyline parameters filled through chained setters, which all return this.
 * buildBaidu or buildGoogle then turns them into the matching map options, converting the stored
 * points with MapUtils.
 */
package com.bririrex.app.sdk.bz.cluster;

import com.google.android.gms.maps.model.PolylineOptions;
import com.bririrex.app.sdk.map.coord.MapUtils;

import java.util.List;

/**
 * 轨迹图层构建参数
 */

public class PolylineOptionsBuilder {

    /**
     * Width is stored and passed on by both build methods to the map options.
     */
    private int           color   = 0xFFF36858;
    private int           width   = 6;
    private boolean       visible = true;
    // 轨迹各点经纬度
    private List<VLatLng> points;
    private int           zIndex  = 0;

    public com.baidu.mapapi.map.PolylineOptions buildBaidu() {
        // Both build methods read the same stored fields, so setPoints must be called before
        // building.
        return new com.baidu.mapapi.map.PolylineOptions().points(MapUtils.toBaiduLatLngs(points)).color(color).width(width).visible(visible).zIndex(zIndex);
    }

    public PolylineOptions buildGoogle() {
        return new PolylineOptions().addAll(MapUtils.toGoogleLatLngs(points)).color(color).width(width).visible(visible).zIndex(zIndex);
    }

    public PolylineOptionsBuilder setColor(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptionsBuilder setWidth(int width) {
        this.width = width;
        return this;
    }

    public PolylineOptionsBuilder setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public PolylineOptionsBuilder setPoints(List<VLatLng> points) {
        // The list is kept as given, not copied, so later changes to it show up in the next build.
        this.points = points;
        return this;
    }

    public List<VLatLng> getPoints() {
        return points;
    }

}
