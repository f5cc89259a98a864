package com.google.android.gms.maps.model;

import java.util.List;

/** Part of the Google Maps stand-in: what every map item (marker, shape, overlay) shares. */
public abstract class MapItem {
    /** The list of the map that holds the item, null once removed. */
    public List<MapItem> owner;
    boolean visible = true;
    float zIndex;

    public void remove() {
        if (owner != null) {
            owner.remove(this);
            owner = null;
        }
    }

    public boolean isVisible() { return visible; }
    public void setVisible(boolean v) { visible = v; }
    public float getZIndex() { return zIndex; }
    public void setZIndex(float z) { zIndex = z; }
}
