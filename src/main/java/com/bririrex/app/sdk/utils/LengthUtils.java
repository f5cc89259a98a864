/*
 * Converts metric lengths and speeds to imperial and picks the matching unit string resources,
 * based on two GlobalConfig checks. Conversion happens only when isLoggedInOrGazer and
 * isLengthUnitImperial are both true. Otherwise the public methods return the metric input or the
 * metric resource.
 */
package com.bririrex.app.sdk.utils;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.beltetix.app.sdk.R;

/**
 * 长度单位换算辅助类
 */
public class LengthUtils {
    /**
     * 长度单位数据结构
     */
    public enum LengthUnit {
        /*------Metric unit------*/
        METRIC_METER(R.string.length_unit_metric_meter),
        METRIC_KM(R.string.length_unit_metric_km),
        METRIC_KM_H(R.string.length_unit_metric_km_h),
        /*------English unit------*/
        ENGLISH_FOOT(R.string.length_unit_english_foot),
        ENGLISH_MILE(R.string.length_unit_english_mile),
        ENGLISH_MILE_H(R.string.length_unit_english_mile_h);

        /**
         * Android string resource id for the unit's display label, read by the *UnitRes methods
         * through pickByUnit.
         */
        public int resId;
        LengthUnit(int resId) {
            this.resId = resId;
        }
    }

    // 换算为英里 1千米=0.621371192英里
    private static double toMiles(double kilom) {
        // Example: 10 km gives 6.213712 miles; convertDistance uses the same factor for km/h,
        // since the time unit does not change.
        return 0.6213712 * kilom;
    }

    // 换算为英尺 1米=3.2808399英尺
    private static double toFeet(double f) {
        // Example: 100 m gives 328.08399 feet.
        return 3.2808399 * f;
    }

    /**
     * 根据条件转换公里到英里 （如gps速度、视频播放进度）
     * 
     * @param distance
     * @return
     */
    public static double convertDistance(double distance) {
        if (!GlobalConfig.isLoggedInOrGazer()) {
            return distance;
        }
        if (GlobalConfig.isLengthUnitImperial()) {
            return toMiles(distance);
        }
        return distance;
    }

    /**
     * 根据条件转换米到英尺 （如行驶距离、车辆详情）
     * 
     * @param length
     * @return
     */
    public static double convertLength(double length) {
        if (!GlobalConfig.isLoggedInOrGazer()) {
            return length;
        }
        if (GlobalConfig.isLengthUnitImperial()) {
            return toFeet(length);
        }
        return length;
    }

    /**
     * mVal is the metric choice and eVal the imperial one; the same two checks as in the convert
     * methods choose between them.
     */
    public static int pickByUnit(int mVal, int eVal) {
        if (!GlobalConfig.isLoggedInOrGazer()) {
            return mVal;
        }
        if (GlobalConfig.isLengthUnitImperial()) {
            return eVal;
        } else {
            return mVal;
        }
    }

    /**
     * 获取距离单位的资源id
     * 
     * @return
     */
    public static int distanceUnitRes() {
        return pickByUnit(LengthUnit.METRIC_KM.resId, LengthUnit.ENGLISH_MILE.resId);
    }

    /**
     * 获取速度单位的资源id
     * 
     * @return
     */
    public static int speedUnitRes() {
        return pickByUnit(LengthUnit.METRIC_KM_H.resId, LengthUnit.ENGLISH_MILE_H.resId);
    }

    /**
     * 获取长度单位的资源id
     * 
     * @return
     */
    public static int lengthUnitRes() {
        return pickByUnit(LengthUnit.METRIC_METER.resId, LengthUnit.ENGLISH_FOOT.resId);
    }
}
