/*
 * Models one reported traffic event: its serial number, status, type, reporter, time, location
 * text and coordinates, area code, attached story and car. Status helpers sort the numeric status
 * into displayable and handled groups, and getShowAdress cuts a compound location string down for
 * display. Parceling flattens the event field by field with nested parcelables, and copyNoStory
 * gives the same event without its story.
 */
package com.bririrex.app.sdk.bz.report.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.bririrex.app.sdk.bz.paiyouq.model.CarInfo;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;

import java.io.Serializable;

public class TrafficEvent implements Parcelable, Serializable {
    private static final long serialVersionUID = -5192452075298595690L;
    public long id = -1;
    public String serialNum;
    /**
     * Starts at TRAFFIC_EVT_INITED, which is 1.
     */
    public int status = 1;
    public int type = ReportTypeCode.OTHER;
    public User submitUser;
    public long commitDate;
    public String location;
    public int areaCode = -1;
    public Resfrag story;
    public CarInfo carInfo;
    public String contactPhone;
    //纬度
    public double latitude = 999;
    //经度
    public double longitude = 999;
    //0:wifi定位，1GPS定位
    public int gpsType;
    public String userName;
    public String wzdes;
    //高速
    public boolean highway;

    /**
     * Status values: only 1 to 4, 7 and 8 are defined here, and 7 and 8 count as handled alongside
     * 3.
     */
    public static final int TRAFFIC_EVT_INITED = 1;
    public static final int TRAFFIC_EVT_SUBMIITED = 2;
    public static final int TRAFFIC_EVT_ACCEPTED = 3;
    public static final int TRAFFIC_EVT_REJECTED = 4;
    public static final int TRAFFIC_EVT_VIOLATION  = 7;// 已违章
    public static final int TRAFFIC_EVT_VIOLATION_HANDLE = 8; // 违章处理

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Applies the static form to this event's location field.
     */
    @JsonIgnore
    public String getShowAdress() {
        return getShowAdress(location);
    }

    /**
     * 获取地址
     */
    @JsonIgnore
    public static String getShowAdress(String location) {
        // Null or empty input yields an empty string, and a location without "---" is returned
        // whole. Otherwise only the text after the last "---" is kept, so for "P---X-Y" that is
        // "X-Y".
        String adress = "";
        if(location == null || location.isEmpty()) {
            return adress;
        }

        if(!location.contains("---")) {
            return location;
        }
        String arr[] = location.split("---");
        adress = arr[arr.length - 1];
        if(adress.contains("-")){
            String suffix[] = adress.split("-");
            // A part that ends in "-" splits into a single piece, and is then returned as it is.
            if(suffix.length < 2) {
                return adress;
            }
            // When the last part starts with the one before it, only the last is kept, so
            // "City-CityEast" becomes "CityEast". Otherwise the last two parts are joined, so
            // "A-B-C" becomes "B-C".
            if(suffix[suffix.length - 1].startsWith(suffix[suffix.length - 2])) {
                adress = suffix[suffix.length - 1];
            } else {
                adress =  suffix[suffix.length - 2] + "-" + suffix[suffix.length - 1];
            }
        }
        return adress;
    }

    /**
     * True only for status 1, 2, 3, 4, 7 or 8; any other value, including 0, gives false. The
     * static overload applies the same set to a given status.
     */
    @JsonIgnore
    public boolean isStatusSupportShow() {
        switch (status) {
            case TRAFFIC_EVT_INITED :
            case TRAFFIC_EVT_SUBMIITED :
            case TRAFFIC_EVT_ACCEPTED :
            case TRAFFIC_EVT_REJECTED :
            case TRAFFIC_EVT_VIOLATION :
            case TRAFFIC_EVT_VIOLATION_HANDLE :
                return true;
            default:
                return false;
        }
    }

    public static boolean isStatusSupportShow(int status) {
        switch (status) {
            case TRAFFIC_EVT_INITED :
            case TRAFFIC_EVT_SUBMIITED :
            case TRAFFIC_EVT_ACCEPTED :
            case TRAFFIC_EVT_REJECTED :
            case TRAFFIC_EVT_VIOLATION :
            case TRAFFIC_EVT_VIOLATION_HANDLE :
                return true;
            default:
                return false;
        }
    }

    /**
     * True only for accepted (3), violation (7) and violation-handled (8). The static overload
     * below does the same for a passed status.
     */
    @JsonIgnore
    public boolean isHandleStatus() {
        switch (status) {
            case TRAFFIC_EVT_ACCEPTED :
            case TRAFFIC_EVT_VIOLATION :
            case TRAFFIC_EVT_VIOLATION_HANDLE :
                return true;
            default:
                return false;
        }
    }

    public static boolean isHandleStatus(int status) {
        switch (status) {
            case TRAFFIC_EVT_ACCEPTED :
            case TRAFFIC_EVT_VIOLATION :
            case TRAFFIC_EVT_VIOLATION_HANDLE :
                return true;
            default:
                return false;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The read order in createFromParcel must match this write order exactly.
        dest.writeLong(id);
        dest.writeString(serialNum);
        dest.writeInt(status);
        dest.writeInt(type);

        // Nested parcelables go in with flags 0, and the read side loads them through the
        // Creator's own class loader.
        dest.writeParcelable(submitUser, 0);
        dest.writeLong(commitDate);
        dest.writeString(location);
        dest.writeInt(areaCode);

        dest.writeParcelable(story, 0);
        dest.writeParcelable(carInfo, 0);
        dest.writeString(contactPhone);

        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(gpsType);
        dest.writeString(userName);

        dest.writeString(wzdes);
        // The boolean travels as int 1 or 0 and is read back as true only for 1.
        dest.writeInt(highway ? 1 : 0);
    }

    public static final Creator<TrafficEvent> CREATOR = new Creator<TrafficEvent>() {
        @Override
        public TrafficEvent createFromParcel(Parcel source) {
            ClassLoader loader = this.getClass().getClassLoader();
            TrafficEvent result = new TrafficEvent();

            result.id =  source.readLong();
            result.serialNum = source.readString();
            result.status = source.readInt();
            result.type = source.readInt();

            result.submitUser = source.readParcelable(loader);
            result.commitDate = source.readLong();
            result.location = source.readString();
            result.areaCode = source.readInt();

            result.story = source.readParcelable(loader);
            result.carInfo = source.readParcelable(loader);
            result.contactPhone = source.readString();

            result.latitude = source.readDouble();
            result.longitude = source.readDouble();
            result.gpsType = source.readInt();
            result.userName = source.readString();

            result.wzdes = source.readString();
            result.highway = (source.readInt() == 1);

            return result;
        }

        @Override
        public TrafficEvent[] newArray(int size) {
            return new TrafficEvent[size];
        }
    };

    /**
     * Builds a new event with every field copied except story, which keeps its default null.
     * submitUser and carInfo are shared references, not clones.
     */
    public TrafficEvent copyNoStory() {
        TrafficEvent evt = new TrafficEvent();
        evt.id = id;
        evt.serialNum = serialNum;
        evt.status = status;
        evt.type = type;
        evt.submitUser = submitUser;
        evt.commitDate = commitDate;
        evt.location = location;
        evt.areaCode = areaCode;
        evt.carInfo = carInfo;
        evt.contactPhone = contactPhone;
        evt.latitude = latitude;
        evt.longitude = longitude;
        evt.gpsType = gpsType;
        evt.userName = userName;
        evt.wzdes = wzdes;
        evt.highway = highway;

        return evt;
    }
}
