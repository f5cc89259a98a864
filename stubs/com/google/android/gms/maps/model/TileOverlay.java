package com.google.android.gms.maps.model;

/** Stand-in for the Google Maps TileOverlay (Play services maps are not on Maven Central). */
public final class TileOverlay extends MapItem {
    public final TileOverlayOptions options;

    public TileOverlay(TileOverlayOptions options) {
        this.options = options;
        this.visible = options.visible;
        this.zIndex = options.zIndex;
    }
}
