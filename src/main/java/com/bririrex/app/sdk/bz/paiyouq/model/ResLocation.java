/*
 * Describes a located item: an id, a coordinate with its gps type, a cover path, a content type,
 * an average colour and a display type, serializable and mapped to JSON through Jackson. setLatlng
 * and getLatlng convert between the three coordinate fields and a VLatLng, and are kept out of
 * JSON so only the raw fields are mapped. Equality and hashing use only id, so two instances with
 * the same id compare equal whatever their other fields. This includes two instances still at the
 * default -1.
 */
package com.bririrex.app.sdk.bz.paiyouq.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.bririrex.app.sdk.bz.cluster.VLatLng;

import java.io.Serializable;

/**
 * 片段地址文件模型
 */
public class ResLocation implements Serializable {

    private static final long serialVersionUID = -7142892560779036010L;

    public static final int STROY_SINGLE_TYPE = 1;
    public static final int STROY_TRAVEL_TYPE = 2;
    public static final int STROY_EXTERNAL_AD_TYPE = 4;
    public static final int STROY_EXTERNAL_EVENT_TYPE = 6;
    
    public static final int CONTENT_TYPE_IMAGE = 0;
    public static final int CONTENT_TYPE_VIDEO = 1;
    public static final int CONTENT_TYPE_TRACK = 2;
    
    public static final int PERMISSION_TYPE_PUBLIC = 0;
    public static final int PERMISSION_TYPE_PRIVATE = 1;
    public static final int PERMISSION_TYPE_PROTECT = 2;
    public static final int NULL_LOCATION = 999;
    /**故事id*/
    public long id = -1;
    /**经纬度**/
    public double latitude;
    public double longitude;
    /** gps 类型（0：84；1：火星）*/
    public int gpsType;
    /** 视频封面**/
    public String coverPath;
    /**片段发布内容类型(0:图片;1:视频;2:轨迹;3:主页背景)**/
    public int contentType = CONTENT_TYPE_IMAGE;
    /**轨迹图片主色**/
    public String averageColor;
    /**片段发布类型展示(1:单次;2:旅程;3:圈子)*/
    public int storyShowType = STROY_SINGLE_TYPE;

    @JsonIgnore
    public void setLatlng(VLatLng latlng){
        this.latitude = latlng.latitude;
        this.longitude = latlng.longitude;
        this.gpsType = latlng.gpsType;
    }

    @JsonIgnore
    public VLatLng getLatlng(){
        return new VLatLng(latitude, longitude, gpsType);
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        // Folds the 64-bit id into an int, consistent with equals. For example, id 5 gives 31 + 5
        // = 36, and id -1 gives -1 ^ 0xFFFFFFFF, which truncates to 0, so the hash is 31.
        int result = prime + (int) (id ^ (id >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Compares exact classes, so a subclass instance never equals a plain ResLocation with the
        // same id.
        if (getClass() != obj.getClass())
            return false;
        ResLocation other = (ResLocation) obj;
        return id == other.id;
    }

}
