package com.google.android.gms.maps;

/** Stand-in for the Google Maps UiSettings: the control and gesture switches, kept. */
public final class UiSettings {
    boolean zoomControls = true, compass = true, myLocationButton = true, rotate = true, tilt = true, zoom = true, scroll = true, mapToolbar = true;

    public void setZoomControlsEnabled(boolean v) { zoomControls = v; }
    public void setCompassEnabled(boolean v) { compass = v; }
    public void setMyLocationButtonEnabled(boolean v) { myLocationButton = v; }
    public void setRotateGesturesEnabled(boolean v) { rotate = v; }
    public void setTiltGesturesEnabled(boolean v) { tilt = v; }
    public void setZoomGesturesEnabled(boolean v) { zoom = v; }
    public void setScrollGesturesEnabled(boolean v) { scroll = v; }
    public void setAllGesturesEnabled(boolean v) { rotate = tilt = zoom = scroll = v; }
    public void setMapToolbarEnabled(boolean v) { mapToolbar = v; }
    public boolean isZoomControlsEnabled() { return zoomControls; }
    public boolean isCompassEnabled() { return compass; }
    public boolean isMyLocationButtonEnabled() { return myLocationButton; }
    public boolean isRotateGesturesEnabled() { return rotate; }
    public boolean isZoomGesturesEnabled() { return zoom; }
    public boolean isScrollGesturesEnabled() { return scroll; }
}
