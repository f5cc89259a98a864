package com.bririrex.app.sdk.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * 里程、速度的显示格式（公制/英制由LengthUtils决定）
 */
public class DecimalFormatUtils {
    private static String format(String pattern, double v) {
        return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US)).format(v);
    }

    /** 总里程：米 -> 公里/英里，一位小数 */
    public static String formatKb(double meters) {
        return format("0.0", LengthUtils.convertDistance(meters / 1000));
    }

    /** 平均速度：km/h -> km/h或mph，一位小数 */
    public static String formatMb(double kmh) {
        return format("0.0", LengthUtils.convertDistance(kmh));
    }

    /** 速度：km/h -> km/h或mph，取整 */
    public static String formatSpeed(double kmh) {
        return format("0", LengthUtils.convertDistance(kmh));
    }

    /** 单次里程：米 -> 公里/英里，两位小数 */
    public static String formatMileage(double meters) {
        return format("0.00", LengthUtils.convertDistance(meters / 1000));
    }
}
