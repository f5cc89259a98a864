/*
 * Describes one file to upload: its local and remote paths, device, progress counters, resource
 * type and compression limits. The RES_TYPE_ constants classify the file; getTypePath turns a type
 * into a path segment, and the isImageFile, isVideoFile and isNormalFile checks sort types into
 * groups. RES_TYPE_DRIVE_NORMAL, RES_TYPE_LOGS, RES_TYPE_SPORT, RES_TYPE_CAROWNER and
 * RES_TYPE_REPAIR belong to none of the three groups.
 */
package com.bririrex.app.sdk.bz.paiyouq.model;

/**
 * 上传信息
 */
public class UploadInfo {
    /** 图片RES_TYPE=1 */
    public static final int RES_TYPE_IMG = 1;
    /** 录像RES_TYPE=2 */
    public static final int RES_TYPE_VIDEO = 2;
    /** 标识GPS点 RES_TYPE=3 */
    public static final int RES_TYPE_GPS = 3;
    /** 标识GPS点图片 RES_TYPE=4 */
    public static final int RES_TYPE_GPSIMG = 4;
    /** 采集事件记录RES_TYPE=5 */
    public static final int RES_TYPE_DRIVE_COLLECT = 5;
    /** 头像RES_TYPE=6 */
    public static final int RES_TYPE_AVATAR = 6;
    /** 行车数据记录RES_TYPE=7 */
    public static final int RES_TYPE_DRIVE_NORMAL = 7;
    /** 日志RES_TYPE=8 */
    public static final int RES_TYPE_LOGS = 8;
    /** 车主认证图片RES_TYPE=9 */
    public static final int RES_TYPE_CAROWNER = 9;
    /** 运动RES_TYPE=16 */
    public static final int RES_TYPE_SPORT = 16;
    /** 报修维修单据 */
    public static final int RES_TYPE_REPAIR = 17;

    /**
     * RES_TYPE_UNKNOWN is the default resType and counts as a normal file in isNormalFile.
     */
    public static final int RES_TYPE_UNKNOWN = 0;

    public String localPath;
    public String remotePath;
    public String deviceUuid;
    public long total = 0;
    public long current = 0;
    public boolean isUploadErr = false;
    public int resType = RES_TYPE_UNKNOWN;
    public String des = "";

    public long createTime;
    public long duration;
    public String imageAve;
    
    public String srcVideoName;
    public boolean isH265Video;
    public String remotePathH265;

    /**
     * 是否允许压缩
     */
    public boolean isAllowCompress = true;
    /**
     * 压缩文件最大大小
     */
    public long compressMaxLenght = 1 << 20;
    
    /**
     * Any type without a case, including RES_TYPE_UNKNOWN, maps to "unknow"; the segments differ
     * in letter case, such as "CarOwnerPic" and "Repair" against "gps".
     */
    public static String getTypePath(int resType) {
        String type = "unknow";
        switch (resType) {
        case RES_TYPE_GPS:
            type = "gps";
            break;
        case RES_TYPE_IMG:
            type = "img";
            break;
        case RES_TYPE_VIDEO:
            type = "video";
            break;
        case RES_TYPE_DRIVE_NORMAL:
            type = "normalDrive";
            break;
        case RES_TYPE_SPORT:
            type = "sport";
            break;
        case RES_TYPE_DRIVE_COLLECT:
            type = "drive";
            break;
        case RES_TYPE_GPSIMG:
            type = "gimg";
            break;
        case RES_TYPE_AVATAR:
            type = "avatar";
            break;
        case RES_TYPE_LOGS:
            type = "logs";
            break;
        case RES_TYPE_CAROWNER:
            type = "CarOwnerPic";
            break;
        case RES_TYPE_REPAIR:
            type = "Repair";
            break;
        }
        return type;
    }

    /**
     * The image types are RES_TYPE_IMG, RES_TYPE_GPSIMG and RES_TYPE_AVATAR; the static overload
     * below repeats the same list, so both must change together.
     */
    public boolean isImageFile(){
        boolean result = false;
        switch (resType) {
            case RES_TYPE_IMG:
                result = true;
                break;
            case RES_TYPE_GPSIMG:
                result = true;
                break;
            case RES_TYPE_AVATAR:
                result = true;
                break;
        }
        return result;
    }

    public static boolean isImageFile(int resType){
        boolean result = false;
        switch (resType) {
            case RES_TYPE_IMG:
                result = true;
                break;
            case RES_TYPE_GPSIMG:
                result = true;
                break;
            case RES_TYPE_AVATAR:
                result = true;
                break;
        }
        return result;
    }

    /**
     * Only RES_TYPE_VIDEO counts as video.
     */
    public boolean isVideoFile(){
        boolean result = false;
        switch (resType) {
            case RES_TYPE_VIDEO:
                result = true;
                break;
        }
        return result;
    }

    /**
     * Normal means the unknown, drive-collect or GPS record types.
     */
    public boolean isNormalFile(){
        boolean result = false;
        switch (resType) {
            case RES_TYPE_UNKNOWN:
                result = true;
                break;
            case RES_TYPE_DRIVE_COLLECT:
                result = true;
                break;
            case RES_TYPE_GPS:
                result = true;
                break;
        }
        return result;
    }
}
