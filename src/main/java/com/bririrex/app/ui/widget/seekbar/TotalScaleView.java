/*
 * Draws a day-by-day time scale under a draggable thumb and converts between thumb pixel positions
 * and playback times for a list of recorded segments. setDataSource copies the segments and totals
 * their seconds per day, keyed by GMT+0 date strings. onDraw derives milliseconds per pixel from
 * that total and the thumb's travel, gives each segment a pixel range, then draws day lines,
 * labels and ten-minute ticks. positionToTime, timeToPosition and shiftTime read those pixel
 * ranges, so they only reflect new data after a draw has run. getProgress and setProgress read and
 * move the thumb, whose left margin is its position.
 */
package com.bririrex.app.ui.widget.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.live.msg.file.PlaybackFileInfo;
import com.bririrex.app.sdk.config.DateFormats;
import com.bririrex.app.sdk.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class TotalScaleView extends View {
    private static String TAG = "TotalScaleView";
    private List<PlaybackFileInfo> segments = new ArrayList<PlaybackFileInfo>();
    /**
     * Milliseconds of recording per pixel, recomputed in every onDraw; assignSegmentOffsets
     * divides by it.
     */
    private int scaleTime;// 时间缩放比例
    /**
     * Seconds of recording per day, keyed by the formatted GMT+0 date; onDraw sums them to scale
     * the whole view.
     */
    private HashMap<String, Long> durations = new HashMap<>();
    /**
     * Per day, the formatted start time drawn under the day line when labels are not placed on
     * top.
     */
    private HashMap<String, String> labels = new HashMap<>();
    private View thumbView;//滑块
    private int thumbWidth;//滑块长度
    /**
     * This view's window position, cached in onLayout and subtracted in getProgress.
     */
    private int[] windowLocation = new int[2];
    private Paint linePaint = new Paint();
    private Paint textPaint = new Paint();
    private int viewWidth;//控件总长度
    private int viewHeight;
    /**
     * A quarter of the height; tick lines start and end at multiples of it.
     */
    private int quarterHeight;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    /**
     * Day keys reused across draws; they are sorted as strings, so left-to-right order follows the
     * string order the date pattern produces.
     */
    ArrayList<String> sortedKeys = new ArrayList<String>();

    public TotalScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        int linecolor = getResources().getColor(R.color.widget_seekbar_dial);
        int textcolor = getResources().getColor(R.color.widget_seekbar_text);
        linePaint.setColor(linecolor);
        linePaint.setStrokeWidth(2);
        textPaint.setColor(textcolor);
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_size_8));
    }

    void setThumbView(View view) {
        this.thumbView = view;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Size-dependent values are cached only when the size changes; getMax and the tick
        // geometry depend on viewWidth and viewHeight.
        if (viewWidth != getWidth() || viewHeight != getHeight()) {
            viewWidth = getWidth();
            viewHeight = getHeight();
            quarterHeight = viewHeight / 4;
            getLocationInWindow(windowLocation);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // thumbWidth is only set here, so getMax reflects the thumb only after a draw has run.
        if (thumbView != null)
            thumbWidth = thumbView.getWidth();
        long totalDuration = 0;
        for (Long duration : durations.values()) {
            totalDuration += duration;
        }
        // With no recorded time or no travel room there is nothing to scale, and the division
        // below would divide by zero.
        if (totalDuration == 0 || getMax() == 0) {
            super.onDraw(canvas);
            return;
        }
        // Example: 7200 s over 720 px of travel gives 10000 ms per pixel, so ten-minute ticks land
        // 60 px apart. The int cast truncates a scale below 1 ms to 0, which the next check
        // catches.
        scaleTime = (int) (totalDuration * 1000 / getMax());// 每像素对应的时间长度(毫秒)
        if (scaleTime <= 0) {
            Logger.d(TAG, "scaleTime <= 0");
            return;
        }
        // Segment pixel ranges are laid out with this draw's scale before anything reads them.
        assignSegmentOffsets();
        sortedKeys.clear();
        sortedKeys.addAll(durations.keySet());
        Collections.sort(sortedKeys);
        // Running start of the current day, in milliseconds from the left edge.
        long offset = 0;
        for (String key : sortedKeys) {
            // Shifted by half the thumb so the line sits under the thumb's center, which is what
            // getProgress reports.
            int left = (int) (offset / scaleTime) + thumbWidth / 2;
            canvas.drawLine(left, 0, left, viewHeight, linePaint);
            long duration = durations.get(key) * 1000;
            offset += duration;
            boolean drawText = false;
            // A day's label is drawn only when the day spans more than 20 minutes (1200000 ms), or
            // when it is the only day, so short days don't crowd the text.
            if (duration > 3600000 / 3) {
                drawText = true;
            } else if (durations.size() == 1) {
                drawText = true;
            }
            if (drawText) {
                if (GlobalConfig.isTopLabelStyle()) {
                    canvas.drawText(key, left + 2, quarterHeight, textPaint);
                } else {
                    String label = labels.get(key);
                    if (label != null) {
                        canvas.drawText(label, left + 2, viewHeight - 2, textPaint);
                    } else {
                        canvas.drawText(key, left + 2, viewHeight - 2, textPaint);
                    }
                }
            }
            // Each pass draws up to one hour of ticks, one every ten minutes, continuing from
            // where the previous hour stopped; the sixth tick, on the hour, is drawn longer. A
            // partial hour gets floor(6 * ms / 3600000) ticks, so 25 minutes gives 2.
            while (true) {
                int scaleCount;
                if (duration >= 3600000) {
                    scaleCount = 6;
                } else {
                    scaleCount = (int) (6 * duration / 3600000);
                }
                for (int i = 0; i < scaleCount; i++) {
                    left = left + (3600000 / 6) / scaleTime;
                    if (i < 5)
                        canvas.drawLine(left, quarterHeight * 2, left, viewHeight
                                - quarterHeight, linePaint);
                    else
                        canvas.drawLine(left, quarterHeight, left, viewHeight - quarterHeight,
                                linePaint);
                }

                // A remainder of exactly zero still runs one more pass, which draws nothing since
                // scaleCount is 0, before the loop ends.
                duration -= (3600000);
                if (duration < 0) {
                    break;
                }
            }
        }
        super.onDraw(canvas);
    }

    /**
     * get time at the center position of thumb view
     */
    long getCurrentTime() {
        int pos = getProgress();
        return positionToTime(pos);
    }

    long positionToTime(int sourcePos) {
        // With no data, returns the current time in seconds shifted by the default zone's raw
        // offset, which leaves out daylight saving.
        if (segments == null || segments.isEmpty()) {
            //没有数据
            long currentTime = System.currentTimeMillis();
            int zoneOffset = TimeZone.getDefault().getRawOffset();
            currentTime /= 1000;
            currentTime += zoneOffset / 1000;
            return currentTime;
        }
        PlaybackFileInfo fnf = null;
        // First segment whose pixel range, as set by assignSegmentOffsets, contains the position.
        for (PlaybackFileInfo info : segments) {
            if (info.rangeStart <= sourcePos && sourcePos <= info.rangeEnd) {
                fnf = info;
                break;
            }
        }
        if (fnf != null) {
            int startPos = fnf.rangeStart;
            int endPos = fnf.rangeEnd;
            if (endPos == startPos)
                return fnf.startTime;
            if (sourcePos == startPos)
                return fnf.startTime;
            if (sourcePos == endPos)
                return fnf.startTime + fnf.duration;

            // Linear interpolation in thousandths: range 0..100, position 25 and duration 600 give
            // dp 250 and startTime + 150.
            int dp = (sourcePos - startPos) * 1000 / (endPos - startPos);
            return fnf.startTime + dp * fnf.duration / 1000;
        } else {
            fnf = segments.get(segments.size() - 1);
            // A position past the last segment snaps to its end. A position in the 1 px gap
            // between segments snaps to the preceding segment's end, or to the first segment's
            // start if none precedes it.
            if (sourcePos > fnf.rangeEnd)
                return fnf.endTime;
            PlaybackFileInfo prev = null;
            for (PlaybackFileInfo info : segments) {
                if (info.rangeStart > sourcePos)
                    return (prev == null) ? info.startTime : prev.endTime;
                prev = info;
            }
            return segments.get(0).startTime;
        }
    }

    int timeToPosition(long millis) {
        if (segments == null || segments.size() <= 0)
            return getMax();
        PlaybackFileInfo target = null;
        for (PlaybackFileInfo info : segments) {
            // A time within 10 units of either end of a segment matches it; the first match wins.
            if (info.startTime - 10 <= millis && info.endTime + 10 >= millis) {
                target = info;
                break;
            }
        }
        if (target != null) {
            // When millis is up to 10 units outside the segment, this fraction can fall slightly
            // below 0 or above 1000. A segment with duration 0 maps to its rangeStart.
            int pos = target.duration == 0 ? 0 : (int) ((millis - target.startTime) * 1000 / target.duration);
            return target.rangeStart + pos * (target.rangeEnd - target.rangeStart)
                    / 1000;
        } else {
            // Times before the first segment map to its start pixel, times in a gap to the
            // previous segment's end pixel, and times after all segments to getMax.
            PlaybackFileInfo prev = null;
            for (PlaybackFileInfo info : segments) {
                if (info.startTime > millis) {
                    if (prev == null) {
                        return info.rangeStart;
                    } else {
                        return prev.rangeEnd;
                    }
                }
                prev = info;
            }
            return getMax();
        }
    }

    /**
     * Shifts a millisecond time by shiftMilli of playback while skipping the gaps between
     * segments: both values are rounded to whole seconds, and each segment's scale converts shift
     * seconds into recorded seconds. Example with scale 1: at 90 s in a segment ending at 100 s,
     * with the next starting at 200 s, a +15 s shift uses 10 s in the first and returns 205000.
     * With no shift or no segments it is plain millisecond addition.
     */
    public long shiftTime(long millis, long shiftMilli) {
        if (shiftMilli == 0 || segments == null || segments.isEmpty())
            return millis + shiftMilli;
        millis = millis / 1000;
        shiftMilli = Math.round((float) shiftMilli / 1000);
        PlaybackFileInfo target = null;
        for (PlaybackFileInfo info : segments) {
            if (info.startTime <= millis && millis <= info.endTime) {
                target = info;
                break;
            }
        }
        if (target != null) {
            // Remaining shift in seconds, kept positive; the sign of shiftMilli picks the
            // direction.
            long left = Math.abs(shiftMilli);
            int index = segments.indexOf(target);
            while (true) {
                float scale = target.scale;
                if (shiftMilli > 0) {
                    // Shift seconds that bring the time exactly to this segment's end at its
                    // scale.
                    long canshift = Math.round((target.endTime - millis) / scale);
                    if (left == canshift) {
                        return target.endTime * 1000;
                    } else if (left > canshift) {
                        index++;
                        // Beyond the last segment, the rest of the shift runs on past its end at
                        // that segment's scale.
                        if (index >= segments.size())
                            return millis * 1000 + (long) (left * scale * 1000);
                        target = segments.get(index);
                        millis = target.startTime;
                        left -= canshift;
                    } else {
                        return millis * 1000 + (long) (left * scale * 1000);
                    }
                } else {
                    // Mirror of the forward case: shift seconds back to this segment's start, then
                    // continuing from the previous segment's end.
                    long canshift = Math.round((millis - target.startTime) / scale);
                    if (left == canshift) {
                        return target.startTime * 1000;
                    } else if (left > canshift) {
                        index--;
                        if (index < 0)
                            return millis * 1000 - (long) (left * scale * 1000);
                        target = segments.get(index);
                        millis = target.endTime;
                        left -= canshift;
                    } else {
                        return millis * 1000 - (long) (left * scale * 1000);
                    }
                }
            }
        } else {
            // A time outside every segment is moved by the rounded seconds with no gap skipping.
            return (millis + shiftMilli) * 1000;
        }
    }

    /**
     * 获取最大值，也就是滑动距离
     */
    public int getMax() {
        // Thumb travel in pixels: view width less thumb width.
        return viewWidth - thumbWidth;
    }

    /**
     * 获取当前进度值
     */
    public int getProgress() {
        int tmp[] = new int[2];
        thumbView.getLocationInWindow(tmp);
        // Thumb center measured from this view's left edge, both taken in window coordinates.
        return tmp[0] + thumbWidth / 2 - windowLocation[0];
    }

    public void setProgress(int progress) {
        // The thumb must sit in a RelativeLayout; its left margin is the position, clamped to
        // 0..getMax().
        RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) thumbView.getLayoutParams();
        l.leftMargin = progress;
        if (progress <= 0) {
            l.leftMargin = 0;
        } else if (progress >= getMax()) {
            l.leftMargin = getMax();
        }
        thumbView.setLayoutParams(l);
    }

    public void setProgressByTime(int progress) {
        // The argument is treated as a time and mapped through timeToPosition before the thumb
        // moves.
        int position = timeToPosition(progress);
        setProgress(position);
    }

    /**
     * The list is copied (its elements are shared); pixel ranges are reassigned by the draw that
     * invalidate schedules.
     */
    synchronized void setDataSource(List<PlaybackFileInfo> fileinfos) {
        segments.clear();
        segments.addAll(fileinfos);
        buildDurations();
        invalidate();
    }

    private void buildDurations() {
        // Rebuilt from scratch on each call so successive data sources don't add up.
        durations.clear();
        labels.clear();
        for (PlaybackFileInfo finfo : segments) {
            String date = formatDate(finfo.startTime);
            if (finfo.splitTimeList != null && !finfo.splitTimeList.isEmpty()) {
                long temp = finfo.startTime;
                // A segment cut by split times is divided among days: each piece goes to the day
                // where it starts, and the tail goes to the day of the last split.
                for (long time : finfo.splitTimeList) {
                    date = formatDate(temp);
                    if (durations.containsKey(date))
                        durations.put(date, durations.get(date) + time - temp);
                    else
                        durations.put(date, time - temp);
                    labels.put(date, formatTime(temp));
                    temp = time;
                }
                date = formatDate(temp);
                durations.put(date, (durations.containsKey(date) ? durations.get(date) : 0) + finfo.endTime - temp);
                // This overwrites the last day's label with the segment start when that day is the
                // segment's first, else with the last split, where that day's piece starts.
                labels.put(date, formatTime(date.equals(formatDate(finfo.startTime)) ? finfo.startTime : temp));
            } else {
                if (durations.containsKey(date))
                    durations.put(date, durations.get(date) + finfo.endTime - finfo.startTime);
                else
                    durations.put(date, finfo.endTime - finfo.startTime);
                labels.put(date, formatTime(finfo.startTime));
            }
        }
    }

    private void assignSegmentOffsets() {
        // Lays segments left to right: each spans duration * 1000 / scaleTime pixels, with one
        // pixel between ranges. At 10000 ms per pixel, 600 s and 300 s segments get 0..60 and
        // 61..91.
        int offset = 0;
        for (PlaybackFileInfo info : segments) {
            info.rangeStart = offset;
            offset += info.duration * 1000 / scaleTime;
            info.rangeEnd = offset;
            offset++;
        }
    }

    private String formatDate(long millis) {
        // Created on first use with the configured locale and GMT+0, so day keys don't move with
        // the device zone; the argument is in seconds.
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat(DateFormats.getDatePattern(), GlobalConfig.locale);
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        }
        return dateFormat.format(millis * 1000);
    }

    public String formatTime(long millis) {
        // Same first-use setup as formatDate, for the time-of-day labels.
        if (timeFormat == null) {
            timeFormat = new SimpleDateFormat(DateFormats.getTimePattern(), GlobalConfig.locale);
            timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        }
        return timeFormat.format(millis * 1000);
    }
}
