/*
 * Formats and parses timestamps and durations for display. Date formatting goes through
 * formatTime, using patterns from DateFormats and the app's global locale, optionally pinned to
 * GMT. The duration formatters split milliseconds into days, hours, minutes and seconds by
 * subtracting the larger units in turn. splitDuration and formatHoursMinutes read localized unit
 * strings through the SDK core's context and pick plural units only for the en_US language tag.
 * The other helpers compute day and month boundaries and relative ages from the current clock in
 * the default time zone, and no state is kept between calls.
 */
package com.bririrex.app.sdk.utils;

import android.content.Context;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.config.DateFormats;
import com.bririrex.app.sdk.service.locale.LanguageMgr;
import com.bririrex.beltetix.app.sdk.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * 格式化时间工具
 */
public class TimeUtils
{
    /**
     * When timeZoneCorrection is false the instant is printed in UTC instead of the device zone,
     * so the same time can show a different wall-clock hour depending on the flag.
     */
    public static String formatTime(long time, String pattern, boolean timeZoneCorrection) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, GlobalConfig.locale);

        if (!timeZoneCorrection) {
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        }
        return sdf.format(time);
    }

    public static String formatTime(long time, boolean timeZoneCorrection) {
        return formatTime(time, DateFormats.getLongPattern(), timeZoneCorrection);
    }

    public static String formatDefault(long time, boolean timeZoneCorrection) {
        return formatTime(time, DateFormats.getLongPattern(), timeZoneCorrection);
    }

    public static String formatDateTime(long time, boolean timeZoneCorrection) {
        return formatTime(time, DateFormats.getDateTimePattern(), timeZoneCorrection);
    }

    public static String formatTimeOfDay(long time, boolean timeZoneCorrection) {
        return formatTime(time, DateFormats.getTimePattern(), timeZoneCorrection);
    }

    public static String formatShortDateTime(long time, boolean timeZoneCorrection) {
        return formatTime(time, DateFormats.getShortDateTimePattern(), timeZoneCorrection);
    }

    /**
     * Uses the same long pattern as formatLongDate, so both return identical strings.
     */
    public static String formatFullDateTime(long time, boolean timeZoneCorrection) {
        return formatTime(time, DateFormats.getLongPattern(), timeZoneCorrection);
    }

    public static String formatLongDate(long time, boolean timeZoneCorrection) {
        return formatTime(time, DateFormats.getLongPattern(), timeZoneCorrection);
    }

    /**
     * 转换成以前
     */
    public static String timeAgo(Context context, long prepareTime)
    {
        // A future time gives a negative difference and lands in the "just now" branch.
        long nowTime = System.currentTimeMillis();
        // 刚刚
        if (nowTime - prepareTime <= 5 * 60 * 1000)
        {
            return context.getString(R.string.just_now);
        }
        // 10分钟以前
        else if (nowTime - prepareTime <= 10 * 60 * 1000)
        {
            // Anything from five to ten minutes always reports 5 minutes.
            return 5 + " " + context.getString(R.string.before_mins);
        }
        // 10分钟 -- 1小时
        else if (nowTime - prepareTime <= 60 * 60 * 1000)
        {
            long n = nowTime - prepareTime;
            // Floors to whole tens of minutes: 25 minutes gives 25/10 = 2, times 10, so "20".
            return (n / (10 * 60 * 1000)) * 10 + " " + context.getString(R.string.before_mins);
        }
        // 1小时 -- 24小时
        else if (nowTime - prepareTime <= 24 * 60 * 60 * 1000)
        {
            long n = nowTime - prepareTime;
            return (n / (60 * 60 * 1000)) + " " + context.getString(R.string.before_hours);
        }
        // 1天-- 30天
        else if (nowTime - prepareTime <= 30 * 24 * 60 * 60 * 1000l)
        {
            long n = nowTime - prepareTime;
            return (n / (24 * 60 * 60 * 1000)) + " " + context.getString(R.string.before_days);
        }
        // 30天 -- 360 天
        else if (nowTime - prepareTime <= 360 * 24 * 60 * 60 * 1000l)
        {
            long n = nowTime - prepareTime;
            // Months count as 30 days and years as 360 days, so 45 days reports 1 month; the l
            // suffix keeps these bounds in long, since 30 days already exceeds the int range.
            return (n / (30 * 24 * 60 * 60 * 1000l)) + " " + context.getString(R.string.before_month);
        }
        // n年以前
        else
        {
            long n = nowTime - prepareTime;
            return (n / (360 * 24 * 60 * 60 * 1000l)) + " " + context.getString(R.string.before_year);
        }
    }

    public static long parseMinuteDate(String date) {
        // Uses the default locale and time zone; an unparsable string is logged and yields 0,
        // which callers receive as the epoch.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        long datee = 0;
        try
        {
            datee = sdf.parse(date).getTime();
        }
        catch (ParseException e)
        {
            Logger.error("TimeUtils", e);
        }
        return datee;
    }

    public static long parseDate(String date, String format) {
        // An invalid pattern throws from the constructor and is not caught, while a parse failure
        // returns 0.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        long datee = 0;
        try
        {
            datee = sdf.parse(date).getTime();
        }
        catch (ParseException e)
        {
            Logger.error("TimeUtils", e);
        }
        return datee;
    }

    /**
     * 根据时间返回\"多少小时\" or "多少分钟" or "多少秒"
     * 
     * @param timeMillis
     *            时间
     */
    public static String formatDurationWithUnit(long timeMillis)
    {
        // Joins count and unit with a space, e.g. 45,000 ms gives "45" and the seconds unit.
        String time = "";
        String[] timesT = splitDuration(timeMillis);
        time = timesT[0] + " " + timesT[1];
        return time;
    }

    public static String[] splitDuration(long timeMillis)
    {
        Context context = SdkCore.getInstance().context;
        String t[] = new String[2];
        // 小于60秒
        if (timeMillis < 60 * 1000)
        {
            // Counts whole seconds, truncated; the plural unit is used only for counts above 1
            // under en_US, and every other language uses the singular resource.
            t[0] = String.valueOf(timeMillis / 1000);
            if ((timeMillis / 1000) > 1
                    && "en_US".equals(LanguageMgr.getCurrentLanguageTag()))
            {
                t[1] = context.getString(R.string.seconds_unit);
            }
            else
            {
                t[1] = context.getString(R.string.second_unit);
            }
        }
        // 大于于60秒，小于60分钟
        else if (timeMillis < 60 * 60 * 1000)
        {
            t[0] = String.valueOf(timeMillis / (60 * 1000));
            if ((timeMillis / (60 * 1000)) > 1
                    && "en_US".equals(LanguageMgr.getCurrentLanguageTag()))
            {
                t[1] = context.getString(R.string.minutes_unit);
            }
            else
            {
                t[1] = context.getString(R.string.minute_unit);
            }
        }
        // 大于于60分钟，小于24小时
        else if (timeMillis < 24 * 60 * 60 * 1000)
        {
            // Multiplying by 10 before the integer division keeps one truncated decimal: 5,400,000
            // ms gives 54,000,000 / 3,600,000 = 15, divided by 10f, "1.5".
            t[0] = String.valueOf(10 * timeMillis / (60 * 60 * 1000) / 10f);
            if ((10 * timeMillis / (60 * 60 * 1000) / 10f) > 1
                    && "en_US".equals(LanguageMgr.getCurrentLanguageTag()))
            {
                t[1] = context.getString(R.string.hours_unit);
            }
            else
            {
                t[1] = context.getString(R.string.hour_unit);
            }
        }
        else
        {
            // From 24 hours on, whole hours are shown with no day unit, and en_US gets the plural
            // regardless of count.
            t[0] = String.valueOf(timeMillis / (60 * 60 * 1000));
            if ("en_US".equals(LanguageMgr.getCurrentLanguageTag()))
            {
                t[1] = context.getString(R.string.hours_unit);
            }
            else
            {
                t[1] = context.getString(R.string.hour_unit);
            }
        }
        return t;
    }

    /**
     * 格式化小时+分钟
     */
    public static String formatHoursMinutes(long timeMillis)
    {
        Context context = SdkCore.getInstance().context;
        // Days are folded back into hours, so 26 h 5 min prints "26", hour unit, "5", minute unit
        // with no separators; seconds are dropped.
        long days = timeMillis / (24 * 60 * 60 * 1000);
        long hours = (timeMillis - days * (24 * 60 * 60 * 1000)) / (60 * 60 * 1000);
        long min = (timeMillis - days * (24 * 60 * 60 * 1000) - hours * (60 * 60 * 1000))
                / (60 * 1000);

        String hourStr = context.getString(R.string.hour_unit);
        String minStr = context.getString(R.string.minute_unit);
        if ("en_US".equals(LanguageMgr.getCurrentLanguageTag()))
        {
            hourStr = (hours + 24 * days) > 1 ? context.getString(R.string.hours_unit) : hourStr;
            minStr = min > 1 ? context.getString(R.string.minutes_unit) : minStr;
        }
        String time = "" + (24 * days + hours) + hourStr + min + minStr;
        return time;
    }

    public static String formatElapsed(long timeMillis) {
        // days is long, so the products subtracted here are computed in long and long spans do not
        // overflow.
        long days = timeMillis / (24 * 60 * 60 * 1000);
        long hours = (timeMillis - days * (24 * 60 * 60 * 1000)) / (60 * 60 * 1000);
        long min = (timeMillis - days * (24 * 60 * 60 * 1000) - hours * (60 * 60 * 1000))
                / (60 * 1000);
        long sec = (timeMillis - days * (24 * 60 * 60 * 1000) - hours * (60 * 60 * 1000) - min
                * (60 * 1000))
                / 1000;
        String time = "";
        // Example: 90,061,000 ms is 1 day, 1 h, 1 min and 1 s and prints "1/01:01:01"; the day
        // prefix is omitted when zero.
        time += days <= 0 ? "" : days + "/";
        time += hours < 10 ? 0 + "" + hours : hours + "";
        time += ":";
        time += min < 10 ? 0 + "" + min : min + "";
        time += ":";
        time += sec < 10 ? 0 + "" + sec : sec + "";
        return time;
    }

    public static String formatElapsedMillis(long timeMillis)
    {
        long days = timeMillis / (24 * 60 * 60 * 1000);
        long hours = (timeMillis - days * (24 * 60 * 60 * 1000)) / (60 * 60 * 1000);
        long min = (timeMillis - days * (24 * 60 * 60 * 1000) - hours * (60 * 60 * 1000))
                / (60 * 1000);
        long sec = (timeMillis - days * (24 * 60 * 60 * 1000) - hours * (60 * 60 * 1000) - min
                * (60 * 1000))
                / 1000;
        // The last field is hundredths of a second: 65,430 ms gives 1 min, 5 s and 430/10 = 43,
        // printing "01:05.43"; hours appear only when non-zero.
        long mil = (timeMillis - days * (24 * 60 * 60 * 1000) - hours * (60 * 60 * 1000) - min
                * (60 * 1000) - sec * 1000) / 10;
        String time = "";
        time += days <= 0 ? "" : days + "/";
        time += hours <= 0 ? "" : (hours < 10 ? 0 + "" + hours + ":" : hours + ":");
        time += min < 10 ? 0 + "" + min : min + "";
        time += ":";
        time += sec < 10 ? 0 + "" + sec : sec + "";
        time += ".";
        time += mil < 10 ? 0 + "" + mil : mil + "";
        return time;
    }

    public static int daysUntil(long timeMillis) {
        // Both times are turned into fractional days before subtracting and the result is rounded
        // up: a target 36 hours ahead gives 1.5, reported as 2; past targets give zero or less.
        return (int) Math.ceil((double) timeMillis / (24 * 60 * 60 * 1000) - (double) System.currentTimeMillis()
                / (24 * 60 * 60 * 1000));
    }

    public static String formatElapsedShort(long timeMillis) {
        long days = timeMillis / (24 * 60 * 60 * 1000);
        long hours = (timeMillis - days * (24 * 60 * 60 * 1000)) / (60 * 60 * 1000);
        long min = (timeMillis - days * (24 * 60 * 60 * 1000) - hours * (60 * 60 * 1000))
                / (60 * 1000);
        long sec = (timeMillis - days * (24 * 60 * 60 * 1000) - hours * (60 * 60 * 1000) - min
                * (60 * 1000))
                / 1000;
        String daystr = "";
        daystr += days <= 0 ? "" : days + "";
        String hourstr = "";
        hourstr += hours <= 0 ? "" : (hours < 10 ? 0 + "" + hours : hours + "");
        String minstr = "";
        minstr += min < 10 ? 0 + "" + min : min + "";
        String secstr = "";
        secstr += sec < 10 ? 0 + "" + sec : sec + "";
        String time = "";
        // The space after the day string is always added, so results under a day start with a
        // space: 3,661,000 ms gives " 01:01:01".
        time += daystr + " " + (hourstr.length() > 0 ? (hourstr + ":") : "") + minstr + ":"
                + secstr;
        return time;
    }

    public static long toDays(long timeMillis) {
        // Integer division drops partial days.
        return timeMillis / (24 * 60 * 60 * 1000);
    }

    public static void sleep(long timeMillis) {
        // Non-positive durations return at once; an interrupt ends the sleep early and is
        // swallowed, leaving the thread's interrupted flag cleared.
        if (timeMillis > 0) {
            try
            {
                Thread.sleep(timeMillis);
            }
            catch (InterruptedException e)
            {
                // ignored
            }
        }
    }

    public static Date getDayStart(Date date, int enddayAdd) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Subtracting the hour, minute and second fields reaches midnight, but the millisecond
        // field is not subtracted, so the result keeps the input's milliseconds.
        int t = (c.get(Calendar.HOUR_OF_DAY) * 60 * 60 + c.get(Calendar.MINUTE) * 60 + c
                .get(Calendar.SECOND)) * 1000;
        c.setTimeInMillis(c.getTimeInMillis() - t);
        // enddayAdd 0 returns the start of day, 1 moves to 23:59:59 of that day, and any other
        // value also returns the start.
        if (enddayAdd == 0) {
            return c.getTime();
        }
        if (enddayAdd == 1) {
            c.setTimeInMillis(c.getTimeInMillis() + 23 * 60 * 60 * 1000 + 59 * 60 * 1000 + 59 * 1000);
        }
        return c.getTime();
    }

    public static long getDayTimestamp(int count) {
        long dayTime = 0L;
        try {
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
            // Formatting and reparsing with a date-only pattern truncates to today's local
            // midnight.
            dayTime = sdf1.parse(sdf1.format(System.currentTimeMillis())).getTime();
            if (count > 0) {
                while (count != 0) {
                    // Each step jumps 30 hours forward, always past the next midnight, then
                    // truncates back to it, so count steps move exactly count days; stepping back
                    // 10 hours from midnight lands in the previous day. Any exception falls back
                    // to the current time, not to a midnight.
                    dayTime = sdf1.parse(sdf1.format(dayTime + 1000 * 60 * 60 * 1 * 30)).getTime();
                    count--;
                }
            } else if (count < 0) {
                while (count != 0) {
                    dayTime = sdf1.parse(sdf1.format(dayTime - 1000 * 60 * 60 * 1 * 10)).getTime();
                    count++;
                }
            }
        } catch (Exception e) {
            dayTime = System.currentTimeMillis();
        }
        return dayTime;
    }

    public static long getMonthTimestamp(int count) {
        long monthTime = 0L;
        try {
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM");
            monthTime = sdf1.parse(sdf1.format(System.currentTimeMillis())).getTime();
            if (count > 0) {
                while (count != 0) {
                    // From the first of a month, 40 days forward always lands in the next month
                    // and 10 days back in the previous one, and the "yyyy-MM" round trip snaps to
                    // that month's first day at midnight.
                    monthTime = sdf1.parse(
                            sdf1.format(monthTime + 1000L * 60 * 60 * 24 * 40)).getTime();
                    count--;
                }
            } else if (count < 0) {
                while (count != 0) {
                    monthTime = sdf1.parse(
                            sdf1.format(monthTime - 1000L * 60 * 60 * 24 * 10)).getTime();
                    count++;
                }
            }
        } catch (Exception e) {
            monthTime = System.currentTimeMillis();
        }
        return monthTime;
    }

    public static boolean isSameDay(long timeBegin, long timeEnd) {
        SimpleDateFormat sdfs = new SimpleDateFormat("yyyy-MM-dd");
        String currentDate = sdfs.format(timeBegin);
        String replayDate = sdfs.format(timeEnd);
        // Compares calendar dates in the default time zone, so two instants a minute apart across
        // midnight count as different days.
        return currentDate.equals(replayDate);
    }

    public static String getMonthName(int monthCount) {
        String[] months = { "January", "February", "March", "April", "May", "June", "July",
                "August", "September", "October", "November", "December" };
        // monthCount is zero-based, with 0 for January; values outside 0 to 11 throw
        // ArrayIndexOutOfBoundsException, and the names are always English.
        return months[monthCount];
    }

    /**
     * 获取当天起始时间
     */
    public static long getTodayStart() {
        // Gives local midnight in the default time zone; unlike getDayStart it also clears the
        // milliseconds.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
