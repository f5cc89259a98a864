/*
 * A coordinate pair tagged with its coordinate system that converts itself into other systems
 * through CoordinateUtil. The fields are public and mutable. equals and hashCode depend only on
 * key, the "latitude/longitude" string that updateKey builds. Each constructor calls updateKey,
 * but direct field writes do not.
 */
package com.bririrex.app.sdk.bz.cluster;

import com.google.android.gms.maps.model.LatLng;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.map.coord.CoordinateUtil;
import com.bririrex.app.sdk.utils.Logger;

/**
 * 封装经纬度及其坐标系类型
 */
public class VLatLng implements Cloneable {

    /**
     * Built by updateKey, e.g. 31.2 and 121.5 give "31.2/121.5"; it goes stale if latitude or
     * longitude is changed without calling updateKey again.
     */
    public String key;
    // 坐标系类型：0 GPS，1 百度，2 火星
    public final int gpsType;
    public double latitude;
    public double longitude;
    /**
     * Any attached object; copy shares the same reference.
     */
    public Object tag;

    @Override
    public Object clone(){
      // Delegates to copy, so a failed clone hands back this object itself.
      return copy();
    }

    public VLatLng() {
        this(0, 0, 0);
    }

    public VLatLng(double latitude, double longitude, int gpsType) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.gpsType = gpsType;
        updateKey();
    }

    public VLatLng(String latitude, String longitude, int gpsType) {
        // Both strings are parsed by CoordinateUtil.parseDms and read back as latitude and
        // longitude.
        double[] latLngs = CoordinateUtil.parseDms(new String[] {latitude, longitude}, null);
        this.latitude = latLngs[0];
        this.longitude = latLngs[1];
        this.gpsType = gpsType;
        updateKey();
    }

    public VLatLng(LatLng latLng) {
        this.latitude = latLng.latitude;
        this.longitude = latLng.longitude;
        // The coordinate type is not passed in but worked out by CoordinateUtil from the Google
        // point.
        this.gpsType = CoordinateUtil.getGoogleCoordType(latLng);
        updateKey();
    }

    public VLatLng(com.baidu.mapapi.model.LatLng latLng) {
        this.latitude = latLng.latitude;
        this.longitude = latLng.longitude;
        this.gpsType = CoordinateUtil.getCoordType(latLng);
        updateKey();
    }

    public VLatLng updateKey() {
        this.key = this.latitude + "/" + this.longitude;
        return this;
    }

    public VLatLng setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    public boolean isOutOfChina() {
        return CoordinateUtil.isOutsideChina(this.latitude, this.longitude, this.gpsType);
    }

    public boolean isValid() {
        // Only the exact point (0,0) is treated as invalid; no range check is made.
        return this.latitude != 0 || this.longitude != 0;
    }

    public VLatLng toWgs84() {
        double[] gpsLatlng = CoordinateUtil.convertCoord(latitude, longitude, this.gpsType, 0);
        return new VLatLng(gpsLatlng[0], gpsLatlng[1], 0);
    }

    public com.baidu.mapapi.model.LatLng toBaidu() {
        double[] bdLatlng = CoordinateUtil.convertCoord(latitude, longitude, this.gpsType, 1);
        return new com.baidu.mapapi.model.LatLng(bdLatlng[0], bdLatlng[1]);
    }

    public LatLng toGoogle() {
        double[] latLngs = null;
        // Google coordinates use type 0 outside China and type 2 inside, as decided by
        // isOutOfChina; each call also writes an info log.
        if (isOutOfChina()) {
            latLngs = CoordinateUtil.convertCoord(latitude, longitude, this.gpsType, 0);
            Logger.info("VLatLng", "getGoogle outOfChian() = true, latlng = " + latLngs[0] + ", " + latLngs[1]);
        } else {
            latLngs = CoordinateUtil.convertCoord(latitude, longitude, this.gpsType, 2);
            Logger.info("VLatLng", "getGoogle outOfChian() = false, latlng = " + latLngs[0] + ", " + latLngs[1]);
        }
        return new LatLng(latLngs[0], latLngs[1]);
    }

    public VLatLng convertToGpsType() {
        // Returns a new point in the active map's system, with type 2 on Google maps or 1 on
        // Baidu; tag is not carried over.
        if (GlobalConfig.googleMap) {
            LatLng gLatLng = toGoogle();
            return new VLatLng(gLatLng.latitude, gLatLng.longitude, 2);
        } else {
            com.baidu.mapapi.model.LatLng gLatLng = toBaidu();
            return new VLatLng(gLatLng.latitude, gLatLng.longitude, 1);
        }
    }

    public VLatLng copy() {
        VLatLng copy = null;
        try {
            // Object.clone makes a shallow copy, so key and tag are shared with the original.
            copy = (VLatLng) super.clone();
        } catch (Exception e) {
            Logger.error("vLatLng.clone()", e);
        }
        return (copy == null ? this : copy);
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes only key, which keeps it consistent with equals.
        result = prime * result + ((this.key == null) ? 0 : this.key.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Requires the exact same class, and gpsType is not compared, so the same numbers in
        // different coordinate systems count as equal.
        if (getClass() != obj.getClass()) return false;
        VLatLng other = (VLatLng) obj;
        if (this.key == null) {
            if (other.key != null) return false;
        } else if (!this.key.equals(other.key)) return false;
        return true;
    }

    @Override
    public String toString() {
        // Prints only the coordinates and gpsType; key and tag are left out.
        StringBuffer sb = new StringBuffer();
        sb.append("VLatLng [latitude=");
        sb.append(latitude);
        sb.append(", longitude=");
        sb.append(longitude);
        sb.append(", gpsType=");
        sb.append(gpsType);
        sb.append("]");
        return sb.toString();
    }

}
