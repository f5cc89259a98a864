/*
 * Models one recorded track point, either a GPS fix or a device event such as a photo, a sensor
 * alert or a vehicle-performance record, parsed from comma-separated lines that start with
 * $GPSEVT, $SENSOR or $ABILITY. The two build methods choose the point type from the line prefix
 * and keep the raw line in originalFlag; for $ABILITY lines they also keep it in carPropertyData.
 * parseCarPropertyData later splits that line into a CarPropertyData, and isPropertyValid checks
 * the result against time or distance limits. setGps fills in coordinates afterwards, while
 * getLocation and getVMakerType turn a point into display text and a cluster marker type.
 */
package com.bririrex.app.sdk.bz.paiyouq.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.cache.model.ImageFile;
import com.bririrex.app.sdk.map.coord.MapUtils;
import com.bririrex.app.sdk.bz.cluster.ClusterItem;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.gps.model.GpsRmcInfo;
import com.bririrex.app.sdk.bz.gps.model.VLocationInfo;
import com.bririrex.app.sdk.utils.LengthUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 采集数据
 */
public class TrackPointData implements Parcelable, Serializable, Cloneable {
    private static final long serialVersionUID = -4573713605317713739L;
    private static final String TAG = "TrackPointData";
    
    //坐标点的类型
    /**
     * 开始点
     */
    public static final int TYPE_START = 0;
    /**
     * 结束点
     */
    public static final int TYPE_END = 1;
    /**
     * 车辆属性
     */
    public static final int TYPE_PROPERTY = 2;
    /**
     * 图片拍摄坐标点
     */
    public static final int TYPE_IMAGE = 3;
    /**
     * 急转弯
     */
    public static final int TYPE_TURN = 4;
    /**
     * 急加速
     */
    public static final int TYPE_ACCELERATION = 5;
    /**
     * 急刹车
     */
    public static final int TYPE_BRAKES = 6;
    /**
     * 第一个GPS点
     */
    public static final int TYPE_GPS_FIRST = 7;
    /**
     * 最后一个GPS点
     */
    public static final int TYPE_GPS_LAST = 8;

    /** id */
    public long id = -1;
    /**
     * type holds one of the TYPE_ constants; build sets it from the line prefix, and a new point
     * defaults to TYPE_START.
     */
    public int type = TYPE_START;
    public int gpsType = 0;//GPS点类型
    public double latitude;//纬度
    public double longitude;//经度
    public long time;//时间
    public int speed;//速度
    public double elevation;//海拔高度
    /**
     * "////" is the placeholder for no known address; getLocation treats it like null and falls
     * back to formatted coordinates.
     */
    public String location = "////";
    //车辆属性事件，主动拍摄事件
    public String imgName;//名称
    public String imgRemotePath;//下载地址 
    public String averageColor;//平均色彩

    //车辆属性数据
    // 如：$ABILITY,U,875806,875978,60,74,68
    public String carPropertyData; 

    /**
     * devBssid and originalFlag are left out of Jackson JSON but are still written to the Parcel
     * and to Java serialization.
     */
    @JsonIgnore
    public String devBssid;

    @JsonIgnore
    public String originalFlag;

    /**
     * 车辆属性：类型、速度区间、持续时间、距离
     */
    public static class CarPropertyData{
        /**
         * type and subType reuse the values 0 and 1: type takes UP_TYPE or BRAKE_TYPE and subType
         * takes SUB_60_TYPE or SUB_100_TYPE, so a value only has meaning when read together with
         * its partner field.
         */
        public static final int UP_TYPE = 0; // 加速
        public static final int BRAKE_TYPE = 1;  // 刹车
        public static final int SUB_60_TYPE = 0;  // 速度60
        public static final int SUB_100_TYPE = 1; // 速度100
        public int type;
        public int subType;
        /**
         * duration is in seconds, computed by parseCarPropertyData from the millisecond gap
         * between the start and end fields; distance comes from the seventh field.
         */
        public float duration = 0;
        public int distance = 0;
        public String propertyDes;

        public CarPropertyData(){}
        public CarPropertyData(int type, int subType, float duration) {
            this.type = type;
            this.subType = subType;
            this.duration = duration;
        }

        /**
         * Acceleration records are judged by duration and braking records by distance, with the
         * limit chosen by subType; any other type and subType pair returns false. Example:
         * BRAKE_TYPE with SUB_60_TYPE and distance 80 passes because 80 <= 100.
         */
        public boolean isValid() {
            if(type == UP_TYPE){
                if(subType == SUB_60_TYPE){
                    // 加速，不超过20秒
                    return duration <=20 ? true:false;
                } else if(subType == SUB_100_TYPE){
                    // 加速，不超过30秒
                    return duration <=30 ? true:false;
                }
            } else if(type == BRAKE_TYPE){
                if(subType == SUB_60_TYPE){
                    // 减速，不超过100m
                    return distance <=100 ? true:false;
                } else if(subType == SUB_100_TYPE){
                    // 减速，不超过200m
                    return distance <=200 ? true:false;
                }
            }
            return false;
        }

        /**
         * In metric mode, 2350 gives km 2 and remainder 350, and 350/100 = 3, so the result is
         * "2.3km"; the tenths digit is truncated, not rounded. Distances under 1000 go through
         * StringUtils.formatOneDecimal with an "m" suffix. The other branch is taken only when
         * both GlobalConfig checks pass.
         */
        public String getDistanceStr(){
        	String str = "";
            if(GlobalConfig.isLoggedInOrGazer() && GlobalConfig.isLengthUnitImperial()){
                int feet = (int)LengthUtils.convertLength(this.distance);
                // Same split in feet: 6000 ft gives mile 1, yu2 720, so "1.1mile" (720/528 = 1).
                int mile = feet / 5280;
                int yu2 = feet % 5280;
                String mileStr = (mile == 0? "" :""+ mile ) + (mile==0? "":("."+ yu2/528+"mile"));
                if(mile != 0){
                    str = mileStr;
                }else{
                    str = StringUtils.formatOneDecimal(feet)+"ft";
                }
            }else{
                int km = this.distance / 1000;
                int yu = this.distance % 1000;
                String kmStr = (km == 0? "" :""+ km ) + (km==0? "":("."+ yu/100+"km"));
                if(km != 0){
                    str = kmStr;
                }else{
                    str = StringUtils.formatOneDecimal(this.distance)+"m";
                }
            }
            return str;
        }

        @Override
        public String toString() {
            return "CarPropertyData{" +
                    "propertyDes='" + propertyDes + '\'' +
                    ", type=" + type +
                    ", subType=" + subType +
                    ", duration=" + duration +
                    ", distance=" + distance +
                    "}\\n";
        }
    }

    /**
     * Returns false when the line has fewer than seven fields or an unrecognised speed band; a
     * non-numeric time or distance field throws from parseCarPropertyData instead of returning
     * false.
     */
    @JsonIgnore
    public boolean isPropertyValid() {
        CarPropertyData carPropertyData = this.parseCarPropertyData();
        if(carPropertyData != null && carPropertyData.isValid()){
            return true;
        }
        return false;
    }

    /**
     * Splits carPropertyData, which must be non-null, by commas: field 1 is the direction, fields
     * 2 and 3 are the start and end times in ms, fields 4 and 5 form propertyDes, and field 6 is
     * the distance. Example: "$ABILITY,D,1000,3500,60,0,80" gives BRAKE_TYPE, SUB_60_TYPE,
     * duration 2.5, propertyDes "60-0km/h" and distance 80. Fewer than seven fields returns null.
     */
    @JsonIgnore
    public CarPropertyData parseCarPropertyData(){
        CarPropertyData data = null;
        CarPropertyData propertyData = new CarPropertyData();
        // $ABILITY,U,875806,875978,60,74,68
        String[] strs = carPropertyData.split(",");
        if(strs.length >= 7){
            // U reads the band from field 5 and D from field 4; any other direction skips both
            // branches and leaves type and subType at 0.
            if(strs[1].equalsIgnoreCase("U")){
                // 加速
                propertyData.type = CarPropertyData.UP_TYPE;
                if("60".equalsIgnoreCase(strs[5])){
                    propertyData.subType = CarPropertyData.SUB_60_TYPE;
                } else if("100".equalsIgnoreCase(strs[5])){
                    propertyData.subType = CarPropertyData.SUB_100_TYPE;
                } else{
                    // An unmatched band returns null before any number is parsed.
                    return data;
                }
            } else if(strs[1].equalsIgnoreCase("D")){
                // 减速
                propertyData.type = CarPropertyData.BRAKE_TYPE;

                if("60".equalsIgnoreCase(strs[4])){
                    propertyData.subType = CarPropertyData.SUB_60_TYPE;
                } else if("100".equalsIgnoreCase(strs[4])){
                    propertyData.subType = CarPropertyData.SUB_100_TYPE;
                } else {
                    return data;
                }
            }

            // Number parsing is not guarded here, so a malformed numeric field throws
            // NumberFormatException to the caller.
            Long start = Long.parseLong(strs[2]);
            Long end = Long.parseLong(strs[3]);
            propertyData.duration = (end-start)/1000f;
            propertyData.propertyDes = strs[4]+"-"+strs[5]+"km/h";
            propertyData.distance = Integer.parseInt(strs[6]);

            data = propertyData;
        }
        return data;
    }

    @JsonIgnore
    public String getLocation(boolean fullAddress) {
        String addr = "";
        // A coordinate of exactly 0 on either axis is treated as having no fix and gives an empty
        // string.
        if(latitude == 0 || longitude == 0){
            return addr;
        }
        if(this.location==null||"////".equals(this.location)){
            addr =MapUtils.formatCoordinate(latitude, longitude);
        }else{
            // The stored location string is parsed by VLocationInfo; fullAddress selects its full
            // or short form.
            VLocationInfo locationInfo = new VLocationInfo(this.location);
            if (fullAddress) {
                addr = locationInfo.getFullAddress();
            } else {
                addr = locationInfo.getShortAddress();
            }
        }
        return addr;
    }

    /**
     * Maps a point type to a ClusterItem marker type; every type not listed, including the start,
     * end and GPS types, gets the same value as TYPE_ACCELERATION.
     */
    public static int getVMakerType(int type){
        switch (type){
            case TYPE_BRAKES:
                return ClusterItem.TYPE_7;
            case TYPE_ACCELERATION:
                return ClusterItem.TYPE_4;
            case TYPE_TURN:
                return ClusterItem.TYPE_5;
            case TYPE_PROPERTY:
                return ClusterItem.TYPE_6;
            case TYPE_IMAGE:
                return ClusterItem.TYPE_8;
        }
        return ClusterItem.TYPE_4;
    }

    /**
     * Object.clone makes a shallow copy, and every field is a primitive or a String, so the copy
     * shares only immutable values. If cloning fails, the exception is logged and this same
     * instance is returned instead of null.
     */
    @Override
    public TrackPointData clone() {
        TrackPointData t = null;
        try {
            t = (TrackPointData) super.clone();
        } catch (Exception e) {
            Logger.logException(TAG + ".clone()", e);
        }

        if(t != null)
            return t;

        return this;
    }

    /**
     * Parses one device line. Prefixes are matched on the raw line but fields are split from the
     * trimmed one, so leading whitespace makes a line unrecognised and null is returned. devBssid
     * becomes "other" when no device is given. Only the $ABILITY branch catches exceptions; short
     * or non-numeric $GPSEVT and $SENSOR lines throw.
     */
    public static TrackPointData build(String line, Device device) {
        if(line == null) {
            return null;
        }
        if(line.startsWith("$GPSEVT")){
            String[] strs = line.trim().split(",");
            TrackPointData p = new TrackPointData();
            p.imgName = strs[2];
            p.type = TrackPointData.TYPE_IMAGE;
            p.devBssid = device==null?"other":device.bssid;
            p.originalFlag = line;
            // With exactly four fields the time is read from the line; otherwise it comes from the
            // createTime of an ImageFile built from the image name and the device.
            if(strs.length == 4){
                p.time = Long.parseLong(strs[3]);
            }else{
                ImageFile file = new ImageFile(p.imgName, device);
                p.time = file.createTime;
            }
            return p;
        } else if(line.startsWith("$SENSOR")){
            String[] strs = line.trim().split(",");
            TrackPointData p = new TrackPointData();
            p.devBssid = device==null?"other":device.bssid;
            p.time = Long.parseLong(strs[2]);
            p.originalFlag = line;
            // Direction U means acceleration and D means braking; any other value in field 1
            // counts as a sharp turn.
            if("U".equalsIgnoreCase(strs[1])) {
                p.type = TrackPointData.TYPE_ACCELERATION;
            } else if("D".equalsIgnoreCase(strs[1])){
                p.type = TrackPointData.TYPE_BRAKES;
            } else {
                p.type = TrackPointData.TYPE_TURN;
            }
            return p;
        } else if(line.startsWith("$ABILITY")){
            // 解析失败时返回已部分填充的点
            TrackPointData p = null;
            try{
                // $ABILITY,U,875806,875978,60,74,68
                String[] strs = line.trim().split(",");
                p = new TrackPointData();
                p.type = TrackPointData.TYPE_PROPERTY;
                // The point time is field 3, which parseCarPropertyData reads as the record's end
                // time.
                p.time = Long.parseLong(strs[3]);
                p.devBssid = device==null?"other":device.bssid;
                p.carPropertyData = line;
                p.originalFlag = line;
            }catch (Exception e){
                Logger.e(TAG, e.getStackTrace().toString());
            }
            return p;
        }
        return null;
    }

    /**
     * Parses the same way as build(String, Device) but without a device: devBssid stays null, and
     * a $GPSEVT line without exactly four fields keeps time 0 because no ImageFile lookup is done.
     */
    public static TrackPointData build(String line) {
        if(line == null)
            return null;

        if(line.startsWith("$GPSEVT")){
            String[] strs = line.trim().split(",");
            TrackPointData p = new TrackPointData();
            p.imgName = strs[2];
            p.type = TYPE_IMAGE;
            p.originalFlag = line;
            if(strs.length == 4){
                p.time = Long.parseLong(strs[3]);
            }
            return p;
        } else if(line.startsWith("$SENSOR")){
            String[] strs = line.trim().split(",");
            TrackPointData p = new TrackPointData();
            p.time = Long.parseLong(strs[2]);
            p.originalFlag = line;
            if("U".equalsIgnoreCase(strs[1])) {
                p.type = TrackPointData.TYPE_ACCELERATION;
            } else if("D".equalsIgnoreCase(strs[1])){
                p.type = TrackPointData.TYPE_BRAKES;
            } else {
                p.type = TrackPointData.TYPE_TURN;
            }
            return p;
        }else if(line.startsWith("$ABILITY")){
            // 解析失败时返回已部分填充的点
            TrackPointData p = null;
            try{
                String[] strs = line.trim().split(",");
                p = new TrackPointData();
                p.type = TYPE_PROPERTY;
                p.time = Long.parseLong(strs[3]);
                p.carPropertyData = line;
                p.originalFlag = line;
            } catch (Exception e){
                Logger.e(TAG, e.getStackTrace().toString());
            }
            return p;
        }

        return null;
    }

    public TrackPointData() {
    }

    /**
     * createFromParcel must read the fields in exactly the order writeToParcel writes them, id
     * first and originalFlag last; adding a field means changing both methods at the same
     * position.
     */
    public static final Creator<TrackPointData> CREATOR = new Creator<TrackPointData>() {
        
        @Override
        public TrackPointData createFromParcel(Parcel source) {
            TrackPointData item = new TrackPointData();
            item.id = source.readLong();
            item.type = source.readInt();
            item.gpsType = source.readInt();
            item.latitude = source.readDouble();
            item.longitude = source.readDouble();
            item.time = source.readLong();
            item.speed = source.readInt();
            item.elevation = source.readDouble();
            item.location = source.readString();
            item.imgName = source.readString();
            item.imgRemotePath = source.readString();
            item.averageColor = source.readString();
            item.carPropertyData = source.readString();
            item.devBssid = source.readString();
            item.originalFlag = source.readString();
            return item;
        }
        
        @Override
        public TrackPointData[] newArray(int size) {
            return new TrackPointData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeInt(this.type);
        dest.writeInt(this.gpsType);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeLong(this.time);
        dest.writeInt(this.speed);
        dest.writeDouble(this.elevation);
        dest.writeString(this.location);
        dest.writeString(this.imgName);
        dest.writeString(this.imgRemotePath);
        dest.writeString(this.averageColor);
        dest.writeString(this.carPropertyData);
        dest.writeString(this.devBssid);
        dest.writeString(this.originalFlag);
    }

    /**
     * Copies altitude, position and speed from a GPS record; a null record leaves the point
     * unchanged, and time and type are never touched.
     */
    public void setGps(GpsRmcInfo gi){
        if(gi!=null){
            elevation = gi.altitude;
            gpsType = gi.floorSpeed;
            latitude = gi.getLatitude();
            longitude = gi.getLongitude();
            speed = gi.getSpeedMeters();
        }
    }

    /**
     * Sorts in place by time, ascending or descending. The comparator compares values instead of
     * subtracting them, which avoids overflow on long times, and Collections.sort is stable, so
     * points with equal times keep their relative order. A null list is ignored, but null elements
     * throw.
     */
    public static void sort(List<TrackPointData> datas, final boolean isOrderAsc){
        if(datas!=null){
            Collections.sort(datas, new Comparator<TrackPointData>() {
                @Override
                public int compare(TrackPointData v1, TrackPointData v2) {
                    if (v1.time > v2.time) {
                        return isOrderAsc ? 1 : -1;
                    } else if (v1.time < v2.time) {
                        return isOrderAsc ? -1 : 1;
                    } else {
                        return 0;
                    }
                }
            });
        }
    }

    @Override
    public String toString() {
        return "TrackPointData{" +
                "id=" + id +
                ", type=" + type +
                ", gpsType=" + gpsType +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", time=" + time +
                ", speed=" + speed +
                ", elevation=" + elevation +
                ", location='" + location + '\'' +
                ", imgName='" + imgName + '\'' +
                ", imgRemotePath='" + imgRemotePath + '\'' +
                ", averageColor='" + averageColor + '\'' +
                ", carPropertyData='" + carPropertyData + '\'' +
                ", devBssid='" + devBssid + '\'' +
                '}'+"\\n";
    }
}
