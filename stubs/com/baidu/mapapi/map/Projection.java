package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the Baidu map SDK's Projection: Web Mercator around the map's centre, 256 pixels
 * for the world at zoom 0, the centre in the middle of the view.
 */
public final class Projection {
    private final BaiduMap map;

    Projection(BaiduMap map) {
        this.map = map;
    }

    private double scale() {
        return 256 * Math.pow(2, map.status.zoom);
    }

    private static double x(double lng) {
        return (lng + 180) / 360;
    }

    private static double y(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    public Point toScreenLocation(LatLng p) {
        LatLng c = map.status.target;
        double k = scale();
        return new Point((int) Math.round(map.view.getWidth() / 2.0 + (x(p.longitude) - x(c.longitude)) * k),
                (int) Math.round(map.view.getHeight() / 2.0 + (y(p.latitude) - y(c.latitude)) * k));
    }

    public LatLng fromScreenLocation(Point p) {
        LatLng c = map.status.target;
        double k = scale();
        double wx = x(c.longitude) + (p.x - map.view.getWidth() / 2.0) / k;
        double wy = y(c.latitude) + (p.y - map.view.getHeight() / 2.0) / k;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
        return new LatLng(lat, wx * 360 - 180);
    }

    /** Pixels that the given metres span at the equator at the current zoom. */
    public float metersToEquatorPixels(float meters) {
        return (float) (meters / (40075016.686 / scale()));
    }
}
