package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Google Maps Polygon. */
public final class Polygon extends MapItem {
    private final List<LatLng> points;
    private final int fillColor;

    public Polygon(PolygonOptions o) {
        points = new ArrayList<LatLng>(o.points);
        fillColor = o.fillColor;
        visible = o.visible;
        zIndex = o.zIndex;
    }

    public List<LatLng> getPoints() { return new ArrayList<LatLng>(points); }
    public int getFillColor() { return fillColor; }
}
