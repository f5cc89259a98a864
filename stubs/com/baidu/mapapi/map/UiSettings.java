package com.baidu.mapapi.map;

/** Stand-in for the Baidu map SDK's UiSettings: the gesture and compass switches, kept. */
public final class UiSettings {
    boolean compass = true, rotate = true, overlook = true, zoom = true, scroll = true;

    public void setAllGesturesEnabled(boolean v) { rotate = overlook = zoom = scroll = v; }
    public void setCompassEnabled(boolean v) { compass = v; }
    public void setRotateGesturesEnabled(boolean v) { rotate = v; }
    public void setOverlookingGesturesEnabled(boolean v) { overlook = v; }
    public void setZoomGesturesEnabled(boolean v) { zoom = v; }
    public void setScrollGesturesEnabled(boolean v) { scroll = v; }
    public boolean isCompassEnabled() { return compass; }
    public boolean isRotateGesturesEnabled() { return rotate; }
    public boolean isOverlookingGesturesEnabled() { return overlook; }
    public boolean isZoomGesturesEnabled() { return zoom; }
    public boolean isScrollGesturesEnabled() { return scroll; }
}
