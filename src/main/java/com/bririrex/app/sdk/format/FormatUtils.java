package com.bririrex.app.sdk.format;

import com.bririrex.app.sdk.config.DateFormats;

/**
 * 日期/时间显示模式（同DateFormats）：日期 与 时分
 */
public class FormatUtils {
    public static String getDateFormat() { return DateFormats.getDatePattern(); }
    public static String getTimeFormat() { return DateFormats.scoreTimeFormat(); }
}
