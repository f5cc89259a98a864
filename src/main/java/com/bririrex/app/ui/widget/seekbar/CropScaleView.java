/*
 * Draws a five-minute crop ruler beside a thumb, and converts the on-screen crop area into times
 * and a clip file description. onLayout records the view's size and window position. onDraw
 * derives tick spacing and msPerPixel from the width left after the thumb, and on its first pass
 * with a thumb it asks timeCropSeekBar to preselect one minute. createCropTask, getCropLeftTime,
 * getCropRightTime and getDurationTime measure cropAreaView against the ruler centre in window
 * coordinates and scale by msPerPixel, so they need onDraw to have run and the setter-supplied
 * views to be present. Absolute times come from totalScaleView.shiftTime applied to centerTime.
 */
package com.bririrex.app.ui.widget.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cache.model.VideoFile;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.devmgr.DeviceManager;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * 剪辑滚动刻度尺
 */
public class CropScaleView extends View {

	/**
	 * Supplies the current stream, whose codec picks the clip file extension in createCropTask.
	 */
	private DeviceManager streamSource;

	private int viewWidth = 0;// 刻度尺的宽
	private int viewHeight = 0;// 刻度尺的高
	private int tickSpacing = 0; // 大刻度间隔距离（每个大刻度表示1分钟）
	private int minorTickSpacing = 0;// 小刻度间隔距离(每个大刻度间5个小刻度)
	private int verticalPadding = 0;//小刻度竖直方向上的padding

	private long centerTime;//时间刻度尺的中间时间
	private int msPerPixel;//一个像素代表多少毫秒

    private Paint dialPaint = new Paint();// 刻度线的paint对象
    private Paint textPaint = new Paint();// 现实文本的paint对象
    TimeCropSeekBar timeCropSeekBar;  //剪辑SeekBar
	TotalScaleView totalScaleView;    //总刻度尺刻度尺
	private View thumbView; // 选择进度的thumb
	private View secondaryView;// 自由拖动的条
	private View cropAreaView;//裁剪区域
	private TextView durationText; //裁剪的时间文本
	/**
	 * Filled in onLayout and used as the origin for thumb and crop-area positions, which are also
	 * read in window coordinates, so subtracting gives positions inside this ruler.
	 */
	private int[] windowLocation = new int[2]; //窗口坐标，存在刻度尺的坐标

	private boolean defaultSelectPending = true; //是否还需设置默认选中区域
	
	@SuppressWarnings("deprecation")
    public CropScaleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.centerTime = System.currentTimeMillis();
		int dialColor = getResources().getColor(R.color.widget_seekbar_dial);
		int textColor =  getResources().getColor(R.color.widget_seekbar_text);
		dialPaint.setColor(dialColor);
		dialPaint.setStrokeWidth(2f);
        textPaint.setColor(textColor);
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_size_8));
        streamSource = SdkCore.getInstance().deviceMgr;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Refreshes only on a real, non-zero size change, so a zero-sized layout pass never
		// overwrites the last usable size.
		if ((viewWidth != getWidth() || viewHeight != getHeight()) && getWidth() != 0 && getHeight() != 0) {
			viewWidth = getWidth();
			viewHeight = getHeight();
			//时间刻度尺的窗口坐标
			this.getLocationInWindow(windowLocation);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int offsetX = 0; // 刻度起点的水平偏移（thumb宽度的一半）
		if (thumbView != null) {
			int width = viewWidth;
			// 等待thumb加载结束
			if (thumbView.getWidth() == 0) {
				// Every spacing below depends on the thumb width, so drawing retries every 10 ms
				// until the thumb is measured.
				postInvalidateDelayed(10);
				return;
			}
			width -= thumbView.getWidth();
			verticalPadding = viewHeight / 4;
			//在裁剪中，在屏幕内显示6个刻度5分钟
			tickSpacing = width / 5;
			minorTickSpacing = tickSpacing / 6;
			offsetX = thumbView.getWidth() / 2;
            // Five minutes span the usable width, truncated to whole ms. Example: viewWidth 1000
            // and a thumb of 100 give width 900, tickSpacing 180, minorTickSpacing 30 and
            // msPerPixel 333. Until this line runs, msPerPixel stays 0.
            msPerPixel = 5 * 60000 / width;
			//初始化选中1分钟
            if (defaultSelectPending && timeCropSeekBar != null) {
                // One minute in pixels, e.g. 60000/333 = 180, handed over only once.
                timeCropSeekBar.setDefaultCropSelectlay(60000/msPerPixel);
                defaultSelectPending = false;
            }
		}
		int curDrawX = 0;
		//5分钟，有6个刻度
		int ct = 6;
		for (int i = 0; i < ct; i++) {
			curDrawX = offsetX + tickSpacing * i;
			//画大刻度
			canvas.drawLine(curDrawX, 0, curDrawX, viewHeight, dialPaint);
			// The sixth line closes the last interval, so it gets no label and no minor ticks.
			if (i == 5) {
				break;
			}
            //画大刻度文本
            String text = formatTickLabel(i);
            canvas.drawText(text, curDrawX + 2, viewHeight-2, textPaint);

            //画小刻度
			int minorDrawX = curDrawX;
			int minorCt = 6;
			// Five minor lines split each minute into six 10-second steps.
			for (int j = 1; j < minorCt; j++) {
				minorDrawX = curDrawX + minorTickSpacing * j;
				canvas.drawLine(minorDrawX, verticalPadding, minorDrawX, viewHeight - verticalPadding, dialPaint);
			}

		}
		super.onDraw(canvas);
	}

    /**
     * Labels stay empty until totalScaleView is attached.
     */
    private String formatTickLabel(int i) {
        if (totalScaleView == null) {
            return "";
        }
        // Labels are offset from the ruler centre, which lies 2.5 intervals in: tick 0 is 150 s
        // before it, and tick 4 is 90 s after it.
        float diff = (i-2.5f)*60*1000;
        long curTime = (long)diff;
        curTime = totalScaleView.shiftTime(getCropScaleCenterTime(), curTime);
        String text = TimeUtils.formatTimeOfDay(curTime, false);
        return text;
    }

	/**
	 * 设置時間軸中間指定哪個時間
	 *
	 * @param time
	 */
	public void setCenterTime(long time) {
        Logger.debug("tag", "setProgressByTime setCenterTime="+time);
		// Redraws only when the value actually changes.
		if (time != this.centerTime) {
			this.centerTime = time;
			// 刷新时间轴
			invalidate();
		}
	}

	void setThumbViews(View view, View sgview) {
		thumbView = view;
		secondaryView = sgview;
	}

	void setCropAreaView(View view) {
	    cropAreaView = view;
	}

	void setCropTextView(TextView textView) {
        durationText = textView;
    }

	/**
	 * Requires setCropTextView to have supplied the TextView first.
	 */
	void updateDurationText() {
		durationText.setText(getDurationTime());
	}

    VideoFile createCropTask(Device dev, boolean history) {
	    int[] tmpLocation = new int[2];
	    cropAreaView.getLocationInWindow(tmpLocation);
        // Offsets are measured from the ruler's horizontal centre, so a crop area left of centre
        // gives a negative start. Division by 1000 truncates toward zero, e.g. -1500 becomes -1000
        // and 12345 becomes 12000.
        long startTime = (tmpLocation[0] - (windowLocation[0]+viewWidth/2)) * msPerPixel;
        long endTime = (tmpLocation[0] + cropAreaView.getWidth() - (windowLocation[0]+viewWidth/2)) * msPerPixel;
        startTime = startTime/1000*1000;
        endTime = endTime/1000*1000;
        long dur = (endTime-startTime)/1000;
        // Caps the clip at 300 s by pulling the end back, e.g. 320 s becomes 300 s.
        if(dur > 300) {
            endTime = endTime - (dur-300)*1000;
            dur = 300;
        }
        long curPlayCenterTime = totalScaleView.shiftTime(centerTime, startTime);
        long endTimePlay = totalScaleView.shiftTime(centerTime, endTime);
        long durSeconds = (endTimePlay - curPlayCenterTime)/1000;
		// The name holds the start as UTC yyyyMMddHHmmss, the span after shiftTime and the capped
		// duration, followed by the optional _A and _S suffixes.
		String fileName = "L_" + formatTime(curPlayCenterTime) + "_" + durSeconds + "_" + dur;
		if(dev.isPostCam()) {
			fileName += "_A";
		}
		if(history) {
			fileName += "_S";
		}
		boolean is264 = true; // 是否启用 264
		// With no current stream, the default .mp4 is kept.
		if(streamSource.getCurrentStream() != null && !streamSource.getCurrentStream().isH264()) {
			is264 = false;
		}
		if(is264) {
			fileName += ".mp4";
		} else {
			fileName += ".flv";
		}
		VideoFile file = new VideoFile(fileName, dev);
		file.isCropFile = true;
		return file;
	}

	long getCropLeftTime() {
        int[] tmpLocation = new int[2];
        cropAreaView.getLocationInWindow(tmpLocation);
        long startTime = (tmpLocation[0] - (windowLocation[0]+viewWidth/2)) * msPerPixel;
        startTime = startTime/1000*1000;
        return totalScaleView.shiftTime(centerTime, startTime);
    }

    long getCropRightTime() {
        int[] tmpLocation = new int[2];
        cropAreaView.getLocationInWindow(tmpLocation);
        long endTime = (tmpLocation[0] + cropAreaView.getWidth() - (windowLocation[0]+viewWidth/2)) * msPerPixel;
        // Adding a second before truncating rounds the end up, e.g. 12345 becomes 13000, while the
        // start rounds down.
        endTime += 1000;
        endTime = endTime/1000*1000;
        return totalScaleView.shiftTime(centerTime, endTime);
    }

	String getDurationTime() {
		// Clamped to between 1 s and 5 min, so the text shows at least 00:01 and at most 05:00.
		long millis = cropAreaView.getWidth() * msPerPixel;
		if (millis < 1000) {
			millis = 1000;
		}
		if (millis >= 5*60000) {
			millis = 5*60000;
		}
		String text = TimeUtils.formatTime(millis, "mm:ss", true);
		return text;
	}

    public String formatTime(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        // Fixed GMT+0 keeps the name independent of the device time zone.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        return sdf.format(new Date(time));
    }

    private long getCropScaleCenterTime() {
        int[] tmpLocation = new int[2];
        thumbView.getLocationInWindow(tmpLocation);
        long thumbCenterX = (tmpLocation[0] - windowLocation[0] + thumbView.getWidth()/2);
        // Maps the thumb centre's distance from the ruler centre onto five minutes. Example:
        // viewWidth 1000 with a thumb of 100 at the far left gives thumbCenterX 50, so
        // (500-50)*300000/900 = 150000 ms, matching the 150 s by which the leftmost tick sits
        // before the ruler centre.
        long centerMillis = (viewWidth/2 - thumbCenterX) * 5 * 60000 / (viewWidth - thumbView.getWidth());
        centerMillis = centerMillis/1000*1000;
        long centerTime = totalScaleView.shiftTime(this.centerTime, centerMillis);
        Logger.info("CropScaleView", "thumbTime = "+TimeUtils.formatTimeOfDay(this.centerTime, false)
                +", centerTime = "+TimeUtils.formatTimeOfDay(centerTime, false)+", thumbCenterX = "+thumbCenterX);
        return centerTime;
    }
}
