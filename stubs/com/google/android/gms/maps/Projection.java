package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for the Google Maps Projection: Web Mercator around the camera target, 256 pixels for
 * the world at zoom 0, the target in the middle of the view.
 */
public final class Projection {
    private final GoogleMap map;

    Projection(GoogleMap map) {
        this.map = map;
    }

    private double scale() {
        return 256 * Math.pow(2, map.position.zoom);
    }

    private static double x(double lng) {
        return (lng + 180) / 360;
    }

    private static double y(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    public Point toScreenLocation(LatLng p) {
        LatLng c = map.position.target;
        double k = scale();
        return new Point((int) Math.round(map.view.getWidth() / 2.0 + (x(p.longitude) - x(c.longitude)) * k),
                (int) Math.round(map.view.getHeight() / 2.0 + (y(p.latitude) - y(c.latitude)) * k));
    }

    public LatLng fromScreenLocation(Point p) {
        LatLng c = map.position.target;
        double k = scale();
        double wx = x(c.longitude) + (p.x - map.view.getWidth() / 2.0) / k;
        double wy = y(c.latitude) + (p.y - map.view.getHeight() / 2.0) / k;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy)))), wx * 360 - 180);
    }
}
