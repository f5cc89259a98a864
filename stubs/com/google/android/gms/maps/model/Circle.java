package com.google.android.gms.maps.model;

/** Stand-in for the Google Maps Circle (Play services maps are not on Maven Central). */
public final class Circle extends MapItem {
    public final CircleOptions options;

    public Circle(CircleOptions options) {
        this.options = options;
        this.visible = options.visible;
        this.zIndex = options.zIndex;
    }
}
