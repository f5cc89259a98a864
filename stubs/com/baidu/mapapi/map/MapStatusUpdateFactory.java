package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/** Stand-in for the Baidu map SDK's MapStatusUpdateFactory. */
public final class MapStatusUpdateFactory {
    public static MapStatusUpdate newMapStatus(final MapStatus status) {
        return new MapStatusUpdate(new MapStatusUpdate.Change() {
            public MapStatus apply(MapStatus s) { return status; }
        });
    }

    public static MapStatusUpdate newLatLng(final LatLng target) {
        return new MapStatusUpdate(new MapStatusUpdate.Change() {
            public MapStatus apply(MapStatus s) { return new MapStatus.Builder(s).target(target).build(); }
        });
    }

    public static MapStatusUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new MapStatusUpdate(new MapStatusUpdate.Change() {
            public MapStatus apply(MapStatus s) { return new MapStatus.Builder(s).target(target).zoom(zoom).build(); }
        });
    }

    public static MapStatusUpdate zoomTo(final float zoom) {
        return new MapStatusUpdate(new MapStatusUpdate.Change() {
            public MapStatus apply(MapStatus s) { return new MapStatus.Builder(s).zoom(zoom).build(); }
        });
    }

    public static MapStatusUpdate zoomBy(final float amount) {
        return new MapStatusUpdate(new MapStatusUpdate.Change() {
            public MapStatus apply(MapStatus s) { return new MapStatus.Builder(s).zoom(s.zoom + amount).build(); }
        });
    }

    public static MapStatusUpdate zoomIn() {
        return zoomBy(1f);
    }

    public static MapStatusUpdate zoomOut() {
        return zoomBy(-1f);
    }
}
