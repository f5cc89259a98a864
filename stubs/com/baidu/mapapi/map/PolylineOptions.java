package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Baidu map SDK's PolylineOptions. */
public final class PolylineOptions extends OverlayOptions {
    List<LatLng> points = new ArrayList<LatLng>();
    int color = 0xff000000, width = 5, zIndex;
    boolean visible = true;

    public PolylineOptions points(List<LatLng> p) { points = new ArrayList<LatLng>(p); return this; }
    public PolylineOptions color(int c) { color = c; return this; }
    public PolylineOptions width(int w) { width = w; return this; }
    public PolylineOptions zIndex(int z) { zIndex = z; return this; }
    public PolylineOptions visible(boolean v) { visible = v; return this; }
    public List<LatLng> getPoints() { return points; }

    @Override
    Overlay create() {
        if (points == null || points.size() < 2) {
            throw new IllegalArgumentException("when you add polyline, you must at least supply 2 points");
        }
        Polyline p = new Polyline();
        p.points = points;
        p.color = color;
        p.width = width;
        p.zIndex = zIndex;
        p.visible = visible;
        return p;
    }
}
