/*
 * Static helpers that build map overlay parameters. createPolygon returns Baidu PolygonOptions
 * covering the MAX_BOUND/MIN_BOUND box, or null on Google maps. buildPolyline and
 * buildTrackPolyline turn a GPS record list or a track's point file into a PolylineOptionsBuilder.
 * Both cap the point count and draw with the variant colour from defaultColor. The public static
 * fillColor is shared state that createPolygon overwrites on each Baidu call.
 */
package com.bririrex.app.sdk.bz.cluster;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.gps.model.GpsRmcInfo;
import com.bririrex.app.sdk.bz.gps.model.GpsTrack;
import com.bririrex.app.sdk.map.coord.MapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OverlayFactory {

    /**
     * Public and mutable; it keeps whichever fill the last Baidu createPolygon call chose.
     */
    public static int        fillColor = 0xAAF9FEF8;       // 填充色
    /**
     * The two corners whose latitudes and longitudes give the polygon's four vertices.
     */
    public final static VLatLng MAX_BOUND = new VLatLng(90, 190, 0);
    public final static VLatLng MIN_BOUND = new VLatLng(-90, -180, 0);

    /*
     * 创建覆盖全图的多边形，color为0时使用另一种填充色；Google地图下返回null
     */
    public static Object createPolygon(int color) {
        Object polygonOption = null;
        if (!GlobalConfig.googleMap) {
            // color only chooses between two fixed fills: 0 gives 0x4428292E, any other value
            // gives 0xAAF9FEF8.
            if (color == 0) {
                fillColor = 0x4428292E;
            } else {
                fillColor = 0xAAF9FEF8;
            }

            if (GlobalConfig.googleMap) {
                List<LatLng> polygonPoints = new ArrayList<LatLng>();
                polygonPoints.add(new LatLng(MAX_BOUND.latitude, MIN_BOUND.longitude));
                polygonPoints.add(new LatLng(MAX_BOUND.latitude, MAX_BOUND.longitude));
                polygonPoints.add(new LatLng(MIN_BOUND.latitude, MAX_BOUND.longitude));
                polygonPoints.add(new LatLng(MIN_BOUND.latitude, MIN_BOUND.longitude));
                polygonOption = new PolygonOptions().addAll(polygonPoints).fillColor(fillColor).visible(true).zIndex(-1);
            } else {
                List<com.baidu.mapapi.model.LatLng> polygonPoints = new ArrayList<com.baidu.mapapi.model.LatLng>();
                // Vertices go north-west, north-east, south-east, south-west, and zIndex -1 puts
                // the polygon below overlays that keep the default index 0.
                polygonPoints.add(new com.baidu.mapapi.model.LatLng(MAX_BOUND.latitude, MIN_BOUND.longitude));
                polygonPoints.add(new com.baidu.mapapi.model.LatLng(MAX_BOUND.latitude, MAX_BOUND.longitude));
                polygonPoints.add(new com.baidu.mapapi.model.LatLng(MIN_BOUND.latitude, MAX_BOUND.longitude));
                polygonPoints.add(new com.baidu.mapapi.model.LatLng(MIN_BOUND.latitude, MIN_BOUND.longitude));
                polygonOption = new com.baidu.mapapi.map.PolygonOptions().points(polygonPoints).fillColor(fillColor).visible(true).zIndex(-1);
            }
        }

        return polygonOption;
    }

    /**
     * 根据GPS数据生成轨迹构建参数
     */
    public static PolylineOptionsBuilder buildPolyline(List<GpsRmcInfo> gpsList) {
        if (gpsList == null || gpsList.isEmpty()) return null;
        if (gpsList.size() == 1) {
            // A lone point is duplicated so the line has two vertices; this inserts into the
            // caller's own list.
            gpsList.add(0, gpsList.get(0));
        }
        // Only the first 9999 records are used, e.g. 12000 records give indices 0..9998; subList
        // is a view over the caller's list.
        List<GpsRmcInfo> points = gpsList.size() > 9999 ? gpsList.subList(0, 9999) : gpsList;
        // MapUtils.simplifyPath turns the records into the VLatLng list the builder stores.
        return new PolylineOptionsBuilder().setPoints(MapUtils.simplifyPath(points)).setColor(defaultColor()).setWidth(6);
    }

    /**
     * 根据GpsTrack对象生成前进线
     */
    public static PolylineOptionsBuilder buildTrackPolyline(GpsTrack track) {
        // A null track, or one whose alreadyTime is zero or negative, gives no polyline.
        if (track == null || track.alreadyTime <= 0) return null;
        List<VLatLng> latlngs = MapUtils.loadLatLngs(new File(track.getFilePath()));
        if (latlngs.isEmpty()) return null;
        if (latlngs.size() == 1) {
            // As in buildPolyline, a single loaded point is duplicated so the line has two
            // vertices.
            latlngs.add(0, latlngs.get(0));
        }
        List<VLatLng> points = latlngs.size() > 9999 ? latlngs.subList(0, 9999) : latlngs;
        return new PolylineOptionsBuilder().setPoints(points).setColor(defaultColor()).setWidth(6);
    }

    public static int defaultColor() {
        // Picks an opaque ARGB colour by build variant; the default matches
        // PolylineOptionsBuilder's own default colour.
        switch (GlobalConfig.variant) {
            case Custom_roadeyes:
                return 0xFF2DA7E0;
            case Custom_kpt_860:
            case Custom_silent_witness:
                return 0xFF007BCD;
            default:
                return 0xFFF36858;
        }
    }
}
