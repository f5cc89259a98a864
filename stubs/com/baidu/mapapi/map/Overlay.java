package com.baidu.mapapi.map;

import android.os.Bundle;

/** Stand-in for the Baidu map SDK's Overlay: an item kept by the map until removed. */
public abstract class Overlay {
    BaiduMap map;
    boolean visible = true;
    int zIndex;
    Bundle extraInfo;

    public void remove() {
        if (map != null) {
            map.overlays.remove(this);
            map = null;
        }
    }

    public boolean isVisible() { return visible; }
    public void setVisible(boolean v) { visible = v; }
    public int getZIndex() { return zIndex; }
    public void setZIndex(int z) { zIndex = z; }
    public Bundle getExtraInfo() { return extraInfo; }
    public void setExtraInfo(Bundle b) { extraInfo = b; }
}
