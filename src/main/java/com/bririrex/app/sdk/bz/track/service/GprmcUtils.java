/*
 * Fits a time-ordered list of GPS RMC points to a time window and compares times at whole-second
 * resolution by truncating milliseconds. resampleGps takes the window from a VideoFile.
 * resampleGpsByInterval builds at most rate slots per second: it puts empty points in front when
 * data starts late, copies source points, fills gaps with copies of the prior point whose speed is
 * interpolated, and repeats the last entry to fill the tail. filterGpsByTime keeps the points
 * inside an inclusive window.
 */
package com.bririrex.app.sdk.bz.track.service;

import android.util.Log;

import com.bririrex.app.sdk.bz.cache.model.VideoFile;
import com.bririrex.app.sdk.bz.gps.model.GpsGgaInfo;
import com.bririrex.app.sdk.bz.gps.model.GpsRmcInfo;
import com.bririrex.app.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class GprmcUtils {
    /** 保证gps和video记录的一致性 */
    public static List<GpsRmcInfo> resampleGps(List<GpsRmcInfo> src, VideoFile video, int rate) {
        // The video's createTime is the window start and its duration, in milliseconds, the window
        // length.
        return resampleGpsByInterval(src, video.createTime, video.duration, rate);
    }

    /**
     * 按开始时间和时长对gps数据重新采样，缺少的点按相邻点插值补齐。
     * @param src gps数据集列表
     * @param startTime 开始时间（毫秒）
     * @param duration 持续时长（毫秒）
     * @param rate 每秒采样次数，为0时按1处理
     * @return 采样后的gps数据列表，最多rate * duration秒个点
     */
    public static List<GpsRmcInfo> resampleGpsByInterval(List<GpsRmcInfo> src, long startTime, long duration, int rate) {
        final String tag = "GprmcUtils";
        boolean padFront = false;
        int startIndex = 0;
        List<GpsRmcInfo> dst = new ArrayList<>();
        // Null or empty input yields an empty list.
        if(src==null||src.isEmpty()) return dst;

        // The last element is taken as the latest point; if it precedes the start, no point can
        // fall in the window.
        GpsRmcInfo lastDataGps = src.get(src.size() - 1);
        // 如果最后一个gps点比文件创建时间早,说明没有需要写入的数据
        if (lastDataGps.timeMillis < startTime) {
            Logger.verbose(tag, "lastDataGps.time  < createTime");
            return dst;
        }

        // Duration becomes whole seconds, e.g. 59999 ms becomes 59, giving rate * 59 slots.
        rate = rate == 0 ? 1 : rate;
        duration /= 1000;
        GpsRmcInfo fistHasDataGps = src.get(0);
        Logger.verbose(tag,"fistHasDataGps:"+fistHasDataGps+" "+startTime+" "+duration+" "+rate);
        // padFront is true when the first timestamp is zero or its second is after the start
        // second. E.g. start 10:00:05.300 and first point 10:00:07.100 give 7 > 5, so padFront is
        // true.
        if (fistHasDataGps.timeMillis == 0
                || fistHasDataGps.timeMillis / 1000 * 1000 != startTime / 1000 * 1000) {
            // 第一个点时间戳为0或早于开始时间以外的情况，需要在前面补无数据点
            padFront = !(fistHasDataGps.timeMillis != 0
                    && startTime / 1000 * 1000 >= fistHasDataGps.timeMillis / 1000 * 1000);
            // Moves startIndex to the first point whose second is at or after the start second.
            for (int i = 0; i < src.size(); i++) {  // 找到startTime后第一个点
                if (src.get(i).timeMillis / 1000 * 1000 >= startTime / 1000 * 1000) {
                    startIndex = i;
                    fistHasDataGps = src.get(i);
                    break;
                }
            }
        }
        // 如果第一个有数据的GPS时间比创建时间还早,说明没有需要写入的数据
        if (fistHasDataGps.timeMillis / 1000 * 1000 < startTime / 1000 * 1000) {
            Log.v(tag, "fistHasDataGps.time  != createTime");
            return dst;
        }

        if (padFront) {
            /* 开始时间到第一Gps时间之间有个差值，差值是秒，每差一秒就少了rate个采样位置 */
            long size = Math.abs(
                    startTime / 1000 - fistHasDataGps.timeMillis / 1000)
                    * rate;
            long l = rate * duration;
            // 如果大于rate * duration就要去掉
            if (size > l)
                size = rate * duration;
            // 新增无数据点
            for (int i = 0; i < size; i++) {
                dst.add(new GpsRmcInfo());
            }
        }
        // Each outer pass adds src[i], then the inner loop takes the following points until a gap,
        // and gap filling follows.
        if (dst.size() < rate * duration) {
            int prev = startIndex; // 最近一个已加入的原始点
            int next;
            for (int i = prev; i < src.size() && dst.size() < rate * duration; i = next) {
                dst.add(src.get(i));
                prev = i;
                next = i + 1;
                // reference is the whole-second gap from the last added point to the next one;
                // repeat counts the points taken in the current second.
                long reference = 1;
                int repeat = 1;
                while (true) {
                    // At the end of the source, next points back at i, so the fill step
                    // interpolates between the same point and adds zero speed change.
                    if (next >= src.size()) {
                        next = i;
                        break;
                    }
                    // At rates above 1, points sharing i's second are taken together; the first
                    // point in a new second ends the run and records the gap.
                    if(rate>1)//同一秒内可能有多个点
                    {
                        if(src.get(next).timeMillis / 1000 * 1000!=src.get(i).timeMillis / 1000 * 1000)
                        {
                            reference = src.get(next).timeMillis / 1000 - src.get(prev).timeMillis / 1000;
                            break;
                        }
                        if (dst.size() >= rate * duration) {
                            next = i;
                            break;
                        }
                        repeat++;
                        dst.add(src.get(next));
                        prev = next;
                        i = next;
                    }else
                    {
                        // At rate 1, points keep being taken while consecutive seconds differ by
                        // at most 1.
                        reference = src.get(next).timeMillis / 1000 - src.get(prev).timeMillis / 1000;
                        if (reference > 1) { // 相差超过1s，开始补数据点
                            break;
                        }
                        if (dst.size() >= rate * duration) {
                            next = i;
                            break;
                        }
                        dst.add(src.get(next));
                        prev = next;
                        i = next;
                    }
                    next++;
                }
                if (reference > 1 || repeat < rate) { // 开始补数据，速度按相邻点插值
                    // Fill count covers the rest of the current second plus rate slots per missing
                    // second. E.g. rate 2, repeat 1 and a 3 s gap give 2-1+2*2 = 5. Speeds 10 and
                    // 16 then give a step of 1 and fillers 11 to 15.
                    int insertCnt = rate - repeat + (int) (reference - 1) * rate;
                    float speedGap = (src.get(next).speed - src.get(prev).speed) / (insertCnt + 1);
                    for (int j = 0; j < insertCnt && dst.size() < rate * duration; j++) {
                        // A filler copies prev's RMC sentence, its GGA data if present, and its
                        // extraInfo; only speed changes.
                        GpsRmcInfo item = new GpsRmcInfo(src.get(prev).getGpsrmc());
                        item.speed += (j + 1) * speedGap;
                        if (src.get(prev).getGpgga() != null)
                            item.applyGga(GpsGgaInfo.parse(src.get(prev).getGpgga()));
                        item.extraInfo = src.get(prev).extraInfo;
                        dst.add(item);
                    }
                    prev = next;
                }
                // Once the final source point is in, the tail is padded to rate * duration by
                // adding the same last entry object again, and the loop ends.
                if (src.get(src.size() - 1).timeMillis == dst.get(dst.size() - 1).timeMillis) {
                    if (dst.size() < rate * duration) { // 补点
                        int last = (int) duration * rate - dst.size();
                        for (int j = 0; j < last; j++) {
                            dst.add(dst.get(dst.size() - 1));
                        }
                    }
                    break;
                }
            }
        }
        return dst;
    }

    /**
     * 根据时间段筛选gps数据.
     * @param startTime 筛选数据的开始时间
     * @param durationTime 筛选数据的时间长度
     */
    public static  List<GpsRmcInfo> filterGpsByTime(List<GpsRmcInfo> src, long startTime, long durationTime){
        List<GpsRmcInfo> dst = new ArrayList<>();
        final String tag = "GprmcUtils";
        Log.i(tag,"checkoutGpsInfoByTime:"+startTime+" "+durationTime+" "+src);
        // A start of zero or less, or null or empty input, yields an empty list.
        if(startTime>0&&src!=null&&!src.isEmpty())
        {
            long endTime=startTime+durationTime;
            for (int i = 0; i < src.size(); i++) {
                GpsRmcInfo item=src.get(i);
                // Both ends are inclusive by second. E.g. start 10:00:05.800 with duration 2000
                // keeps seconds 5 through 7.
                if( item.timeMillis / 1000 * 1000 >= startTime / 1000 * 1000
                        &&item.timeMillis / 1000 * 1000 <= endTime / 1000 * 1000)
                {
                    dst.add(item);
                }
            }
        }
        return dst;
    }
}
