/*
 * Parses one $GPRMC sentence into raw and readable coordinates, UTC time in milliseconds, speed
 * and heading. applyGga can add altitude from a matching GGA sentence. Parsing never throws: any
 * failure leaves valid false, keeping whatever fields were set before the failure. Coordinates
 * stay as raw ddmm.mmmm / dddmm.mmmm strings plus hemisphere flags, and become decimal degrees or
 * a VLatLng only on request.
 */
package com.bririrex.app.sdk.bz.gps.model;

import android.text.TextUtils;

import com.bririrex.app.sdk.bz.cluster.VLatLng;
import com.bririrex.app.sdk.map.coord.CoordinateUtil;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;
import com.bririrex.app.sdk.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class GpsRmcInfo {
    public ArrayList<TrackPointData> trackPoints;// 数据
    public String latitudeRaw; // 纬度
    public String longitudeRaw;// 经度
    public String latitudeText;// 纬度 格式化可读样式
    public String longitudeText;// 经度 格式化可读样式
    public boolean north; // true：北 false：南
    public boolean east;// true：东经 false：西经
    public String time;// hhmmss.ss
    public String date;// ddmmyy
    public long   timeMillis = 0;
    public boolean valid = false;// true - 有效定位 false - 数据无效
    public float speed;
    public float direction;
    public boolean hasSpeed = false; // true - 有速度
    public boolean hasDirection = false; // true - 有方向

    /**
     * 速度
     */
    public int floorSpeed = 0;
    /**
     * 传感器数据
     */
    public SensorData extraInfo;
    
    public String placeholder = "////";
    
    /**
     * Stays 10000 unless applyGga copies in a valid GGA altitude.
     */
    public double altitude = 10000;
    
    /**
     * gpsrmc holds the sentence given to the parsing constructor; gpgga is set only by applyGga.
     */
    private String gpsrmc;
    
    private String gpgga;

    public GpsRmcInfo() {

    }

    /**
     * 解析$GPRMC语句
     * 
     * @param gpsString
     */
    public GpsRmcInfo(String gpsString) {
        // Each call builds its own date format, so no SimpleDateFormat instance is shared between
        // parses.
        this(gpsString, createDateFormat());
    }

    /**
     * 解析$GPRMC语句，时间按dateFormat解析
     */
    public GpsRmcInfo(String gpsString, SimpleDateFormat dateFormat) {
        this.gpsrmc = gpsString;
        try {
            String[] gpsInfoValues = gpsString.split(",");
            time = gpsInfoValues[1];
            date = gpsInfoValues[9];
            // Date and time are joined date first, to match the "ddMMyy" then "HHmmss.SSS"
            // pattern, and read as UTC; an unparsable pair throws before anything else is filled
            // in.
            Date d = dateFormat.parse(date + time);
            timeMillis = d.getTime();
            // valid requires exactly 13 fields and status "A". A sentence with another status or
            // field count still fills speed and coordinates but stays invalid.
            if (gpsInfoValues.length == 13 && isValid(gpsInfoValues[2])) {
                valid = true;
            }
            if (!TextUtils.isEmpty(gpsInfoValues[7])) {
                // 单位是海里，按下面公式转成千米/小时
                speed = Float.parseFloat(gpsInfoValues[7]);
                hasSpeed = true;
            }
            if (!TextUtils.isEmpty(gpsInfoValues[8])) {
                // 单位度
                direction = Float.parseFloat(gpsInfoValues[8]);
                hasDirection = true;
            }
            latitudeRaw = gpsInfoValues[3];
            north = isNorth(gpsInfoValues[4]);
            longitudeRaw = gpsInfoValues[5];
            east = isEast(gpsInfoValues[6]);
            // 格式化可读样式
            latitudeText = Integer.parseInt(latitudeRaw.substring(0, 2)) + "°" + Integer.parseInt(latitudeRaw.substring(2, 4)) + "′"
                    + (Float.parseFloat("0" + latitudeRaw.substring(4)) * 60) + "″ " + gpsInfoValues[4];
            // As with the latitude text above: latitude 4807.038 N gives 48°7′, then 0.038 × 60 ≈
            // 2.28″, then N, and longitude 01131.000 E gives 11°31′0.0″ E. A raw string that is
            // too short throws here, and the catch resets valid to false.
            longitudeText = Integer.parseInt(longitudeRaw.substring(0, 3)) + "°" + Integer.parseInt(longitudeRaw.substring(3, 5)) + "′"
                    + (Float.parseFloat("0" + longitudeRaw.substring(5)) * 60) + "″ " + gpsInfoValues[6];

        } catch (Exception e) {
            valid = false;
        }
    }

    /**
     * 获取速度(km/h)
     */
    public int getSpeedKmh() {
        // Integer division of meters per hour, so 19000 gives 19.
        return getSpeedMeters() / 1000;
    }
    
    /**
     * 获取速度(m/h)
     */
    public int getSpeedMeters() {
        return knotsToMeters(speed);
    }


    /**
     * 海里转换
     * @param speed - 之前传过来的速度，海里
     * @return 返回米/h
     */
    public static int knotsToMeters(float speed) {
        // The km/h value is rounded before scaling, so the result is always a multiple of 1000: 10
        // knots gives 18.52 + 0.5 = 19.02, cast to 19, then 19000.
        return (int)(speed * 1.852f + 0.5) * 1000;
    }
    
    /**
     * GPS格式的时间
     */
    public static SimpleDateFormat createDateFormat() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyHHmmss.SSS");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat;
    }

    public VLatLng toLocation() {
        if (!valid) {
            // An invalid fix yields a default VLatLng instead of coordinates.
            return new VLatLng();
        }
        // South and west become a leading minus on the raw string before CoordinateUtil converts
        // it; floorSpeed, 0 unless a caller sets it, is passed as the third value.
        String[] gpsInfoValues = new String[] { north ? latitudeRaw : "-" + latitudeRaw, east ? longitudeRaw : "-" + longitudeRaw };
        double[] latlng = CoordinateUtil.parseDms(gpsInfoValues, null);
        VLatLng loc = new VLatLng(latlng[0], latlng[1], floorSpeed);
        return loc;
    }

    /**
     * @param divider - 分隔符、隔断;
     */
    public String formatCoordinates(String divider) {
        return (north ? latitudeRaw : "-" + latitudeRaw) + divider + (east ? longitudeRaw : "-" + longitudeRaw);
    }

    public static boolean isNorth(String northStr) {
        // Any value other than "S", including an empty one, counts as north; isEast likewise
        // treats everything but "W" as east.
        return !"S".equals(northStr);
    }

    public static boolean isEast(String eastStr) {
        return !"W".equals(eastStr);
    }

    private boolean isValid(String valid) {
        return "A".equals(valid);
    }

    /**
     * 纬度
     */
    public double getLatitude() {
        return parseLatitude(latitudeRaw, north);
    }

    /**
     * 经度
     */
    public double getLongitude() {
        return parseLongitude(longitudeRaw, east);
    }

    public static double parseLatitude(String latitude, boolean north) {
        // Example: "4807.038" gives 48 + 7.038 / 60 ≈ 48.1173, negated for south. Unlike
        // parseLongitude, a malformed string throws here.
        double lat = Double.parseDouble(latitude.substring(0, 2))
                + Double.parseDouble(latitude.substring(2)) / 60;
        return north ? lat : -lat;
    }
    
    public static double parseLongitude(String longitude, boolean east) {
        double lon;
        try {
            // Three degree digits: "01131.000" gives 11 + 31 / 60 ≈ 11.5167. A malformed string is
            // logged and gives 0.
            lon = Double.parseDouble(longitude.substring(0, 3))
                    + Double.parseDouble(longitude.substring(3)) / 60;
        } catch (Exception e) {
            Logger.logError("GpsRmcInfo", e);
            lon = 0;
        }
        return east ? lon : -lon;
    }

    public String getGpsrmc() {
        return gpsrmc;
    }

    public String getGpgga() {
        return gpgga;
    }

    public void applyGga(GpsGgaInfo ggaInfo) {
        // A null or invalid GGA leaves altitude and gpgga untouched, so the 10000 default
        // survives.
        if(ggaInfo == null || !ggaInfo.valid) {
            return;
        }
        this.altitude = ggaInfo.altitude;
        this.gpgga = ggaInfo.sourceSentence;
    }

    @Override
    public String toString() {
        return "[GpsRmcInfo: time:" + timeMillis + " floorSpeed:" + getSpeedKmh() + " " + extraInfo + " floorDirec:" + direction + " gpsrmc:" + gpsrmc + " gpgga:" + gpgga + "]";
    }
}
