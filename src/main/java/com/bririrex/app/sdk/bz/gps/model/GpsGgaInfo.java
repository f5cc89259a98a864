/*
 * Holds the time, position and altitude taken from a $GPGGA sentence, plus the sentence itself so
 * it can be attached to an RMC fix. parse never throws: on any failure it returns a fixed fallback
 * whose valid flag is false and whose altitude is 10000.
 */
package com.bririrex.app.sdk.bz.gps.model;

public class GpsGgaInfo {
    public final String sourceSentence;
    public final String time;// hhmmss.ss
    public final String latitude;// ddmm.mmmm
    public final String longitude;// dddmm.mmmm
    public final double altitude;
    public final boolean valid;

    private GpsGgaInfo(String sourceSentence, String time, String latitude, String longitude, double altitude, boolean valid){
        this.sourceSentence = sourceSentence;
        this.time = time;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.valid = valid;
    }

    public GpsGgaInfo(String sourceSentence, String time, String latitude, String longitude, double altitude){
        this(sourceSentence, time, latitude, longitude, altitude, true);
    }

    /**
     * 解析$GPGGA语句，失败时返回无效的默认值
     */
    public static GpsGgaInfo parse(String gpgga) {
        GpsGgaInfo info;
        try {
            String[] arr = gpgga.split(",");
            // Fields are taken by position: 1 is time, 2 latitude, 4 longitude and 9 altitude. A
            // null input, fewer than ten fields or a non-numeric altitude all land in the catch.
            info = new GpsGgaInfo(gpgga, arr[1], arr[2], arr[4], Double.parseDouble(arr[9]));
        } catch (Exception e) {
            info = new GpsGgaInfo("$GPGGA,000000.000,0000.0000,N,00000.0000,E,0,00,0.0,0.0,M,0.0,M,,0000*61", "000000.000", "0000.0000", "00000.0000", 10000.0, false);
        }
        return info;
    }
}
