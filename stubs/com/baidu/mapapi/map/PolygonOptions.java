package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Baidu map SDK's PolygonOptions. */
public final class PolygonOptions extends OverlayOptions {
    List<LatLng> points = new ArrayList<LatLng>();
    int fillColor = 0xff000000, zIndex;
    boolean visible = true;

    public PolygonOptions points(List<LatLng> p) { points = new ArrayList<LatLng>(p); return this; }
    public PolygonOptions fillColor(int c) { fillColor = c; return this; }
    public PolygonOptions zIndex(int z) { zIndex = z; return this; }
    public PolygonOptions visible(boolean v) { visible = v; return this; }

    @Override
    Overlay create() {
        Polygon p = new Polygon();
        p.points = points;
        p.fillColor = fillColor;
        p.zIndex = zIndex;
        p.visible = visible;
        return p;
    }
}
