package com.google.android.gms.maps.model;

/** Stand-in for the Google Maps Marker. */
public final class Marker extends MapItem {
    private LatLng position;
    private BitmapDescriptor icon;
    private float rotation, alpha;
    private String title, snippet;
    private Object tag;

    public Marker(MarkerOptions o) {
        position = o.position;
        icon = o.icon;
        rotation = o.rotation;
        alpha = o.alpha;
        title = o.title;
        snippet = o.snippet;
        visible = o.visible;
        zIndex = o.zIndex;
    }

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng p) { position = p; }
    public BitmapDescriptor getIcon() { return icon; }
    public void setIcon(BitmapDescriptor i) { icon = i; }
    public float getRotation() { return rotation; }
    public void setRotation(float r) { rotation = r; }
    public float getAlpha() { return alpha; }
    public void setAlpha(float a) { alpha = a; }
    public String getTitle() { return title; }
    public void setTitle(String t) { title = t; }
    public String getSnippet() { return snippet; }
    public void setSnippet(String s) { snippet = s; }
    public Object getTag() { return tag; }
    public void setTag(Object t) { tag = t; }
    public String getId() { return "m" + System.identityHashCode(this); }
    public void showInfoWindow() { }
    public void hideInfoWindow() { }
}
