/*
 * Describes one track file by type, name, start time and duration, plus download state. Instances
 * sort by startTime ascending. Equality and hash use only type, startTime and duration, so name,
 * downNum and downloaded do not affect contains or set membership, and two entries with the same
 * timing but different names count as one.
 */
package com.bririrex.app.sdk.bz.gps.model;

import java.util.Collections;
import java.util.List;

public class TrackFile implements Comparable {
    /** 轨迹文件类型 */
    public final int  type; // 0:GPS_TAR,1:GPS_TXT,2:SENSOR_TAR,3:SENSOR_TXT
    /** 文件的名称 */
    public String name;
    /** 文件开始时间 */
    public long       startTime;
    /** 文件的持续时间 */
    public long       duration;
    public int        downNum;
    public boolean    downloaded;

    /**
     * @param type 轨迹文件类型
     * @param name 文件的名称
     */
    public TrackFile(int type, String name, long startTime, long duration) {
        this.type = type;
        this.name = name;
        this.startTime = startTime;
        this.duration = duration;
    }

    @Override
    public int compareTo(Object rhs) {
        // The raw Comparable casts its argument, so comparing with any non-TrackFile throws
        // ClassCastException.
        TrackFile tf = (TrackFile) rhs;
        return compareByStart(tf);
    }

    public int compareByStart(TrackFile tf) {
        // Returns only -1, 0 or 1; equal starts compare as 0 whatever the type or duration.
        return startTime > tf.startTime ? 1 : (startTime < tf.startTime ? -1 : 0);
    }

    /**
     * 对轨迹文件文件进行排序
     */
    public static void sortFiles(List<TrackFile> fileNames) {
        Collections.sort(fileNames);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        TrackFile trackFile = (TrackFile) o;

        if (type != trackFile.type)
            return false;
        if (startTime != trackFile.startTime)
            return false;
        return duration == trackFile.duration;

    }

    @Override
    public int hashCode() {
        int result = type;
        result = 31 * result + (int) (startTime ^ (startTime >>> 32));
        result = 31 * result + (int) (duration ^ (duration >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "TrackFile{" + "type=" + type + ", name='" + name + '\'' + ", downNum=" + downNum + ", isDownladOK="
                + downloaded + '}';
    }

}
