package com.google.android.gms.maps.model;

/** Stand-in for the Google Maps GroundOverlayOptions. */
public final class GroundOverlayOptions {
    public BitmapDescriptor image;
    public LatLng location;
    public float width, zIndex;
    public boolean visible = true;

    public GroundOverlayOptions image(BitmapDescriptor i) { image = i; return this; }
    public GroundOverlayOptions position(LatLng l, float w) { location = l; width = w; return this; }
    public GroundOverlayOptions zIndex(float z) { zIndex = z; return this; }
    public GroundOverlayOptions visible(boolean v) { visible = v; return this; }
}
