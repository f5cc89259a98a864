/*
 * Keeps a bounding box of points in the active map's coordinate system and turns it into a zoom
 * level for a screen size. GlobalConfig.googleMap picks either Google or Baidu coordinates.
 * include() converts each point and grows the northEast and southWest corners in place. The span,
 * center and zoom methods read those corners and return neutral values until the first include.
 * calcZoom measures the box's edge lengths with CoordinateUtil.getDistance and walks the ZoomLevel
 * table to find the closest level that still shows the whole box.
 */
package com.bririrex.app.sdk.bz.cluster;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.map.coord.CoordinateUtil;
import com.bririrex.app.sdk.utils.Logger;

import java.util.ArrayList;

/**
 * 根据经纬度查询地图Zoom
 */
public class LatLngBoundsBuilder {
    /**
     * northEast and southWest are only ever set together, on the first include, so checking one
     * corner is enough for hasPoints.
     */
    private VLatLng northEast;
    private VLatLng southWest;
    /**
     * Counts every non-null point passed to include, duplicates included; calcZoom uses it to spot
     * a box built from a single point.
     */
    private int pointCount;
    /**
     * calcZoom reads this table in order and stops at the first entry that does not fit, so only
     * the leading run of fitting entries can be chosen.
     */
    private final static ArrayList<ZoomLevel> ZOOM_LEVELS = ZoomLevel.getLevels();

    public boolean hasPoints() {
        return this.northEast != null;
    }

    /**
     * 纬度跨度
     *
     * @return 角度
     */
    public double getLatSpan() {
        if (!hasPoints()) return 0;
        return Math.abs(this.northEast.latitude - this.southWest.latitude);
    }

    /**
     * 经度跨度
     *
     * @return 角度
     */
    public double getLngSpan() {
        if (!hasPoints()) return 0;
        return Math.abs(this.northEast.longitude - this.southWest.longitude);
    }

    /**
     * 经纬度范围的中心
     */
    public VLatLng getCenter() {
        if (!hasPoints()) return null;
        // Plain arithmetic mean of the corners, keeping northEast's gpsType, e.g. corners (30,120)
        // and (32,122) give (31,121).
        return new VLatLng((this.northEast.latitude + this.southWest.latitude) / 2, (this.northEast.longitude + this.southWest.longitude) / 2, this.northEast.gpsType);
    }

    /**
     * 包含点
     */
    public void include(VLatLng latLng) {
        if (latLng == null) return;
        pointCount++;
        if (this.northEast == null) {
            // Two separately converted objects are needed because later calls change the corners'
            // fields in place; one shared object would make both corners move together.
            this.northEast = latLng.convertToGpsType();
            this.southWest = latLng.convertToGpsType();
        } else {
            // Each later point is converted into the same system as the stored corners, so the
            // max/min comparisons are made in matching coordinates.
            if (GlobalConfig.googleMap) {
                this.northEast.latitude = Math.max(this.northEast.latitude, latLng.toGoogle().latitude);
                this.northEast.longitude = Math.max(this.northEast.longitude, latLng.toGoogle().longitude);
                this.southWest.latitude = Math.min(this.southWest.latitude, latLng.toGoogle().latitude);
                this.southWest.longitude = Math.min(this.southWest.longitude, latLng.toGoogle().longitude);
            } else {
                this.northEast.latitude = Math.max(this.northEast.latitude, latLng.toBaidu().latitude);
                this.northEast.longitude = Math.max(this.northEast.longitude, latLng.toBaidu().longitude);
                this.southWest.latitude = Math.min(this.southWest.latitude, latLng.toBaidu().latitude);
                this.southWest.longitude = Math.min(this.southWest.longitude, latLng.toBaidu().longitude);
            }
        }
    }

    /**
     * 计算地图适合的zoom
     */
    public float calcZoom(int screenWidth, int screenHeight, LatLngBoundsBuilder bounds) {
        // 15 is the fallback zoom for a zero or negative screen size and for empty bounds.
        if (screenWidth <= 0 || screenHeight <= 0) return 15;
        if (bounds == null || !bounds.hasPoints()) return 15;
        // vertical is the north-west corner, so distWidth runs along the top edge to northEast and
        // distHeight runs down the west edge to southWest.
        VLatLng vertical = new VLatLng(bounds.northEast.latitude, bounds.southWest.longitude, bounds.northEast.gpsType);
        VLatLng horizontal = bounds.northEast;
        VLatLng corner = bounds.southWest;
        double distWidth = CoordinateUtil.getDistance(vertical, horizontal);
        double distHeight = CoordinateUtil.getDistance(vertical, corner);
        // 取屏幕仍能容纳整个范围的最后一个级别
        float zoom = ZOOM_LEVELS.get(0).zoom;
        for (ZoomLevel zoomLevel : ZOOM_LEVELS) {
            // Scales the level's reference coverage to the real screen, e.g. 1000 m over a 1080 px
            // reference width on a 540 px screen covers 500 m, which fits only if distWidth is
            // under 500.
            boolean fitWidth = (zoomLevel.widthMeters * screenWidth / zoomLevel.screenWidth > distWidth);
            boolean fitHeight = (zoomLevel.heightMeters * screenHeight / zoomLevel.screenHeight > distHeight);
            if (fitWidth && fitHeight) {
                zoom = zoomLevel.zoom;
            } else {
                break;
            }
        }
        // A single point that fits even the last level gets a fixed zoom of 15; any other result
        // is pulled back half a level, e.g. 17 becomes 16.5.
        if (bounds.pointCount == 1 && zoom == ZOOM_LEVELS.get(ZOOM_LEVELS.size() - 1).zoom) {
            zoom = 15;
        } else {
            zoom -= 0.5f;
        }
        if (GlobalConfig.googleMap) {
            // On Google maps the zoom is lowered by a further 1.8 and returned without the debug
            // log.
            return zoom - 1.8f;
        }
        Logger.debug("VLatLngBounds", "zoom = " + zoom);
        return zoom;
    }

}
