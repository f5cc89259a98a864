/*
 * Breaks a millisecond timestamp into public date fields. It formats the value, splits the result
 * on "@" and parses the parts by position, with an optional time zone.
 */
package com.bririrex.app.sdk.utils.task;

import com.bririrex.app.sdk.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/***
 * 用作DateTimeFields频繁get，用户要自行保证在访问时DateTimeFields内的数据是
 * 不变动的,可以在线程中避免同步DateTimeFields的数据，但是读数据线程和写数据线
 * 程一定要同步val
 */
public class DateTimeFields {

    public int year;//年
    public int month;//月
    public int day;//日期
    public int hour;//小时
    public int minute;//分钟
    public int second;//秒
    public int dayOfWeek;//星期
    public long timeMillis;//时间戳
    public long zoneOffset;//时区偏移
    public String timeZoneName;//时区名字

    public DateTimeFields () {
        this(System.currentTimeMillis());
    }

    public DateTimeFields (long val) {
        this(val, null);
    }

    public DateTimeFields (long val, TimeZone timeZone) {
        SimpleDateFormat formatter = new SimpleDateFormat("");
        if (timeZone != null) {
            formatter.setTimeZone(timeZone);
            // getRawOffset leaves out daylight saving, so a zone one hour ahead reports 3600000 in
            // any season.
            zoneOffset = timeZone.getRawOffset();
        } else {
            // With no zone given, the formatter also keeps the default zone, so the offset and the
            // fields agree.
            zoneOffset = TimeZone.getDefault().getRawOffset();
        }
        timeMillis = val;
        String[] resArr = formatter.format(val).split("@");
        try {
            // Parts are read by position, 0 to 7; if a parse fails, that field and every field
            // after it keep 0 or null.
            year = Integer.parseInt(resArr[0]);
            month = Integer.parseInt(resArr[1]);
            day = Integer.parseInt(resArr[2]);
            hour = Integer.parseInt(resArr[3]);
            minute = Integer.parseInt(resArr[4]);
            second = Integer.parseInt(resArr[5]);
            dayOfWeek = Integer.parseInt(resArr[6]);
            timeZoneName = resArr[7];
        }catch (NumberFormatException e) {
            Logger.error("VTime", e);
        }
    }
}
