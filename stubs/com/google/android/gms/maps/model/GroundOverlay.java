package com.google.android.gms.maps.model;

/** Stand-in for the Google Maps GroundOverlay (Play services maps are not on Maven Central). */
public final class GroundOverlay extends MapItem {
    public final GroundOverlayOptions options;

    public GroundOverlay(GroundOverlayOptions options) {
        this.options = options;
        this.visible = options.visible;
        this.zIndex = options.zIndex;
    }
}
