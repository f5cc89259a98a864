package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Google Maps Polyline. */
public final class Polyline extends MapItem {
    private List<LatLng> points;
    private int color;
    private float width;

    public Polyline(PolylineOptions o) {
        points = new ArrayList<LatLng>(o.points);
        color = o.color;
        width = o.width;
        visible = o.visible;
        zIndex = o.zIndex;
    }

    public List<LatLng> getPoints() { return new ArrayList<LatLng>(points); }
    public void setPoints(List<LatLng> p) { points = new ArrayList<LatLng>(p); }
    public int getColor() { return color; }
    public void setColor(int c) { color = c; }
    public float getWidth() { return width; }
    public void setWidth(float w) { width = w; }
}
