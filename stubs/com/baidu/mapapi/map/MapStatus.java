package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/** Stand-in for the Baidu map SDK's MapStatus: centre, zoom, rotation and overlook of the map. */
public final class MapStatus {
    public final LatLng target;
    public final float zoom;
    public final float rotate;
    public final float overlook;

    MapStatus(LatLng target, float zoom, float rotate, float overlook) {
        this.target = target;
        this.zoom = zoom;
        this.rotate = rotate;
        this.overlook = overlook;
    }

    public static final class Builder {
        private LatLng target = new LatLng(39.914935, 116.403119);
        private float zoom = 12f, rotate, overlook;

        public Builder() {
        }

        public Builder(MapStatus s) {
            target = s.target;
            zoom = s.zoom;
            rotate = s.rotate;
            overlook = s.overlook;
        }

        public Builder target(LatLng t) { target = t; return this; }
        public Builder zoom(float z) { zoom = z; return this; }
        public Builder rotate(float r) { rotate = r; return this; }
        public Builder overlook(float o) { overlook = o; return this; }
        public MapStatus build() { return new MapStatus(target, zoom, rotate, overlook); }
    }

    @Override
    public String toString() {
        return "target: " + target + ", zoom: " + zoom + ", rotate: " + rotate + ", overlook: " + overlook;
    }
}
