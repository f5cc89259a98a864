package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

/** Stand-in for the Baidu map SDK's Polygon. */
public class Polygon extends Overlay {
    List<LatLng> points;
    int fillColor;

    public List<LatLng> getPoints() { return points; }
    public int getFillColor() { return fillColor; }
}
