package com.google.android.gms.maps.model;

/** Stand-in for the Google Maps CircleOptions. */
public final class CircleOptions {
    public LatLng center;
    public double radius;
    public int strokeColor = 0xff000000, fillColor;
    public float strokeWidth = 10, zIndex;
    public boolean visible = true;

    public CircleOptions center(LatLng c) { center = c; return this; }
    public CircleOptions radius(double r) { radius = r; return this; }
    public CircleOptions strokeColor(int c) { strokeColor = c; return this; }
    public CircleOptions strokeWidth(float w) { strokeWidth = w; return this; }
    public CircleOptions fillColor(int c) { fillColor = c; return this; }
    public CircleOptions zIndex(float z) { zIndex = z; return this; }
    public CircleOptions visible(boolean v) { visible = v; return this; }
}
