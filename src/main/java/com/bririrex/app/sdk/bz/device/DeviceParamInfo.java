/*
 * Holds the parameters a camera reports as plain public fields, most with defaults used until a
 * report fills them. Device reads several of them, such as resolution, lockState, remoteFileCount
 * and smallStreamEnabled, to decide capabilities and state. The two resolution setters keep their
 * strings non-null, calcBitrate turns card space and a bitrate into a recording estimate, and
 * parseTagList records where known tags sit in an underscore-separated list. clone gives a shallow
 * copy.
 */
package com.bririrex.app.sdk.bz.device;

import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;

public class DeviceParamInfo implements Cloneable {
    public int ldcState;
    public int ldcMode;
    public int ldcLevel;
    public int ldcExtra;
    public int ldcStatus;
    public int btnMode;
    public int btnLevel;
    public int btnTimeout;
    public int btnMatch;
    public int lockState;
    public String cardPath = "";
    public int recordMode = -1;
    public int recordState = 0;
    public int pirState = 0;
    public int timeWatermark = 0;
    public int gpsState = 0;
    public int speedState = 0;
    /**
     * Copies the static default at construction; changing defaultDisplayMode later affects only
     * objects created afterwards, and graphicQC works the same way with defaultGraphicQC.
     */
    public int displayMode = defaultDisplayMode;
    public long directDataVolume;
    public long undirectDataVolume;
    public int relationship; //1 主 2 从 0 无
    public long totalFreeTraffic;
    public long usedFreeTraffic;
    public long totalDirTraffic;
    public long usedDirTraffic;
    public int wifiRelationship;
    public int linkState;
    public int canSetEventTime;
    public int imageQuality;
    public int videoDownMode;
    public int tarDownMode;
    public int videoCodec;
    public int streamType;
    public int micLevel = 1;
    public String recordResolution = "";

    /**
     * Null becomes an empty string so callers can call string methods on the value without a null
     * check.
     */
    public void setRecordResolution(String recordResolution) {
        this.recordResolution = recordResolution == null ? "" : recordResolution;
    }
    public int loginLevel = 0;
    public static int defaultGraphicQC = 1;
    public static int defaultDisplayMode = 0;
    public int layAside = 0;
    public int relationShip = 0;
    /**
     * Read by Device.buildUrl together with the stream config's isRecording flag to choose the
     * small-stream URL.
     */
    public boolean smallStreamEnabled = true;//是否打开小流量传输
    public int sdcardStatus = -1;
    public long remoteFileCount;
    public long updateTime;
    public int workMode = 0;
    
    public int graphicQC = defaultGraphicQC;
    public int rotateMode = 2;
    public int sensorMode = 0;
    public int cameraIndex = -1;
    public boolean wdrSwitch = false;
    public boolean motionDetectOn = false; //移动侦测开关
    public boolean dateImprintOn = false; //日期水印开关
    public int captureSize; //拍照尺寸（设备取值）
    public int qualityLevel; //直播画质等级（设备取值）
    public int maxLevel; //设备支持的最高画质等级，0 表示不支持最高档
    public String resolution = ""; //录像分辨率（record_resolution）
    public boolean ndQuality = false; //回放画质：true 为 ND，false 为 HD
    public boolean customQuality = false; //设备使用自定义画质取值（见 qualityValues*）
    /** 各档画质在设备上的取值，下标 1 为 image_quality 的值 */
    public String qualityValues2kPlus[] = {"", ""};
    public String qualityValues2k[] = {"", ""};
    public String qualityValues1296p[] = {"", ""};
    public String qualityValuesFhd[] = {"", ""};
    public String qualityValuesHd[] = {"", ""};
    public String qualityValuesSd[] = {"", ""};

    /**
     * Keeps resolution non-null when set through here, which Device.is2kPlus, is2k and is1296p
     * rely on because they call methods on it directly.
     */
    public void setResolution(String resolution) {
        this.resolution = resolution == null ? "" : resolution;
    }
    public boolean isAudioOn = true;
    public boolean isBeepOn = true;
    public boolean isAutoRecord = true;
    public boolean isLockOn = true;
    public boolean tagFound = false;
    /**
     * Index 0 holds the tag key to look for and index 1 receives, as text, the position
     * parseTagList found it at.
     */
    public String tag4 [] = {"",""};
    public String tag7 [] = {"",""};
    public String tag10 [] = {"",""};
    public String tag12 [] = {"",""};
    public String tag14 [] = {"",""};
    public String tag16 [] = {"",""};
    public boolean hasTag = false;
    public boolean soundEnabled = true; //声音开关
    public int sound = 25; //声音level
    public int lbBitrate; //低分辨率满文件封包码率
    public int lsBitrate; //低分辨率小文件
    public int cycleRecordSpace; //循环录影空间
    public int devRunTime; //设备运行时间
    /**
     * Field initialisers run in order and devRunTime is still 0 here, so this equals the creation
     * time; later changes to devRunTime do not update it.
     */
    public long bootTimeOffset = System.currentTimeMillis() - devRunTime;
    public long lastReportTime;
    public int fileLoopMode = 1; //文件循环录像
    public int audioMode = 0;
    public int videoMode = 0;
    public long recordTime;
    public int mbBitrate; //中分辨率满文件封包码率
    public int msBitrate; //中分辨率小文件
    public int hbBitrate; //高分辨率满文件封包码率
    public int hsBitrate; //高分辨率小文件
    public int sdCapacity; //存储卡容量
    public int sdSpare; //存储卡剩余容量
    public int eventBefore; //事件记录（前）视频时长
    public int eventAfter;//事件记录（后）视频时长
    public int gSensor; //Gsensor开关
    public int gSensorMode;
    public int gSensorLevel;
    public int gSensorRange;
    public int sdRecordMode = 0;
    public int parkingMode; //停车录像 parking_mode_switch: 1 开, 2 关
    public boolean iovBound; //已绑定到车联网账号

    // 按码率计算可录时长，码率为0时视为无限大
    public int calcBitrate(int streamType, boolean subStream) {
        // For example, subStream false, sdCapacity 1000, streamType 0 and hbBitrate 20 give spaceB
        // 8000 and a result of 400.
        int space = subStream ? sdSpare : sdCapacity;
        long spaceB = space * 8;
        int bitrate = 0;
        // A streamType other than 0, 1 or 2 leaves bitrate at 0 and takes the zero-bitrate path
        // below.
        switch (streamType) {
            case 0:
                bitrate = hbBitrate;
                break;
            case 1:
                bitrate = mbBitrate;
                break;
            case 2:
                bitrate = lbBitrate;
                break;
        }
        // Dividing by Integer.MAX_VALUE makes the result 0 for any spaceB below that value, so an
        // unknown or zero bitrate usually yields 0.
        if (bitrate == 0) {
            bitrate = Integer.MAX_VALUE;
        }
        return (int) (spaceB / bitrate);
    }
    
    @Override
    public String toString() {
        return "DeviceParamInfo [sound=" + sound + ""+soundEnabled+", graphicQC=" + graphicQC + ", wdrSwitch=" + wdrSwitch
                + ", gSensor=" + gSensor + ", gSensorLevel=" + gSensorLevel + ", gSensorRange=" + gSensorRange + ", eventBefore=" + eventBefore
                + ", eventAfter=" + eventAfter + ", sdCapacity=" + sdCapacity + ", sdSpare=" + sdSpare + ", hbBitrate="
                + hbBitrate + ", hsBitrate=" + hsBitrate + ", mbBitrate=" + mbBitrate + ", msBitrate=" + msBitrate
                + ", lbBitrate=" + lbBitrate + ", lsBitrate=" + lsBitrate
                + ", cycleRecordSpace=" + cycleRecordSpace + ", devRunTime=" + devRunTime + ", ldcState=" + ldcState + ""+ldcStatus
                + ", btnMatch=" + btnMatch + ", displayMode=" + displayMode + ",layAside=" + layAside + ",relationShip=" + relationShip + "]";
    }
    
    

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies fields one by one, so the tag and quality arrays are shared between
        // the original and the copy.
        return super.clone();
    }

    public void parseTagList(String tags){
        // An empty input clears tagFound; a non-empty input with no matching token leaves tagFound
        // and the stored positions as they were.
        if(StringUtils.isEmpty(tags) || tags.toLowerCase().equals("")){
            tagFound = false;
            return;
        }
        String [] tagsStr = tags.split("_");
        // Each token is checked against the keys from tag16 down to tag4 and only the first
        // matching key is updated; for example, if tag7[0] holds "x" and tags is "y_x", tag7[1]
        // becomes "1".
        for(int i=0;i<tagsStr.length;i++){
            if(tag16[0].equals(tagsStr[i])){
                tag16[1] = ""+i;
                tagFound = true;
            }else if(tag14[0].equals(tagsStr[i])){
                tag14[1] = ""+i;
                tagFound = true;
            }else if(tag12[0].equals(tagsStr[i])){
                tag12[1] = ""+i;
                tagFound = true;
            }else if(tag10[0].equals(tagsStr[i])){
                tag10[1] = ""+i;
                tagFound = true;
            }else if(tag7[0].equals(tagsStr[i])){
                tag7[1] = ""+i;
                tagFound = true;
            }else if(tag4[0].equals(tagsStr[i])){
                tag4[1] = ""+i;
                tagFound = true;
            }
        }
        Logger.d("tag","16:"+tag16[1]+" 14:"+tag14[1]+" 12:"+tag12[1]+" 10:"+tag10[1]+" 7:"+tag7[1]+" 4:"+tag4[1]);
    }

    /** 录像编码不是 h265（video_codec 未上报 na 时按 h264） */
    public boolean isH264() {
        // Any value other than 1, including the default 0, counts as H.264.
        return videoCodec != 1;
    }
    
}
