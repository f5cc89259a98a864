/*
 * Maps a list of playback files onto one SeekBar scale and draws a day-and-hour tick dial with the
 * thumb on top. setDataSource copies the files in and calls assignPositions, which gives each file
 * a contiguous range of progress units sized by precision, and accumulateDurations, which sums
 * seconds per date key for drawing. progressToDate and dateToProgress convert between progress and
 * file time in seconds through those ranges, so they give real results only after setDataSource.
 * Touch handling passes thumb drags to SeekBar and turns two-finger pinches into layout width
 * changes through updateScale and applyZoom.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.live.msg.file.PlaybackFileInfo;
import com.bririrex.app.sdk.config.FormatConfig;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.ui.helper.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 自定义seekbar
 */
public class TimeSeekbar extends SeekBar{
    /**
     * Upper bound for the pinch scale; it stays 3 until the first applyZoom call recomputes it
     * from the data and width at that moment.
     */
    private float              maxScale           = 3;
    private Drawable           thumb;
    public TouchAllowListener  touchListener;
    private int                labelY;
    private SimpleDateFormat dateFormat;
    /**
     * Seconds per progress unit follow from this: 1 is a day, 2 an hour, 3 a minute, 4 ten seconds
     * and 5 one second (see toUnits and getDatePrec). It is read when setDataSource assigns
     * ranges, so a change takes effect only on the next setDataSource.
     */
    public int precision = 5;//精度，1表示按天分隔，2按小时分隔，3表示按分分隔
    /**
     * Width before any zoom, captured on the first applyZoom; 0 means not captured yet.
     */
    private int mOrginalWidth = 0;//原始的宽度
    private int pointerState = -1; // -1:无 1:双指缩放
    private boolean multiTouch = false;
    public boolean dragging = false;
    private float lastDistance = 0;
    /**
     * Copy-on-write, so loops in the unsynchronized conversion methods run over a snapshot while
     * setDataSource replaces the contents.
     */
    private List<PlaybackFileInfo> dataList = new CopyOnWriteArrayList<PlaybackFileInfo>();
    private float              msPerPixel         = 0;                        // 1像素对应的时间，单位毫秒
    /**
     * Seconds of playback per date key, filled by accumulateDurations and summed in drawTicks to
     * scale the dial.
     */
    private HashMap<String, Long> durationMap  = new HashMap<String, Long>();
    /**
     * Label text per date key: the formatted start of the stretch last booked under that key.
     */
    private HashMap<String, String> labelMap = new HashMap<String, String>();
    private Paint              linePaint          = new Paint();
    private Paint              textPaint          = new Paint();
    /**
     * Running pinch scale relative to mOrginalWidth, multiplied by each finger-distance ratio in
     * updateScale.
     */
    private float              scale              = 1f;
    public boolean touching=false;

    public TimeSeekbar(Context context) {
        super(context);
        initPaint();
    }

    public TimeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public TimeSeekbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }
    
    private void initPaint() {
        int color = getResources().getColor(R.color.widget_seekbar_dial);
        int textColor = getResources().getColor(R.color.widget_seekbar_text);
        linePaint.setColor(color);
        linePaint.setStrokeWidth(2);
        textPaint.setColor(textColor);
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_size_8));
    }
    
    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        this.thumb = thumb;
    }
    
    @Override
    protected synchronized void onDraw(Canvas c) {
        // SeekBar paints first, then the ticks go over it and the thumb is drawn again, shifted by
        // the left padding minus the thumb offset and by the top padding, so it stays above the
        // tick lines.
        super.onDraw(c);
        c.save();
        drawTicks(c);
        // Restoring undoes the padding translate in drawTicks, also when it returns early with no
        // data.
        c.restore();
        if (thumb != null) {
            c.save();
            c.translate(getPaddingLeft() - getThumbOffset(), getPaddingTop());
            thumb.draw(c);
            c.restore();
        }
    }
    
    /**
     * Seconds covered by one progress unit at the current precision, matching the divisors in
     * toUnits; precision 5 or any unknown value gives 1.
     */
    public long getDatePrec() {
        long prec=1;
        switch(precision) {
        case 1:
            prec=86400;
            break;
        case 2:
            prec=3600;
            break;
        case 3:
            prec=60;
            break;
        case 4:
            prec=10;
            break;
            default:
        }
        return prec;
    }
    
    private void drawTicks(Canvas c) {
        int width = 0;
        int height = 0;

        c.translate(getPaddingLeft(), 0);

        long sumDuration = 0;
        for (long duration : durationMap.values()) {
            sumDuration += duration;
        }
        
        if (sumDuration == 0) {
            return;
        }

        width = getWidth() - getPaddingLeft() - getPaddingRight();
        height = getHeight();
        // Long ticks start a quarter of the height down and short ones at half height; both end a
        // quarter above the bottom.
        labelY = height / 4;

        // Pixels here are the content width: for example, 7200 s of data over 720 px gives 10000
        // ms per pixel, so an hour spans 360 px and each 10-minute tick 60 px.
        msPerPixel = (sumDuration*1000f) / width;

        // 已画过的总时长，单位毫秒
        long duration = 0;
        
        int long_tick_num = 6;// 每小时的刻度数

        List<String> dates = new ArrayList<String>();
        dates.addAll(durationMap.keySet());
        // Keys are sorted as strings, so days are laid out left to right in the text order of the
        // formatDateKey output.
        Collections.sort(dates);

        float xPosition = 0f;
        for (String date : dates) {
            // Each day starts where the durations of the earlier days end, not at its clock
            // position, so time between recordings takes no space.
            float startX = duration / msPerPixel;
            xPosition = startX;
            c.drawLine(startX, 0, startX, height, linePaint);// 每天画条竖线
            
            long dayDuration = durationMap.get(date)*1000;
            duration += dayDuration;

            // 时间长的日期显示
            boolean drawDate = false;
            // A day gets a label only if it holds more than 20 minutes (1,200,000 ms) or is the
            // only date.
            if (dayDuration > 3600000L / 3) {
                drawDate = true;
            } else if (durationMap.size() == 1){ 
                // 当只有一个日期的时候，直接画上去
                drawDate = true;
            }
            if (drawDate){
                // Custom devices show the raw date key near the top; others show the labelMap time
                // near the bottom, falling back to the key.
                if (GlobalConfig.isCustomDevice()) {
                    c.drawText(date, xPosition + 2, labelY, textPaint);
                } else {
                    int lableNameY = height - 2;
                    String dstStr = labelMap.get(date);
                    if(dstStr!= null) {
                        c.drawText(dstStr, xPosition + 2, lableNameY, textPaint);  
                    } else {
                        c.drawText(date, xPosition + 2, lableNameY, textPaint);
                    }
                }
            }
            
            // Walks the day one hour at a time: a full hour draws 6 ticks, the last of them the
            // long hour tick, and a partial hour draws only whole 10-minute ticks, e.g. 25 min
            // left gives 1500000*6/3600000 = 2 short ticks. A remainder of exactly 0 makes one
            // more pass that draws nothing.
            while (dayDuration >= 0) {
                int tickNum = long_tick_num;
                if (dayDuration < 3600000L) {
                    tickNum = (int) (dayDuration * long_tick_num / 3600000L);
                }
                for (int i = 0; i < tickNum; i++) {
                    // Moves on by 10 minutes of dial, converted to pixels through msPerPixel.
                    xPosition += 3600000L / (float) long_tick_num / msPerPixel;
                    if (i < long_tick_num - 1){
                        // 小时内的刻度画短线
                        c.drawLine(xPosition, labelY*2, xPosition, height-labelY, linePaint);
                    } else {
                        // 整点画长线
                        c.drawLine(xPosition, labelY, xPosition, height-labelY, linePaint);
                    }
                }
                dayDuration -= 3600000L;
            }
        }
    }
    
    /**
     * Finds the file whose range holds the progress and interpolates inside it: with scaleStart
     * 30, scaleEnd 74, duration 45 and startTime 1000, progress 40 gives 10*45/45 + 1000 = 1010.
     * Progress past the last range gives the last endTime, any other miss gives the first
     * startTime, and an empty list gives 0.
     */
    public long progressToDate(int seekBarProgress) {
        long progressDate = 0;
        if (dataList != null && dataList.size() > 0) {
            PlaybackFileInfo relInfo = null;
            for (PlaybackFileInfo info : dataList) {
                if (info.scaleStart <= seekBarProgress && seekBarProgress <= info.scaleEnd) {
                    relInfo = info;
                    break;
                }
            }
            if (relInfo != null) {
                int sp = seekBarProgress - relInfo.scaleStart;
                int seekBarTotal = relInfo.scaleEnd - relInfo.scaleStart + 1;

                progressDate = (sp * (relInfo.duration) / seekBarTotal) + (relInfo.startTime);
            } else {
                PlaybackFileInfo lastPlayInfo = dataList.get(dataList.size()-1);
                if (seekBarProgress > lastPlayInfo.scaleEnd) {
                    progressDate = lastPlayInfo.endTime;
                } else {
                    progressDate = dataList.get(0).startTime;
                }
            }
        }
        return progressDate;

    }

    /**
     * Time in seconds at the current progress.
     */
    public long getCurDate() {
        return progressToDate(getProgress());
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
    }

    /**
     * A date outside every file yields -1, which goes to setProgress unchanged.
     */
    public synchronized void setProgressByDate(long date) {
        int progress = dateToProgress(date);
        setProgress(progress);
    }

    /**
     * Returns the progress for the first file within 10 s of the date whose result lies in
     * 0..getMax(), scaled by (scaleEnd - scaleStart)/duration: with scaleStart 30, scaleEnd 74,
     * duration 45 and startTime 1000, date 1010 gives 30 + 10*44/45 = 39. No such file gives -1,
     * and an empty list gives 0.
     */
    public int dateToProgress(long date) {
        int progress = 0;
        if (dataList != null && dataList.size() > 0) {
            PlaybackFileInfo relInfo = null;
            for (PlaybackFileInfo info : dataList) {
                if (info.startTime - 10 <= date && info.endTime + 10 >= date) {
                    relInfo = info;
                    // A segment with duration 0 that matches maps to its scaleStart.
                    int sp = relInfo.duration == 0 ? 0 : (int) ((date - relInfo.startTime) * (relInfo.scaleEnd - relInfo.scaleStart) / (relInfo.duration));
                    progress = relInfo.scaleStart + sp;
                    /* 进度不超过控件范围*/
                    if (progress >= 0 && progress <= getMax()) {
                        return progress;
                    }
                }
            }
            return -1;
        }
        return progress;
    }
    
    /**
     * Like dateToProgress but without the range check, and a date in no file snaps to a neighbour:
     * at or after the last end it goes to the last scaleEnd, at or before the first start to the
     * first scaleStart, and in a gap between files to the scaleStart of the first file starting at
     * or after the date.
     */
    public int dateToProgressStrict(long date) {
        int progress = 0;
        if (dataList != null && dataList.size() > 0) {
            PlaybackFileInfo relInfo = null;
            for (PlaybackFileInfo info : dataList) {
                if (info.startTime-10 <= date && info.endTime+10 >= date) {
                    relInfo = info;
                    int sp = (int) ((date - relInfo.startTime) * (relInfo.scaleEnd - relInfo.scaleStart) / (relInfo.duration));
                    progress = relInfo.scaleStart + sp;
                    return progress;
                }
            }
            //该段时间找不到时，则找播放列表中离目标时间相邻的
            PlaybackFileInfo lastPlayInfo = dataList.get(dataList.size()-1);
            PlaybackFileInfo firstPlayInfo = dataList.get(0);
            if (date>=lastPlayInfo.endTime) {
                progress = lastPlayInfo.scaleEnd;
            } else if (date<=firstPlayInfo.startTime) {
                progress = firstPlayInfo.scaleStart;
            } else {
                for (PlaybackFileInfo info : dataList) {
                    if (info.startTime>=date && info.endTime>=date) {
                        progress = info.scaleStart;
                        return progress;
                    }
                }
                //没有找到相邻的就返回最后的
                progress = lastPlayInfo.scaleEnd;
            }
        }
        return progress;
    }


    /**
     * Synchronized with onDraw, so a frame never sees half-rebuilt maps. The PlaybackFileInfo
     * objects are the caller's, so their scaleStart and scaleEnd are overwritten in place. With no
     * files the bar is disabled and the max keeps its old value.
     */
    public synchronized void setDataSource(List<PlaybackFileInfo> datas) {

        if (datas != null && datas.size() > 0) {
            setEnabled(true);
        } else {
            setEnabled(false);
        }

        dataList.clear();
        if (datas != null) {
            dataList.addAll(datas);
        }
        assignPositions(dataList,precision);
        if (!dataList.isEmpty()) {
            setMax(dataList.get(dataList.size()-1).scaleEnd);
        }
        invalidate();
    }

    /**
     * 设置每段的起始seekbar位置
     * 若已经调用设置过，将被刷新
     */
    private void assignPositions(List<PlaybackFileInfo> dataList,int precision) {
        // Ranges are contiguous and inclusive: at precision 5, files of 30 s and 45 s get 0..29
        // and 30..74, and setDataSource then sets max 74. A file of 0 units gets scaleEnd =
        // scaleStart - 1, an empty range that progressToDate never matches.
        int p = 0;
        for (PlaybackFileInfo info : dataList) {
            info.scaleStart = p;
            int duration = toUnits(info.duration, precision);
            p += duration;
            info.scaleEnd = p - 1;
            Logger.i("TimeSeekbar",info.scaleStart + "---" + info.scaleEnd + "\n");
        }
        accumulateDurations(dataList);
    }

    /**
     * 按天分后，对每次时间进行累加，统计每天的总时间
     */
    private void accumulateDurations(List<PlaybackFileInfo> dataList) {
        // Both maps are cleared first, so each call reflects only the current list; durations add
        // up across files that share a date key, while each label is overwritten by the last file
        // booked there.
        durationMap.clear();
        labelMap.clear();
        for (PlaybackFileInfo info : dataList) {
            String date = formatDateKey(info.startTime);
            long duration = 0;
            if (info.splitTimeList != null && !info.splitTimeList.isEmpty()) {
                long stMs = info.startTime;
                // Each split time closes a stretch from the previous split, and that stretch is
                // booked under the day where the stretch starts.
                for (long st : info.splitTimeList) {
                    date = formatDateKey(stMs);
                    if (durationMap.containsKey(date)) {
                        duration = durationMap.get(date);
                        duration += st - stMs;
                        durationMap.put(date, duration);
                    } else {
                        durationMap.put(date, st - stMs);
                    }
                    labelMap.put(date,formatTime(stMs));
                    stMs = st;
                }
                // The rest after the last split goes to the day of the last split. Its label is the
                // file start time on the file's first day, else the time of the last split.
                date = formatDateKey(stMs);
                duration = durationMap.containsKey(date) ? durationMap.get(date) : 0;
                durationMap.put(date, duration + info.endTime - stMs);
                labelMap.put(date,formatTime(date.equals(formatDateKey(info.startTime)) ? info.startTime : stMs));
            } else {
                if (durationMap.containsKey(date)) {
                    duration = durationMap.get(date);
                    duration += info.endTime - info.startTime;
                    durationMap.put(date, duration);
                } else {
                    durationMap.put(date, info.endTime - info.startTime);
                }
                labelMap.put(date,formatTime(info.startTime));
            }
        }
    }
    
    /**
     * Rounds the seconds up to whole units, so any remainder costs a full unit: 3601 s at
     * precision 2 gives 2. Precision 5 takes the seconds as they are; an unknown precision gives 0
     * units.
     */
    private int toUnits(long duration,int precision) {
        int count = 0;
        switch(precision) {
        case 1:
            count = (int) (duration / 86400);
            if (duration%86400 != 0) {
                count++;//有效数大于等于1时也以1算
            }
            break;
        case 2:
            count = (int) (duration / 3600);
            if (duration%3600 != 0) {
                count++;
            }
            break;
        case 3:
            count = (int) (duration / 60);
            if (duration%60 != 0) {
                count++;
            }
            break;
        case 4:
            count = (int) (duration / 10);
            if (duration%10 != 0) {
                count++;
            }
            break;
        case 5:
            count = (int) duration;
            break;
         default:
        }
        return count;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A refusing listener leaves the event unconsumed and unseen by SeekBar.
        if (null != touchListener) {
            if (!touchListener.allowTouch())
                return false;
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            touching=true;
            Logger.i("TimeSeekbar", "ACTION_DOWN");
            // The toast is shown, but handling of the press goes on.
            if(!isEnabled() || dataList.size() <=0) {
                //没数据
                ToastUtil.showLongRes(R.string.camera_no_playback_files_tip);
            }
            // Only a press near the thumb starts a drag, and the parent is told not to intercept,
            // so an enclosing scrolling view cannot take over the gesture.
            if (isThumbHit(event)) {
                dragging = true;
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            touching=true;
            Logger.i("TimeSeekbar", "ACTION_POINTER_DOWN");
            // A second finger sets the pinch baseline distance and cancels any thumb drag.
            lastDistance = spacing(event);
            pointerState = 1;
            multiTouch = true;
            dragging = false;
            break;
        case MotionEvent.ACTION_POINTER_UP:
            touching=false;
            Logger.i("TimeSeekbar", "ACTION_POINTER_UP");
            if (pointerState == 1) {
                float space = spacing(event);
                // Lifting a finger applies the last pinch step and leaves pinch mode.
                applyZoom(updateScale(lastDistance, space));
                pointerState = -1;
            }
            break;
        case MotionEvent.ACTION_UP:
            touching=false;
            break;
        case MotionEvent.ACTION_MOVE:
            if (pointerState == 1) {
                float space = spacing(event);
                applyZoom(updateScale(lastDistance, space));
            }
            break;
        }
        // Outside a thumb drag, the down event and all pinch events are consumed here without
        // reaching SeekBar; the up event clears the pinch state before it is passed on.
        if (multiTouch || !dragging) {
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                Logger.i("TimeSeekbar", "ACTION_UP");
                pointerState = -1;
                multiTouch = false;
            }
            if (multiTouch || (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)
                return true;
            return super.onTouchEvent(event);
        } else {
            // Ending a drag lets the parent intercept again.
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                dragging = false;
                getParent().requestDisallowInterceptTouchEvent(false);
            }
            return super.onTouchEvent(event);
        }
    }

    /**
     * Sets the layout width to mOrginalWidth times the scale, never below mOrginalWidth, and asks
     * for a new layout.
     */
    private void applyZoom(float newscale) {
        // 放大时，对应控件变宽
        ViewGroup.LayoutParams params = getLayoutParams();
        int LEFT = getLeft();
        int WIDTH = 0;
        if(mOrginalWidth == 0)
        {
            mOrginalWidth=getWidth();
            // Computed once and lets the zoom go until each progress unit gets about 10 px: last
            // scaleEnd 7199 over 720 px gives 99.99. The value is never less than 1.
            maxScale = dataList.size()>0?((float)dataList.get(dataList.size()-1).scaleEnd/(float)mOrginalWidth)*10:0;
            maxScale = maxScale <1 ? 1:maxScale;
        }
        WIDTH=(int)(mOrginalWidth*newscale);
        params.width = WIDTH > mOrginalWidth?WIDTH:mOrginalWidth;
        Logger.i("TimeSeekbar","mOrginalWidth:"+mOrginalWidth+",WIDTH:"+params.width+",HEIGHT:"+params.height);

        setLayoutParams(params);
        int LEFT_NEW = (int) (LEFT * newscale / scale);
        requestLayout();
    }

    /**
     * Multiplies the scale by the ratio of the new to the saved finger distance and stores the new
     * distance, so each call applies only the change since the last one. The first pinch step is
     * capped by the default maxScale of 3, because applyZoom computes the real cap after this
     * returns.
     */
    private float updateScale(float savedDist, float singleGraspDist) {
        scale = (singleGraspDist / savedDist) * scale;
        lastDistance = singleGraspDist;
        Logger.i("TimeSeekbar","lastTouchSpace:"+savedDist+",newDist:"+singleGraspDist+",scale:"+scale);
        if (scale > maxScale) {
            return maxScale;
        } else {
            return scale;
        }
    }

    private boolean isThumbHit(MotionEvent event) {
        int x =(int)event.getX();
        int y =(int)event.getY();
        return inBounds(thumb.getBounds(),x,y);
    }
    
    /**
     * The hit area grows by three thumb widths to the left and right and by 1.5 heights up and
     * down: bounds 100..120 by 0..20 accept x from 40 to 179 and y from -30 to 49. An empty rect
     * never hits.
     */
    public boolean inBounds(Rect rect, int x, int y){
        int padding_w = (int) ((rect.right - rect.left) * 3.0);
        int padding_h = (int) ((rect.bottom - rect.top) * 1.5);
        return rect.left < rect.right && rect.top < rect.bottom  // check for empty first
                && x >= rect.left - padding_w && x < rect.right + padding_w
                && y >= rect.top - padding_h && y < rect.bottom + padding_h;
    }

    /**
     * Distance in px between the first two pointers, or 0 with fewer than two.
     */
    public static float spacing(MotionEvent event) {
        if (event.getPointerCount() <= 1) {
            return 0;
        }
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    public void setAllowTouchListener(TouchAllowListener l) {
        this.touchListener = l;
    }

    public static interface TouchAllowListener {
        boolean allowTouch();
    }
    
    /**
     * Times are in seconds; multiplying by 1000 gives the milliseconds the formatters take.
     */
    private String formatDateKey(long ts) {
        return TimeUtils.formatDateTime(ts * 1000,false);
    }

    public String formatTime(long ts) {
        return formatDate(ts * 1000,false);
    }
    
    /**
     * The formatter is created once and cached, so the cn flag and time zone of the first call
     * hold for every later call; every call here passes false, which gives GMT+0.
     */
    private String formatDate(long ts,boolean cn) {
        if(dateFormat == null) {
            dateFormat = new SimpleDateFormat(FormatConfig.getTimePattern(), GlobalConfig.locale);
            if(!cn) {
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            }
        } 
        return dateFormat.format(ts);
    }

    /**
     * Alias of progressToDate; the three methods below all alias dateToProgress.
     */
    public long getTimeByProgress(int progress) {
        return progressToDate(progress);
    }

    public int getProgressByTime(long date) {
        return dateToProgress(date);
    }

    public int getProgressByDate(long date) {
        return dateToProgress(date);
    }

    public int findProgressByTime(long date) {
        return dateToProgress(date);
    }
}
