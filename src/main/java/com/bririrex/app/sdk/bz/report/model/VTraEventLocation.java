/*
 * A serializable summary of a traffic event's location and violation, keyed by id, that reuses
 * TrafficEvent's status constants for its status checks. Unlike TrafficEvent it is not Parcelable,
 * and its status defaults to 2, TRAFFIC_EVT_SUBMIITED.
 */
package com.bririrex.app.sdk.bz.report.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class VTraEventLocation implements Serializable {
    private static final long serialVersionUID = -1030772099068543136L;
    public long id = -1;
    //车牌
    public String plate;
    /* 车牌类型，0：蓝牌；1：黄牌*/
    public int carType = 0;
    public int status =2;
    public int wgType = ReportTypeCode.OTHER;
    /*城市代码*/
    public int areaCode;
    /* 违章内容 */
    public String wzdes;
    /* 发送时间 */
    public long commitDate;
    /*纬度*/
    public double latitude;
    /*经度*/
    public double longitude;
    /*定位类型 0：WIFI,   1：GPS*/
    public int gpsType = 0;
    public String location;
    /*视频缩略图*/
    public String coverImg;
    /** 交通事件 no */
    public String serialNum;

    @JsonIgnore
    public boolean isStatusSupportShow() {
        switch (status) {
            case TrafficEvent.TRAFFIC_EVT_INITED :
            case TrafficEvent.TRAFFIC_EVT_SUBMIITED :
            case TrafficEvent.TRAFFIC_EVT_ACCEPTED :
            case TrafficEvent.TRAFFIC_EVT_REJECTED :
            case TrafficEvent.TRAFFIC_EVT_VIOLATION :
            case TrafficEvent.TRAFFIC_EVT_VIOLATION_HANDLE :
                return true;
            default:
                return false;
        }
    }

    /**
     * Handled means status 3, 7 or 8.
     */
    @JsonIgnore
    public boolean isHandleStatus() {
        switch (status) {
            case TrafficEvent.TRAFFIC_EVT_ACCEPTED :
            case TrafficEvent.TRAFFIC_EVT_VIOLATION :
            case TrafficEvent.TRAFFIC_EVT_VIOLATION_HANDLE :
                return true;
            default:
                return false;
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Starts from 1 and adds the folded id, so for id 7 the hash is 31 + 7 = 38.
        result = prime * result + (int) (id ^ (id >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Compares exact classes, so an instance of a subclass never equals a plain
        // VTraEventLocation even with the same id.
        if (getClass() != obj.getClass())
            return false;
        VTraEventLocation other = (VTraEventLocation) obj;
        if (id != other.id)
            return false;
        return true;
    }
}
