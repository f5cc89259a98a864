package com.google.android.gms.maps.model;

/** Stand-in for the Google Maps TileOverlayOptions. */
public final class TileOverlayOptions {
    public float zIndex;
    public boolean visible = true;

    public TileOverlayOptions zIndex(float z) { zIndex = z; return this; }
    public TileOverlayOptions visible(boolean v) { visible = v; return this; }
}
