package com.bririrex.app.sdk.config;

/**
 * 日期/时间显示模式（同DateFormats）
 */
public class FormatConfig {
    public static String getDatePattern() { return DateFormats.getDatePattern(); }
    public static String getTimePattern() { return DateFormats.getTimePattern(); }
}
