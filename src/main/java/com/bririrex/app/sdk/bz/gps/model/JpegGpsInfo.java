/*
 * Holds a photo's coordinate strings and time. isValid passes only when both strings match
 * coordinatePattern (any leading minus signs, 4 or 5 digits, any one character, then digits) and
 * time is positive. The default "0000.00000" matches, yet a default instance fails because time is
 * 0.
 */
package com.bririrex.app.sdk.bz.gps.model;

import com.bririrex.app.sdk.utils.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * JPEG Gps信息
 */
public class JpegGpsInfo {
    static private Pattern coordinatePattern = Pattern.compile("(-{0,})([0-9]{4,5}).([0-9]{0,})");
    /**
     * 纬度。--00.00000-9000.00000。中间画点分割，顺序：十十A.A。正负为方向
     */
    public String latitude   = "0000.00000";
    /**
     * 经度。 ---00.00000-18000.00000。中间画点分割，顺序：十十十A.A。正负为方向。
     */
    public String longitude  = "00000.00000";
    /**
     * 定位状态。
     */
    public int    status     = 0;

    /**
     * 最近轨迹点的时候，保存UTC时间。否则为本地时间
     */
    public long   time       = 0;

    public JpegGpsInfo() {

    }

    public JpegGpsInfo(String latitude, String longitude, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
    }


    public boolean isValid() {
        if (StringUtils.isEmpty(latitude) || StringUtils.isEmpty(longitude)) {
            return false;
        }
        Matcher latMatcher = coordinatePattern.matcher(latitude);
        Matcher lngMatcher = coordinatePattern.matcher(longitude);

        return latMatcher.matches() && lngMatcher.matches() && time > 0;
    }


    @Override
    public String toString() {
        return "JpegGpsInfo [latitude=" + latitude + ", longitude=" + longitude + ", time=" + time + "]";
    }

}
