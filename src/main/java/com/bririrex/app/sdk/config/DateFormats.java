package com.bririrex.app.sdk.config;

import com.bririrex.app.sdk.service.locale.VTimeFormat;

/**
 * 当前时间显示格式（VTimeFormat.getCurrent()）的各种日期/时间模式；未初始化时用en_US的默认格式。
 */
public class DateFormats {
    private static VTimeFormat cur() {
        return VTimeFormat.getCurrent();
    }

    private static String or(String v, String def) {
        return v == null || v.isEmpty() ? def : v;
    }

    /** 完整日期时间（精确到秒） */
    public static String getLongPattern() { return cur() == null ? "M/d/yyyy h:mm:ss a" : or(cur().fullFormat, "M/d/yyyy h:mm:ss a"); }

    /** 日期时间（精确到分） */
    public static String getDateTimePattern() { return cur() == null ? "M/d/yyyy h:mm a" : or(cur().lessSecondFormat, "M/d/yyyy h:mm a"); }

    /** 月日时分（不含年、秒） */
    public static String getShortDateTimePattern() { return cur() == null ? "M/d h:mm a" : or(cur().lessYearSecondFormat, "M/d h:mm a"); }

    public static String getDatePattern() { return cur() == null ? "M/d/yyyy" : or(cur().dateFormat, "M/d/yyyy"); }

    public static String getTimePattern() { return cur() == null ? "h:mm:ss a" : or(cur().timeFormat, "h:mm:ss a"); }

    /** 时分 */
    public static String scoreTimeFormat() { return cur() == null ? "h:mm a" : or(cur().lessSecondTimeFormat, "h:mm a"); }
}
