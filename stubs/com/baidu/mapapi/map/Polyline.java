package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

/** Stand-in for the Baidu map SDK's Polyline. */
public class Polyline extends Overlay {
    List<LatLng> points;
    int color, width;

    public List<LatLng> getPoints() { return points; }
    public void setPoints(List<LatLng> p) { points = p; }
    public int getColor() { return color; }
    public void setColor(int c) { color = c; }
    public int getWidth() { return width; }
    public void setWidth(int w) { width = w; }
}
