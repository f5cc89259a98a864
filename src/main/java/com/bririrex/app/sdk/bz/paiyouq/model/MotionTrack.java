/*
 * Holds one recorded trip. It keeps the endpoints as position strings, the statistics (time,
 * speeds, mileage, elevation, event counts) and the list of track points, and derives display and
 * status values from them. POINT_INVAILD is the shared marker for an unset endpoint:
 * formatLocation, isGpsTrackLack and cleanGpsInfo all depend on it, so changing that constant
 * changes every one of those checks. The object moves between components through writeToParcel and
 * CREATOR, which must handle fields in exactly the same order. It is also Java-serializable and
 * Jackson-mapped, and fields marked @JsonIgnore are left out of JSON. getBestPropertyData reduces
 * the property readings among the track points to four per-category best entries, and equals and
 * hashCode cover every instance field.
 */
package com.bririrex.app.sdk.bz.paiyouq.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.bririrex.app.sdk.bz.gps.model.VLocationInfo;
import com.bririrex.app.sdk.bz.cluster.LatLngBoundsBuilder;
import com.bririrex.app.sdk.map.coord.MapUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 运动轨迹,里程信息
 *
 */
public class MotionTrack implements Parcelable, Serializable, Cloneable {
    public static final String THUMB_HEAD_TAG = "MotionTrack_";
    /**
     * Only declared here: sensorStatus defaults to SENSOR_STATUS_OK rather than to this value, and
     * a parcel round trip carries whatever int is stored.
     */
    public static final int SENSOR_STATUS_UNKNOWN = -1;
    /** 开机 sensor状态未知状态 && 没有行程数据 */
    public static final int SENSOR_STATUS_NULL = 0;
    /** sensor状态正常*/
    public static final int SENSOR_STATUS_OK = 1;

    /**
     * Marker for an unset start or end position. startPos and endPos default to it, cleanGpsInfo
     * restores it, isGpsTrackLack compares against it, and formatLocation substitutes it for empty
     * input. It contains LATLNG_SPLIT once, so when it is not trimmed it splits into two parts and
     * goes through the coordinate conversion path.
     */
    public static final String POINT_INVAILD = "0000.00000////00000.00000";
    //经纬度分隔符
    public static final String LATLNG_SPLIT = "////";

    /**
     * Kept fixed so that Java-serialized tracks stay readable; changing it makes earlier
     * serialized bytes fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 1245520596150057958L;
    /**
     * -1 marks a track with no local id; cleanGpsInfo resets it to -1, and it forms the first half
     * of getTrackFlg.
     */
    public long id = -1;
    /* GPS轨迹缩略图路径*/
    public String thumbUrl;
    /** 缩略图颜色值*/
    public String averageColor;
    /* 行程起点位置*/
    public String startPos = POINT_INVAILD;
    /*行程终点位置*/
    public String endPos = POINT_INVAILD;
    /*GPS行程数据文件路径*/
    public String gpsDataPath;
    /* 视频数据分块处理后的数据文件路径*/
    @JsonIgnore
    public String resourcePath;
    /*GPS服务器上行程数据ID*/
    @JsonIgnore
    public long remoteSvrId = -1;
    /*行程时间(毫秒)*/
    public long totalTime;
    /*平均速度(kmh)*/
    public int avgSpeed = 0;
    /*最高速度(kmh)*/
    public int peakSpeed = 0;
    /*总里程(米)*/
    public int totalMileage = 0;
    /*所开设备的MAC地址*/
    public String devBssid;

    /**传感器状态*/
    @JsonIgnore
    public int sensorStatus = SENSOR_STATUS_OK;
    /*删除标记*/
    @JsonIgnore
    public boolean isDeleted = false;
    /*标志此motion track是否已经完成*/
    @JsonIgnore
    public boolean isDone = false;
    /*创建时间*/
    public long createTime;
    /*运动评分*/
    public int score;
    /*急加速次数*/
    public int accelerationNum;
    /*急减速次数*/
    public int brakesNum;
    /*急转弯次数*/
    public int turnNum;
    /*拍照次数*/
    public int photoNum;
    /*堵车总时长*/
    @JsonIgnore
    public long blockDuration;
    /*最高海拔*/
    public double topElevation;
    /*平均海拔*/
    public double averageElevation;
    /*累加(上升）海拔*/
    public double addElevation;
    /*位置点信息*/
    public List<TrackPointData> trackPointDatas = new ArrayList<>();

    /* 行程用户*/
    public long userId;
    /**
     * Written and read by the parcel methods next to resourcePath, but not mapped to JSON.
     */
    @JsonIgnore
    public String remoteGpsDatas;
    /**
     * bounds, overlays, gpsFirst, gpsLast and gpsType are neither parceled nor JSON-mapped, so a
     * track rebuilt by CREATOR has them null or 0. equals and hashCode still include them.
     */
    @JsonIgnore
    public LatLngBoundsBuilder bounds;
    @JsonIgnore
    public boolean isRemoteUpdateOk;
    @JsonIgnore
    public ArrayList<Object> overlays;

    /*总海拔*/
    @JsonIgnore
    public String totalElevationStr ="0/0";
    /**
     * 第一个点的信息
     */
    @JsonIgnore
    public TrackPointData gpsFirst;
    /**
     * 最后一个点的信息
     */
    @JsonIgnore
    public TrackPointData gpsLast;
    @JsonIgnore
    public int gpsType = 0;

    /**
     * 最佳车速属性数据：0正常 1超速
     */
    @JsonIgnore
    public List<TrackPointData.CarPropertyData> getBestPropertyData() {

        // The first pass collects parsed property readings; the second keeps, for each of four
        // slots, the reading with the smallest duration.
        List<TrackPointData.CarPropertyData> carDataList = new ArrayList<TrackPointData.CarPropertyData>();
        List<TrackPointData.CarPropertyData> resultList = new ArrayList<TrackPointData.CarPropertyData>();

        //正常0 超速1
        TrackPointData.CarPropertyData speedBest0 = new TrackPointData.CarPropertyData(0, 0, Float.MAX_VALUE);
        // Each slot starts as a placeholder given Float.MAX_VALUE. When no matching reading
        // replaces a slot, that placeholder itself is returned, so callers always get exactly four
        // entries.
        TrackPointData.CarPropertyData speedBest1 = new TrackPointData.CarPropertyData(0, 1, Float.MAX_VALUE);

        //正常0 堵车1
        TrackPointData.CarPropertyData blockBest0 = new TrackPointData.CarPropertyData(1, 0, Float.MAX_VALUE);
        TrackPointData.CarPropertyData blockBest1 = new TrackPointData.CarPropertyData(1, 1, Float.MAX_VALUE);


        // A null trackPointDatas, which is the state cleanGpsInfo() leaves behind, is read as an
        // empty list.
        for (TrackPointData pointData : trackPointDatas != null ? trackPointDatas : new ArrayList<TrackPointData>()) {
            // Only TYPE_PROPERTY points that pass isPropertyValid are parsed; every other point is
            // skipped.
            if (pointData.type != TrackPointData.TYPE_PROPERTY ||
                    !pointData.isPropertyValid()) {
                continue;
            }

            TrackPointData.CarPropertyData propertyData = pointData.parseCarPropertyData();
            carDataList.add(propertyData);
        }

        // UP_TYPE with SUB_60_TYPE fills speedBest0 and UP_TYPE with SUB_100_TYPE fills
        // speedBest1; BRAKE_TYPE fills blockBest0 and blockBest1 the same way, and any other type
        // or subtype is ignored. The comparison is strict, so on equal durations the earlier
        // reading wins. Example: UP_TYPE/SUB_60_TYPE readings with durations 8.5 then 6.2 leave
        // speedBest0 holding the 6.2 reading.
        for (TrackPointData.CarPropertyData propertyData : carDataList) {

            if (propertyData.type == TrackPointData.CarPropertyData.UP_TYPE) {
                //车速部分
                if (propertyData.subType == TrackPointData.CarPropertyData.SUB_60_TYPE) {
                    if (propertyData.duration < speedBest0.duration) {
                        speedBest0 = propertyData;
                    }

                } else if (propertyData.subType == TrackPointData.CarPropertyData.SUB_100_TYPE) {
                    if (propertyData.duration < speedBest1.duration) {
                        speedBest1 = propertyData;
                    }
                }
            } else if (propertyData.type == TrackPointData.CarPropertyData.BRAKE_TYPE) {

                //堵车部分
                if (propertyData.subType == TrackPointData.CarPropertyData.SUB_60_TYPE) {
                    if (propertyData.duration < blockBest0.duration) {
                        blockBest0 = propertyData;
                    }

                } else if (propertyData.subType == TrackPointData.CarPropertyData.SUB_100_TYPE) {
                    if (propertyData.duration < blockBest1.duration) {
                        blockBest1 = propertyData;
                    }
                }
            }
        }

        //最后塞入list
        resultList.add(speedBest0);
        // The order is fixed by these four adds: speed SUB_60, speed SUB_100, brake SUB_60, brake
        // SUB_100.
        resultList.add(speedBest1);
        resultList.add(blockBest0);
        resultList.add(blockBest1);

        return resultList;
    }

    @JsonIgnore
    public boolean isElevationInvidlid(){
        // True only when topElevation and averageElevation each equal exactly 10000 or 0 and
        // addElevation is exactly 0, using exact double comparison. Example: top 10000, average 0,
        // added 0 gives true; the same values with added 0.5 give false.
        return (((10000==topElevation)||(0==topElevation))&&((10000==averageElevation)||(0==averageElevation))&&(0==addElevation));
    }

    @JsonIgnore
    public String getLocationAll(boolean isFull) {
        // Passes trimLocEmpty as false, so an unset endpoint is not blanked but converted like any
        // coordinate pair; the two results are joined with "->".
        return formatLocation(isFull, startPos, false) + "->" + formatLocation(isFull, endPos, false);
    }

    @JsonIgnore
    private String formatLocation(boolean isFull, String pos, boolean trimLocEmpty) {
        String loc = "";
        // Input that StringUtils.isEmpty accepts is replaced by POINT_INVAILD before any branch
        // runs.
        if (StringUtils.isEmpty(pos)) {
            pos = POINT_INVAILD;
        }
        // With trimLocEmpty set, the unset marker yields an empty string instead of a converted
        // placeholder.
        if (trimLocEmpty && pos.equals(POINT_INVAILD)) {
            loc = "";
        } else if (pos.contains(LATLNG_SPLIT)) {
            // String.split takes a regex, but the slashes have no special meaning in one, so this
            // splits on the literal separator into latitude and longitude parts.
            String[] latlng = pos.split(LATLNG_SPLIT);
            // Exactly two parts go to MapUtils.convertDmsToDecimal. Any other count falls back to
            // VLocationInfo parsing the whole string. Examples are three parts, or one part
            // because split drops a trailing empty part, as with "a////".
            if (latlng.length == 2) {
                loc = MapUtils.convertDmsToDecimal(latlng[0], latlng[1]);
            } else {
                VLocationInfo loca = new VLocationInfo(pos);
                loc = isFull ? loca.getFullAddress() : loca.getShortAddress();
            }
        } else {
            // With no separator, the whole string goes to VLocationInfo, and isFull picks the full
            // or the short address.
            VLocationInfo loca = new VLocationInfo(pos);
            loc = isFull ? loca.getFullAddress() : loca.getShortAddress();
        }
        return loc;
    }

    @JsonIgnore
    public String getLocationStart(boolean isFull) {
        // trimLocEmpty is true here, so an unset start gives "" rather than a converted
        // placeholder.
        return formatLocation(isFull, startPos, true);
    }

    @JsonIgnore
    public String getLocationEnd(boolean isFull) {
        return formatLocation(isFull, endPos, true);
    }

    @JsonIgnore
    public boolean isGpsTrack() {
        // Example: totalMileage 1200 with a real startPos gives true. 1200 with startPos still
        // POINT_INVAILD gives false because isGpsTrackLack is true. Mileage 0 gives false for both
        // methods.
        return totalMileage > 0 && !isGpsTrackLack();
    }

    @JsonIgnore
    public boolean isGpsTrackLack(){
        // Only startPos is checked; a null startPos does not count as lacking, since
        // POINT_INVAILD.equals(null) is false.
        return (totalMileage > 0) && POINT_INVAILD.equals(startPos);
    }

    /**
     * 是否需要取详细行程数据
     * 
     * @return yes:需要 ,no:不需要
     */
    @JsonIgnore
    public boolean isNeedQueryFromSvr() {
        // True only when StringUtils.isUrl accepts gpsDataPath and no points are loaded, whether
        // trackPointDatas is null or empty.
        if (StringUtils.isUrl(gpsDataPath) && (trackPointDatas == null || trackPointDatas.isEmpty())) {
            return true;
        }
        return false;
    }

    /**
     * 清除GPS轨迹信息，只留统计信息
     */
    @JsonIgnore
    public void cleanGpsInfo() {
        // totalTime, speeds, mileage, elevation and event counts are left untouched. Resetting id
        // to -1 also changes getTrackFlg, equals and hashCode.
        id = -1;
        thumbUrl = null;
        averageColor = null;
        startPos = POINT_INVAILD;
        endPos = POINT_INVAILD;
        gpsDataPath = null;
        // Set to null rather than emptied. getBestPropertyData reads null as empty,
        // isNeedQueryFromSvr treats it as no points, and writeToParcel replaces it with a new
        // empty list.
        trackPointDatas = null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public MotionTrack clone() {
        MotionTrack mt;
        try {
            // Object.clone copies fields shallowly, so the clone shares trackPointDatas, bounds,
            // overlays and the point objects with this track.
            mt = (MotionTrack) super.clone();
        } catch (Exception e) {
            Logger.error("MotionTrack.clone()", e);
            // On failure the error is logged and null is returned, so callers must handle a null
            // result.
            mt = null;
        }
        return mt;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the parcel layout: CREATOR reads the same fields in the same
        // order, so any field added or moved must change in both places. isDone, gpsType, bounds,
        // overlays, gpsFirst and gpsLast are not written.
        dest.writeLong(id);
        dest.writeString(thumbUrl);
        dest.writeString(averageColor);
        dest.writeString(startPos);
        dest.writeString(endPos);
        dest.writeString(gpsDataPath);
        dest.writeString(devBssid);
        dest.writeLong(totalTime);
        dest.writeInt(avgSpeed);
        dest.writeInt(peakSpeed);
        dest.writeInt(totalMileage);
        dest.writeLong(createTime);
        dest.writeInt(isDeleted ? 1 : 0);
        dest.writeLong(userId);
        dest.writeInt(score);
        dest.writeInt(accelerationNum);
        dest.writeInt(brakesNum);
        dest.writeInt(turnNum);
        dest.writeInt(photoNum);
        dest.writeLong(blockDuration);
        dest.writeDouble(topElevation);
        dest.writeDouble(averageElevation);
        dest.writeDouble(addElevation);
        dest.writeString(totalElevationStr);
        // A null list is replaced in the field itself, so this write leaves trackPointDatas as an
        // empty list and the reader always finds an array.
        if(null == trackPointDatas){
            trackPointDatas = new ArrayList<>();
        }
        // writeParcelableArray records each element's class, which readParcelableArray uses with
        // the supplied class loader to rebuild the TrackPointData items.
        dest.writeParcelableArray(trackPointDatas.toArray(new TrackPointData[trackPointDatas.size()]), 0);

        dest.writeString(resourcePath);
        dest.writeString(remoteGpsDatas);
        dest.writeLong(remoteSvrId);
        dest.writeInt(isRemoteUpdateOk ? 1 : 0);
        dest.writeInt(sensorStatus);
    }

    public static final Parcelable.Creator<MotionTrack> CREATOR = new Parcelable.Creator<MotionTrack>() {

        public MotionTrack createFromParcel(Parcel in) {
            ClassLoader loader = getClass().getClassLoader();
            MotionTrack mt = new MotionTrack();
            mt.id = in.readLong();
            mt.thumbUrl = in.readString();
            mt.averageColor = in.readString();
            mt.startPos = in.readString();
            mt.endPos = in.readString();
            mt.gpsDataPath = in.readString();
            mt.devBssid = in.readString();
            mt.totalTime = in.readLong();
            mt.avgSpeed = in.readInt();
            mt.peakSpeed = in.readInt();
            mt.totalMileage = in.readInt();
            mt.createTime = in.readLong();
            mt.isDeleted = in.readInt() == 1 ? true : false;
            mt.userId = in.readLong();
            mt.score = in.readInt();
            mt.accelerationNum = in.readInt();
            mt.brakesNum = in.readInt();
            mt.turnNum = in.readInt();
            mt.photoNum = in.readInt();
            mt.blockDuration = in.readLong();
            mt.topElevation = in.readDouble();
            mt.averageElevation = in.readDouble();
            mt.addElevation = in.readDouble();
            mt.totalElevationStr = in.readString();
            // Elements come back typed as Parcelable; copying them through a TrackPointData array
            // puts them into a mutable ArrayList.
            Parcelable[] array = in.readParcelableArray(loader);
            List<TrackPointData> tpds = new ArrayList<>();
            tpds.addAll(Arrays.asList(Arrays.asList(array).toArray(new TrackPointData[array.length])));
            mt.trackPointDatas = tpds;

            mt.resourcePath = in.readString();
            mt.remoteGpsDatas = in.readString();
            mt.remoteSvrId = in.readLong();
            mt.isRemoteUpdateOk = in.readInt()==1?true:false;
            mt.sensorStatus = in.readInt();
            return mt;
        }

        public MotionTrack[] newArray(int size) {
            return new MotionTrack[size];
        }
    };

    @Override
    public String toString() {
        // Prints a subset of fields. userId, blockDuration, averageColor, sensorStatus,
        // remoteGpsDatas, the point list, bounds, overlays, gpsFirst and gpsLast are not printed.
        final StringBuilder sb = new StringBuilder("MotionTrack{");
        sb.append("devBssid=").append(devBssid);
        sb.append(", startPos='").append(startPos).append('\'');
        sb.append(", id=").append(id);
        sb.append(", thumbUrl='").append(thumbUrl).append('\'');
        sb.append(", endPos='").append(endPos).append('\'');
        sb.append(", gpsDataPath='").append(gpsDataPath).append('\'');
        sb.append(", resourcePath='").append(resourcePath).append('\'');
        sb.append(", remoteSvrId=").append(remoteSvrId);
        sb.append(", totalTime=").append(totalTime);
        sb.append(", avgSpeed=").append(avgSpeed);
        sb.append(", peakSpeed=").append(peakSpeed);
        sb.append(", totalMileage=").append(totalMileage);
        sb.append(", isDeleted=").append(isDeleted);
        sb.append(", isDone=").append(isDone);
        sb.append(", createTime=").append(createTime);
        sb.append(", score=").append(score);
        sb.append(", accelerationNum=").append(accelerationNum);
        sb.append(", brakesNum=").append(brakesNum);
        sb.append(", turnNum=").append(turnNum);
        sb.append(", photoNum=").append(photoNum);
        sb.append(", topElevation=").append(topElevation);
        sb.append(", averageElevation=").append(averageElevation);
        sb.append(", addElevation=").append(addElevation);
        sb.append('}');
        return sb.toString();
    }

    /**
     * 用于标志当前运动轨迹的唯一性
     */
    public String getTrackFlg() {
        // Example: id 12 with remoteSvrId -1 gives "12@-1"; after cleanGpsInfo the id half becomes
        // -1.
        return id + "@" + remoteSvrId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares with getClass rather than instanceof, so an instance of a subclass never equals
        // a plain MotionTrack.
        if (o == null || getClass() != o.getClass()) return false;

        MotionTrack that = (MotionTrack) o;

        // Every instance field takes part, including the ones that are not parceled. A copy
        // rebuilt by CREATOR therefore compares unequal whenever isDone, gpsType, bounds,
        // overlays, gpsFirst or gpsLast were set on the source.
        if (id != that.id) return false;
        if (gpsType != that.gpsType) return false;
        if (isRemoteUpdateOk != that.isRemoteUpdateOk) return false;
        if (remoteSvrId != that.remoteSvrId) return false;
        if (totalTime != that.totalTime) return false;
        if (avgSpeed != that.avgSpeed) return false;
        if (peakSpeed != that.peakSpeed) return false;
        if (totalMileage != that.totalMileage) return false;
        if (sensorStatus != that.sensorStatus) return false;
        if (isDeleted != that.isDeleted) return false;
        if (isDone != that.isDone) return false;
        if (createTime != that.createTime) return false;
        if (userId != that.userId) return false;
        if (score != that.score) return false;
        if (accelerationNum != that.accelerationNum) return false;
        if (brakesNum != that.brakesNum) return false;
        if (turnNum != that.turnNum) return false;
        if (photoNum != that.photoNum) return false;
        if (blockDuration != that.blockDuration) return false;
        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, matching
        // the doubleToLongBits values that hashCode uses.
        if (Double.compare(that.topElevation, topElevation) != 0) return false;
        if (Double.compare(that.averageElevation, averageElevation) != 0) return false;
        if (Double.compare(that.addElevation, addElevation) != 0) return false;
        if (thumbUrl != null ? !thumbUrl.equals(that.thumbUrl) : that.thumbUrl != null) return false;
        if (averageColor != null ? !averageColor.equals(that.averageColor) : that.averageColor != null)
            return false;
        if (startPos != null ? !startPos.equals(that.startPos) : that.startPos != null)
            return false;
        if (endPos != null ? !endPos.equals(that.endPos) : that.endPos != null) return false;
        if (gpsDataPath != null ? !gpsDataPath.equals(that.gpsDataPath) : that.gpsDataPath != null)
            return false;
        if (resourcePath != null ? !resourcePath.equals(that.resourcePath) : that.resourcePath != null)
            return false;
        if (remoteGpsDatas != null ? !remoteGpsDatas.equals(that.remoteGpsDatas) : that.remoteGpsDatas != null)
            return false;
        if (devBssid != null ? !devBssid.equals(that.devBssid) : that.devBssid != null)
            return false;
        if (overlays != null ? !overlays.equals(that.overlays) : that.overlays != null)
            return false;
        if (bounds != null ? !bounds.equals(that.bounds) : that.bounds != null) return false;
        // List equality goes element by element through TrackPointData.equals, so the same points
        // in a different order are unequal.
        if (trackPointDatas != null ? !trackPointDatas.equals(that.trackPointDatas) : that.trackPointDatas != null) {
            return false;
        }
        if (totalElevationStr != null ? !totalElevationStr.equals(that.totalElevationStr) : that.totalElevationStr != null) {
            return false;
        }
        if (gpsFirst != null ? !gpsFirst.equals(that.gpsFirst) : that.gpsFirst != null) {
            return false;
        }
        return gpsLast != null ? gpsLast.equals(that.gpsLast) : that.gpsLast == null;

    }

    @Override
    public int hashCode() {
        // Folds the same fields that equals compares, using the usual multiplier of 31; each long
        // is reduced by xoring its high and low halves. Because mutable fields feed the hash, a
        // track stored in a HashSet or used as a HashMap key must not be changed while it is
        // there.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (thumbUrl != null ? thumbUrl.hashCode() : 0);
        result = 31 * result + (averageColor != null ? averageColor.hashCode() : 0);
        result = 31 * result + (startPos != null ? startPos.hashCode() : 0);
        result = 31 * result + (endPos != null ? endPos.hashCode() : 0);
        result = 31 * result + gpsType;
        result = 31 * result + (gpsDataPath != null ? gpsDataPath.hashCode() : 0);
        result = 31 * result + (resourcePath != null ? resourcePath.hashCode() : 0);
        result = 31 * result + (remoteGpsDatas != null ? remoteGpsDatas.hashCode() : 0);
        result = 31 * result + (isRemoteUpdateOk ? 1 : 0);
        result = 31 * result + (int) (remoteSvrId ^ (remoteSvrId >>> 32));
        result = 31 * result + (int) (totalTime ^ (totalTime >>> 32));
        result = 31 * result + avgSpeed;
        result = 31 * result + peakSpeed;
        result = 31 * result + totalMileage;
        result = 31 * result + (devBssid != null ? devBssid.hashCode() : 0);
        result = 31 * result + sensorStatus;
        result = 31 * result + (isDeleted ? 1 : 0);
        result = 31 * result + (isDone ? 1 : 0);
        result = 31 * result + (overlays != null ? overlays.hashCode() : 0);
        result = 31 * result + (bounds != null ? bounds.hashCode() : 0);
        result = 31 * result + (int) (createTime ^ (createTime >>> 32));
        result = 31 * result + (int) (userId ^ (userId >>> 32));
        result = 31 * result + score;
        result = 31 * result + accelerationNum;
        result = 31 * result + brakesNum;
        result = 31 * result + turnNum;
        result = 31 * result + photoNum;
        result = 31 * result + (int) (blockDuration ^ (blockDuration >>> 32));
        long temp;
        temp = Double.doubleToLongBits(topElevation);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(averageElevation);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(addElevation);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (trackPointDatas != null ? trackPointDatas.hashCode() : 0);
        result = 31 * result + (totalElevationStr != null ? totalElevationStr.hashCode() : 0);
        result = 31 * result + (gpsFirst != null ? gpsFirst.hashCode() : 0);
        result = 31 * result + (gpsLast != null ? gpsLast.hashCode() : 0);
        return result;
    }
}
