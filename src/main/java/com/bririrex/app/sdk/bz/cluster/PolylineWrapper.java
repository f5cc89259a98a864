/*
 * Holds either a Google or a Baidu polyline, depending on which constructor was used, together
 * with a VLatLng list of its points. Each method forwards to whichever line is set, checking
 * Google first. setPoints and addPoint keep the VLatLng list and the drawn line in step,
 * converting points with MapUtils or VLatLng.
 */
package com.bririrex.app.sdk.bz.cluster;

import com.google.android.gms.maps.model.Polyline;
import com.bririrex.app.sdk.map.coord.MapUtils;

import java.util.List;

/**
 * 封装google和百度的Polyline
 */

public class PolylineWrapper<Google extends Polyline, Baidu extends com.baidu.mapapi.map.Polyline> {

    private Google        googleLine;
    private Baidu         baiduLine;
    /**
     * Platform-neutral copy of the line's points, stored as the caller's list object, so addPoint
     * also changes that caller-owned list.
     */
    private List<VLatLng> points;

    public PolylineWrapper(Google googleLine, List<VLatLng> robj) {
        this.googleLine = googleLine;
        points = robj;
    }

    public PolylineWrapper(Baidu baiduLine, List<VLatLng> robj) {
        this.baiduLine = baiduLine;
        points = robj;
    }

    public void remove() {
        if (googleLine != null) {
            googleLine.remove();
        } else if (baiduLine != null) {
            baiduLine.remove();
        }
    }

    public void setVisible(boolean visible) {
        if (googleLine != null) {
            googleLine.setVisible(visible);
        } else if (baiduLine != null) {
            baiduLine.setVisible(visible);
        }
    }

    public boolean isVisible() {
        if (googleLine != null) {
            return googleLine.isVisible();
        } else if (baiduLine != null) {
            return baiduLine.isVisible();
        }
        // With neither line set, the wrapper reports not visible.
        return false;
    }

    public PolylineWrapper setPoints(List<VLatLng> robj) {
        // Replaces the stored list and pushes the whole converted list to the drawn line.
        points = robj;
        if (googleLine != null) {
            googleLine.setPoints(MapUtils.toGoogleLatLngs(robj));
        } else if (baiduLine != null) {
            baiduLine.setPoints(MapUtils.toBaiduLatLngs(robj));
        }
        return this;
    }

    public PolylineWrapper addPoint(VLatLng robj) {
        // points must be non-null, since the new point is appended straight to the stored list.
        points.add(robj);
        if (googleLine != null) {
            // The line's point list is read, extended with the converted point and written back
            // through setPoints.
            googleLine.getPoints().add(robj.toGoogle());
            googleLine.setPoints(googleLine.getPoints());
        } else if (baiduLine != null) {
            baiduLine.getPoints().add(robj.toBaidu());
            baiduLine.setPoints(baiduLine.getPoints());
        }
        return this;
    }

}
