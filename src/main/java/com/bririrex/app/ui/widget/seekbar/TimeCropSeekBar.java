/*
 * Drives a two-strip time seek bar made of a total timeline, where a thumb is dragged over
 * totalScaleView, and a crop strip, where a selection layout with left and right thumbs marks a
 * time range over cropScaleView. onTouchEvent passes events to a GestureDetector that has this
 * class as its listener. onDown hit-tests the thumbs and strips to pick a DragMode, then onScroll
 * moves the thumb, or the selection's margin and width, for that mode and reports through
 * OnSeekListener and OnRangeSeekListener. The static bigMode flag switches behaviour: when it is
 * false, crop-only views are hidden, control popups toggle between the two strips, and holding a
 * drag at a strip edge steps time by 60 seconds. Every layout pass reposts message 257, whose
 * handler centres the selection once and clamps currentTime 150 seconds inside the
 * startTime..endTime range set by setDataSource.
 */
package com.bririrex.app.ui.widget.seekbar;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.bz.cache.model.VideoFile;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.live.msg.file.PlaybackFileInfo;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.ui.helper.DisplayUtils;
import com.bririrex.app.ui.helper.TouchHitTest;
import com.bririrex.app.ui.widget.PopupHelper;

import java.util.List;
import java.util.TimeZone;

public class TimeCropSeekBar extends LinearLayout implements OnGestureListener {
	/**
	 * idle means the touch hit nothing, total means the total thumb or total scale, crop means
	 * inside the crop strip but off both thumbs, and left or right means that crop thumb.
	 */
	private enum DragMode {
		idle, total, crop, left, right
	};
	private Context context;
	private View totalThumb;
	private OnSeekListener seekListener;
	private OnRangeSeekListener rangeSeekListener;
	private DragMode dragMode;
	private boolean seekEnabled = true;
	private RelativeLayout.LayoutParams cropLayoutParams = null;
	private GestureDetector gestureDetector;
	/**
	 * Running margin built from scroll distances and left unclamped, while the clamped value is
	 * written to the layout; after dragging 50px past 0, the finger must come back 50px before the
	 * thumb moves again.
	 */
	private int dragStartMargin = 0;
	/**
	 * Right edge of the selection at touch-down, used to pin leftMargin when a left-thumb drag
	 * reaches the minimum width.
	 */
	private int cropRightEdge = 0;
	private int cropWidth = 0;
	private int minCropWidth = 0;
	/**
	 * Set from totalScaleView.getMax(), so the maximum progress doubles as the maximum pixel
	 * margin, and the clamped margin is what onSeekProgress receives as progress.
	 */
	private int maxMargin = 0;
	private int maxWidth = 0;
	/**
	 * Seconds of local wall-clock time: epoch millis plus the zone's raw offset (DST not
	 * included), divided by 1000.
	 */
	private long currentTime = (System.currentTimeMillis() + TimeZone.getDefault().getRawOffset()) / 1000;
    // 是否是第一次加载
    private boolean firstLayout = true;
    /**
     * Time label popups above the crop thumbs; they are only created in bigMode, in onDown.
     */
    private PopupWindow leftTimePopup,   rightTimePopup;
    private View leftTimeView, rightTimeView;
    private TextView leftTimeText, rightTimeText;
	public long startTime, endTime;
	/**
	 * 视屏时间粒度 总时间
	 */
	public TotalScaleView totalScaleView;// 视频滚动条ScaleView
	/**
	 * 裁剪时间粒度
	 */
	private RelativeLayout cropSelectLayout;
	/**
	 * Static, so all instances share it; initViews reads it at construction, so changing it later
	 * does not re-hide or re-show the crop views.
	 */
	public static boolean bigMode = false;
	public CropScaleView cropScaleView;// 裁剪ScaleView
	private View cropAreaView;// 选中裁剪效果
	private View cropLeftThumb;
	private View cropRightThumb;
	private TextView cropText;
	/**
	 * Set by any touch-down inside cropScaleView and cleared once onRangeSeekFinished has been
	 * sent on UP or CANCEL.
	 */
	private boolean rangeChanged = false;
	private TextView cropProgressText;
	private View cropProgressView;
	private RelativeLayout.LayoutParams cropSelectParams = null;

	private View cropBarLayout;
	private boolean firstFlag = true;
	private ImageView selectTimeLine;// 选中时间的时间线
	private ImageView cornerTimeTag;// 中间时间线上部的标记
	private ImageView totalAreaView;// 跟随总进度滑块的区域
	private ImageView totalAreaViewBig;// 跟随裁剪左滑块的区域

	private PopupWindow normalCtrlPopup, bigCtrlPopup;
	/**
	 * True while the total strip is the active one; it decides which control popup is shown after
	 * a touch or on becoming visible.
	 */
	private boolean ctrlNormalShown = true;

	public boolean popupEnabled = true;// 是否激活进度调整时的弹框
	public boolean bigPopupEnabled = true;// 是否激活进度调整时的更高级点的弹框

	public boolean touching = false;

	private View totalSeekBarLayout;

	private int progress;

	private float touchDownX;

	/**
	 * The handler is bound weakly to this view, and message 257 is posted from onLayout.
	 */
	WeakHandler<TimeCropSeekBar> handler = new WeakHandler<TimeCropSeekBar>(this) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 257:// 布局完成后定位裁剪选择区并刷新刻度
                // The selection is centred only on the first run; later layout passes only refresh
                // the scale and recentre the time.
                if (firstLayout) {
					firstLayout = false;
					RelativeLayout.LayoutParams cropSelectParams = (RelativeLayout.LayoutParams) cropSelectLayout.getLayoutParams();
					// 默认裁剪选择位于裁剪条中间
					cropSelectParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    // Centres the selection within the crop bar, so a bar 1000px wide with a 40px
                    // selection gets leftMargin 480.
                    cropSelectParams.leftMargin = cropBarLayout.getWidth() / 2 - cropSelectParams.width / 2;
					cropSelectLayout.setLayoutParams(cropSelectParams);
					if (!bigMode) {
						RelativeLayout.LayoutParams totalAreaViewBigParams = (RelativeLayout.LayoutParams) totalAreaViewBig.getLayoutParams();
						totalAreaViewBigParams.width = LayoutParams.MATCH_PARENT;
						totalAreaViewBigParams.height = LayoutParams.MATCH_PARENT;
						// Start the shaded area at the horizontal centre of the left thumb,
						// measured from the selection's left margin.
						totalAreaViewBigParams.leftMargin = cropSelectParams.leftMargin + cropLeftThumb.getWidth() / 2;
						totalAreaViewBig.setLayoutParams(totalAreaViewBigParams);
						Logger.debug("TimeCropSeekBar", "totalAraeViewBig0=" + totalAreaViewBigParams.leftMargin);
					}
                }
				cropScaleView.invalidate();
				// Keeps currentTime 150 seconds inside the data range; with startTime 1000 and
				// endTime 5000, 4900 becomes 4850, and if the range is under 300 seconds the
				// second clamp wins (1000..1200 gives 1150).
				if (currentTime + 150 > endTime) {
					currentTime = endTime - 150;
				}
				if (currentTime - 150 < startTime) {
					currentTime = startTime + 150;
				}
				// cropScaleView takes milliseconds, hence the factor of 1000.
				cropScaleView.setCenterTime(currentTime * 1000);
				break;
			}
		}
	};

	public TimeCropSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflates the layout into this view, so initViews can find every child by id.
		View.inflate(context, R.layout.widget_time_crop_seekbar, this);
		this.context = context;
		initViews();
	}

	/**
	 * 初始化界面视图对象
	 *
	 */
	private void initViews() {
		totalThumb = findViewById(R.id.total_thumb);
		totalScaleView = (TotalScaleView) findViewById(R.id.total_scale_view);

		cropBarLayout = findViewById(R.id.crop_bar_lay);
		cropLeftThumb = findViewById(R.id.crop_left_thumb);
		cropRightThumb = findViewById(R.id.crop_right_thumb);
		cropSelectLayout = (RelativeLayout) findViewById(R.id.crop_select_lay);

		cropScaleView = (CropScaleView) findViewById(R.id.crop_scale_view);
		cropAreaView = findViewById(R.id.crop_area_view);
		cropText = (TextView) findViewById(R.id.crop_text);

		cropProgressText = (TextView) findViewById(R.id.crop_progress_text);
		cropProgressView = findViewById(R.id.crop_progress_view);
		selectTimeLine = (ImageView) findViewById(R.id.select_time_line);
		cornerTimeTag = (ImageView) findViewById(R.id.corp_time_tag);
		totalAreaView = (ImageView) findViewById(R.id.total_area_view);
		totalAreaViewBig = (ImageView) findViewById(R.id.total_area_view_big);
		totalSeekBarLayout = findViewById(R.id.total_seebar_layout);
		// Hands the total thumb to totalScaleView and gives cropScaleView back-references to the
		// total scale and to this bar, plus its thumbs and labels.
		totalScaleView.setThumbView(totalThumb);
		cropScaleView.totalScaleView = totalScaleView;
		cropScaleView.timeCropSeekBar = this;
		cropScaleView.setThumbViews(cropLeftThumb, cropRightThumb);
		cropScaleView.setCropAreaView(cropAreaView);
		cropScaleView.setCropTextView(cropText);

		gestureDetector = new GestureDetector(this.context, this);
		// In small mode only the left crop thumb stays, and the shaded areas that follow the
		// thumbs are shown instead.
		if (!bigMode) {
			applySmallModeVisibility();
		}
	}
	/**
	 * 小图模式下隐藏裁剪相关视图
	 */
	private void applySmallModeVisibility() {
		cropText.setVisibility(GONE);
		selectTimeLine.setVisibility(GONE);
		cornerTimeTag.setVisibility(GONE);
		cropAreaView.setVisibility(GONE);
		cropProgressView.setVisibility(GONE);
		cropProgressText.setVisibility(GONE);
		cropRightThumb.setVisibility(GONE);
		totalAreaView.setVisibility(VISIBLE);
		totalAreaViewBig.setVisibility(VISIBLE);
	}

	public void setSeekEnable(boolean enable) {
		seekEnabled = enable;
	}

	public void setCropScaleVisibility(int visibility) {
		cropBarLayout.setVisibility(visibility);
		// Any value other than VISIBLE, INVISIBLE included, makes the crop text GONE.
		cropText.setVisibility(visibility != View.VISIBLE ? View.GONE : visibility);
	}

	/**
	 * An empty list only disables the bar and leaves startTime and endTime unchanged; otherwise
	 * the range runs from the first entry's startTime to the last entry's endTime, so the list is
	 * read as being in time order.
	 */
	public void setDataSource(List<PlaybackFileInfo> dataList) {
		if (dataList.size() <= 0) {
			setEnabled(false);
		} else {
			setEnabled(true);
			totalScaleView.setDataSource(dataList);
			if (firstFlag) {
				firstFlag = false;
			}
			if (!dataList.isEmpty()) {
				startTime = dataList.get(0).startTime;
			}
			if (!dataList.isEmpty()) {
				endTime = dataList.get(dataList.size() - 1).endTime;
			}
		}
	}

	/**
	 * In non-big mode the margin is forced to 0, so the selection is exactly one thumb wide; in
	 * big mode it is the thumb width plus the margin.
	 */
	void setDefaultCropSelectlay(int margin) {
		if (!bigMode) {
			margin = 0;
		}
		int w=cropLeftThumb.getWidth();
		RelativeLayout.LayoutParams cropThumbBarParams = (RelativeLayout.LayoutParams) cropSelectLayout.getLayoutParams();
		cropThumbBarParams.addRule(RelativeLayout.CENTER_HORIZONTAL);// 14
		cropThumbBarParams.width = w + margin;
		cropThumbBarParams.height = LayoutParams.MATCH_PARENT;
		cropSelectLayout.setLayoutParams(cropThumbBarParams);

		RelativeLayout.LayoutParams cropAreaParams = (RelativeLayout.LayoutParams) cropAreaView.getLayoutParams();
		cropAreaParams.width = LayoutParams.MATCH_PARENT;// 宽度
		cropAreaParams.height = LayoutParams.MATCH_PARENT;
		// 裁剪区域应该减去滑块的宽度
		cropAreaParams.leftMargin = w/2;
		cropAreaParams.rightMargin = w/2;
		cropAreaView.setLayoutParams(cropAreaParams);

		RelativeLayout.LayoutParams cropProgressParams = (RelativeLayout.LayoutParams) cropProgressView.getLayoutParams();
		cropProgressParams.width = LayoutParams.WRAP_CONTENT;// 宽度
		cropProgressParams.height =LayoutParams.MATCH_PARENT;
		cropProgressParams.leftMargin = w/2;
		cropProgressParams.rightMargin = w/2;
		cropProgressView.setLayoutParams(cropProgressParams);
	}

	/**
	 * Programmatic update: listeners get fromUser false, which separates it from drags in onScroll
	 * and onDown that pass true.
	 */
	public void setProgress(int progress) {
		Logger.debug("TimeCropSeekBar", "progress=" + progress);
		this.progress = progress;
		totalScaleView.setProgress(progress);
		if (seekListener != null) {
			seekListener.onSeekProgress(this, progress, false);// false表明不是用户触摸/按键产生的，true是用户主动操作产生的
		}
        if (!bigMode) {
			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) totalThumb.getLayoutParams();
			RelativeLayout.LayoutParams totalAreaParams = (RelativeLayout.LayoutParams) totalAreaView.getLayoutParams();
			// The shaded area starts at the thumb's centre, computed from the thumb's current
			// leftMargin.
			totalAreaParams.leftMargin = rlp.leftMargin + totalThumb.getWidth() / 2;
			totalAreaView.setLayoutParams(totalAreaParams);
        }
    }

    /**
     * Pins the thumb to the right end of the screen width less the navigation bar; with width
     * 1080, thumb 40 and bar 0, the thumb margin is 1040 and the area margin 1060.
     */
    public void setProgressMax(boolean gallery) {
		RelativeLayout.LayoutParams totalAreaParams = (RelativeLayout.LayoutParams) totalAreaView.getLayoutParams();
		totalAreaParams.leftMargin = DisplayUtils.getDisplayMetrics(context).widthPixels - totalThumb.getWidth() / 2 - DisplayUtils.getNavigationBarSize(context, gallery);
		totalAreaView.setLayoutParams(totalAreaParams);

		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) totalThumb.getLayoutParams();
		rlp.leftMargin = DisplayUtils.getDisplayMetrics(context).widthPixels - totalThumb.getWidth() - DisplayUtils.getNavigationBarSize(context, gallery);
		totalThumb.setLayoutParams(rlp);
    }

	public void setProgressByTime(long ttime) {
		Logger.debug("TimeCropSeekBar", "setProgressByTime=" + ttime);
		// Times at or below 0 map to position 0, and times at or above Integer.MAX_VALUE map to
		// getMax(); both also reset currentTime to the time of that end position.
		if (ttime <= 0) {
			currentTime = totalScaleView.positionToTime(0);
			setProgress(0);
		} else if (ttime >= Integer.MAX_VALUE) {
			currentTime = totalScaleView.positionToTime(totalScaleView.getMax());
			setProgress(totalScaleView.getMax());
		} else {
			currentTime = ttime;
			setProgress(totalScaleView.timeToPosition(ttime));
		}
	}

	/**
	 * Takes a percentage clamped to 0..100; an area 600px wide at 25 gives a 150px bar, and
	 * integer division truncates.
	 */
	public void setCropProgress(int progress) {
		if (progress > 100) {
			progress = 100;
		} else if (progress < 0) {
			progress = 0;
		}
		ViewGroup.LayoutParams linearParams = cropProgressView.getLayoutParams();
		linearParams.width = cropAreaView.getWidth() * progress / 100;
		cropProgressView.setLayoutParams(linearParams);
	}

	public void setCropProgressText(String text) {
		if (text == null) {
			text = "";
		}
		cropProgressText.setText(text);
	}

	public int getMax() {
		return totalScaleView.getMax();
	}

	public int getProgress() {
		return totalScaleView.getProgress();
	}

	public long getTimeByProgress(int progress) {
		return totalScaleView.positionToTime(progress);
	}

	public long getCurrentTime() {
		return totalScaleView.getCurrentTime();
	}

	public long getTimeAtProgress(int progress) {
		return totalScaleView.positionToTime(progress);
	}

	/**
	 * Both overloads delegate to cropScaleView.createCropTask; the single-argument form passes
	 * forceFirst false.
	 */
	public VideoFile getVideoFile(Device device, boolean forceFirst) {
		return cropScaleView.createCropTask(device, forceFirst);
	}

	public VideoFile getVideoFile(Device device) {
		return cropScaleView.createCropTask(device, false);
	}

	public void setOnSeekListener(OnSeekListener listener) {
		seekListener = listener;
	}

	public void setOnRangeSeekListener(OnRangeSeekListener listener) {
		rangeSeekListener = listener;
	}

	/**
	 * ACTION_DOWN always returns true, so this view keeps getting the gesture's later events
	 * whatever the detector reports.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean isTouch = true;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touching = true;
			if (!bigMode) {
				touchDownX = event.getX();
				dismissCtrlPopups();
			}
			gestureDetector.onTouchEvent(event);
		} else {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// Edge stepping only applies in small mode after onDown has set cropLayoutParams
				// and outside total drags. Direction is measured from the touch-down x, not the
				// previous move, and each MOVE event at an edge steps once more.
				if (!bigMode && cropLayoutParams != null && dragMode != DragMode.total) {
					if (cropLayoutParams.leftMargin == 0 && !bigMode && (event.getX() - touchDownX) < 0) {
						seekByStep(false);
					} else if (cropLayoutParams.leftMargin >= maxWidth - cropLeftThumb.getWidth() && !bigMode && (event.getX() - touchDownX) >= 0) {
						seekByStep(true);
					}
				}
			}

			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				touching = false;// Popup拖动完成

				dismissPopup(leftTimePopup);
				dismissPopup(rightTimePopup);

				// The range is reported finished at most once per gesture, and only if the gesture
				// began inside the crop strip.
				if (rangeChanged && rangeSeekListener != null) {
					rangeChanged = false;
					rangeSeekListener.onRangeSeekFinished(this, cropScaleView.getCropLeftTime(), cropScaleView.getCropRightTime());
				}

				// Small mode dismissed the control popups on touch-down; this restores the popup
				// for whichever strip is active.
				if (!bigMode) {
					if (ctrlNormalShown) {
						showNormalCtrlPopup();
					} else {
						showBigCtrlPopup();
					}
				}
			}
			isTouch = gestureDetector.onTouchEvent(event);
		}
		return isTouch;
	}

	/**
	 * Hit-test order is total thumb, then total scale, then crop strip, each padded by 12dp; the
	 * two total targets count only while the total strip is VISIBLE. It returns false in every
	 * case.
	 */
	@Override
	public boolean onDown(MotionEvent arg0) {
		int dotSize = DisplayUtils.dpToPx(context, 12.0f);
		if (TouchHitTest.isInsideViewPadded(totalThumb, arg0, dotSize, 0)&&totalSeekBarLayout.getVisibility()==View.VISIBLE) {
			dragMode = DragMode.total;
			cropLayoutParams = (RelativeLayout.LayoutParams) totalThumb.getLayoutParams();
			dragStartMargin = cropLayoutParams.leftMargin;
			maxMargin = totalScaleView.getMax();
			if (seekListener != null) {
				seekListener.onSeekStart(this);// 开始拖动Seekbar
			}
		} else if (TouchHitTest.isInsideViewPadded(totalScaleView, arg0, dotSize, 0)&&totalSeekBarLayout.getVisibility()==View.VISIBLE) {// 时间栅格上显示时间线
			// A tap on the scale jumps the thumb to the tap x, clamped to 0..getMax(), and reports
			// it as user progress before any scroll.
			dragStartMargin = (int) arg0.getX();
			dragStartMargin = dragStartMargin < 0 ? 0 : dragStartMargin;
			maxMargin = totalScaleView.getMax();
			dragStartMargin = dragStartMargin > maxMargin ? maxMargin : dragStartMargin;
			cropLayoutParams = (RelativeLayout.LayoutParams) totalThumb.getLayoutParams();
			Logger.debug("TimeCropSeekBar", "before click rlp.leftMargin = " + cropLayoutParams.leftMargin);
			cropLayoutParams.leftMargin = dragStartMargin;
			Logger.debug("TimeCropSeekBar", "after click rlp.leftMargin = " + cropLayoutParams.leftMargin);
			totalThumb.setLayoutParams(cropLayoutParams);

			dragMode = DragMode.total;
			if (seekListener != null) {
				seekListener.onSeekProgress(this, dragStartMargin, true);
			}
			if(!bigMode){
				RelativeLayout.LayoutParams totalAreaParams = (RelativeLayout.LayoutParams) totalAreaView.getLayoutParams();
				totalAreaParams.leftMargin = cropLayoutParams.leftMargin + totalThumb.getWidth() / 2;
				totalAreaView.setLayoutParams(totalAreaParams);
			}
		} else if (TouchHitTest.isInsideViewPadded(cropScaleView, arg0, dotSize, 0)) {
			// Snapshots the selection geometry that onScroll measures every later step against.
			rangeChanged = true;
			cropLayoutParams = (RelativeLayout.LayoutParams) cropSelectLayout.getLayoutParams();
			cropWidth = cropLayoutParams.width;
			dragStartMargin = cropLayoutParams.leftMargin;
			cropRightEdge = cropLayoutParams.width + cropLayoutParams.leftMargin;
			// The minimum selection is two thumb widths, so the thumbs cannot overlap.
			minCropWidth = cropLeftThumb.getWidth() * 2;
			maxWidth = cropScaleView.getWidth();
			if (TouchHitTest.isInsideViewPadded(cropLeftThumb, arg0, dotSize, 0)) {
				dragMode = DragMode.left;
			} else if (TouchHitTest.isInsideViewPadded(cropRightThumb, arg0, dotSize, 0)) {
				dragMode = DragMode.right;
			} else {
				dragMode = DragMode.crop;
				if (!bigMode) {
					// In small mode a tap off the thumbs moves the selection's left edge to the
					// tap x and then continues as a left-thumb drag.
					dragStartMargin = (int) arg0.getX();
					dragStartMargin = dragStartMargin < 0 ? 0 : dragStartMargin;
					maxMargin = totalScaleView.getMax();
					dragStartMargin = dragStartMargin > maxMargin ? maxMargin : dragStartMargin;
					cropLayoutParams = (RelativeLayout.LayoutParams) cropSelectLayout.getLayoutParams();
					cropLayoutParams.leftMargin = dragStartMargin;
					cropSelectLayout.setLayoutParams(cropLayoutParams);

					dragMode = DragMode.left;
					RelativeLayout.LayoutParams totalAreaParams = (RelativeLayout.LayoutParams) totalAreaViewBig.getLayoutParams();
					totalAreaParams.width = LayoutParams.MATCH_PARENT;
					totalAreaParams.height = LayoutParams.MATCH_PARENT;
					totalAreaParams.leftMargin = cropLayoutParams.leftMargin + cropLeftThumb.getWidth() / 2;
					totalAreaViewBig.setLayoutParams(totalAreaParams);

					updateTimeLabels();
					if (rangeSeekListener != null) {
						// A rightTime of -1 marks the right edge as unchanged; right-thumb drags
						// pass -1 as leftTime instead.
						rangeSeekListener.onRangeSeekingByUser(this, cropScaleView.getCropLeftTime(), -1, true);
					}
				}
			}
			// Creates fresh time popups on each touch-down in bigMode; onTouchEvent dismisses them
			// on UP or CANCEL.
			showTimePopups();
			updateTimeLabels();
			if (rangeSeekListener != null) {
				rangeSeekListener.onRangeSeeking(this, cropScaleView.getCropLeftTime(), cropScaleView.getCropRightTime());
			}
		} else {
			dragMode = DragMode.idle;
		}
		return false;
	}

	/**
	 * 大图模式下标签展示
	 */
	private void showTimePopups() {
		if (bigMode) {
			createLeftTimePopup();
			createRightTimePopup();
		}
	}

	private void createLeftTimePopup() {
		leftTimeView = View.inflate(getContext(), R.layout.video_crop_time_popupview_layout, null);
		leftTimeText = (TextView) leftTimeView.findViewById(R.id.crop_time_tv);
		leftTimePopup = new PopupHelper().showPopup(context, cropLeftThumb, leftTimeView, 2);
		leftTimePopup.setOutsideTouchable(false);
	}

	private void createRightTimePopup() {
		rightTimeView = View.inflate(getContext(), R.layout.video_crop_time_popupview_layout, null);
		rightTimeText = (TextView) rightTimeView.findViewById(R.id.crop_time_tv);
		rightTimePopup = new PopupHelper().showPopup(context, cropRightThumb, rightTimeView, 2);
		rightTimePopup.setOutsideTouchable(false);
	}

	/**
	 * 弹出常规搜索框
	 */
	public void showNormalCtrlPopup() {
		// 屏蔽弹框
		if (!popupEnabled) {
			return;
		}
		// When bigPopupEnabled is off, each show method dismisses its own popup and returns.
		if (!bigPopupEnabled) {
			dismissPopup(normalCtrlPopup);
			return;
		}
		dismissPopup(normalCtrlPopup);

		View viewNor = View.inflate(getContext(), R.layout.video_crop_nor_ctrl_popupview_layout, null);
		View controlNor = viewNor.findViewById(R.id.popuview_time_ctrl);
		normalCtrlPopup = new PopupHelper().showPopup(context, totalThumb, viewNor, 5);

		controlNor.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ctrlNormalShown = false;
				resetCropLayout();// 放大先定位滑标中间
				cropBarLayout.setVisibility(View.VISIBLE);
				totalSeekBarLayout.setVisibility(View.INVISIBLE);
				dismissPopup(normalCtrlPopup);// 常规弹出框
				showBigCtrlPopup();// 弹出大弹出框
			}
		});
	}

	/**
	 * 弹出大搜索框
	 */
	private void showBigCtrlPopup() {
		// 屏蔽弹框
		if (!popupEnabled) {
			return;
		}
		if (!bigPopupEnabled) {
			dismissPopup(bigCtrlPopup);
			return;
		}
		dismissPopup(bigCtrlPopup);// 先删除上一次加载的内容

		View viewBig = View.inflate(getContext(), R.layout.video_crop_big_ctrl_popupview_layout, null);
		View controlBig = viewBig.findViewById(R.id.popuview_time_ctrl);
		bigCtrlPopup = new PopupHelper().showPopup(context, cropLeftThumb, viewBig, 5);

		// 工具栏操作
		controlBig.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ctrlNormalShown = true;
				cropBarLayout.setVisibility(View.INVISIBLE);
				totalSeekBarLayout.setVisibility(View.VISIBLE);
				dismissPopup(bigCtrlPopup);// 大弹出框
				showNormalCtrlPopup();// 弹出常规弹出框
			}
		});
	}

	/**
	 * Only small mode reacts: VISIBLE shows the popup of the active strip, while GONE or INVISIBLE
	 * resets to the total strip and dismisses both popups.
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (visibility == View.VISIBLE && !bigMode) {
			if (ctrlNormalShown) {
				showNormalCtrlPopup();
				dismissPopup(bigCtrlPopup);
			} else {
				showBigCtrlPopup();
				dismissPopup(normalCtrlPopup);
			}
		} else if (visibility == View.GONE && !bigMode) {
			// 消失
			ctrlNormalShown = true;
			cropBarLayout.setVisibility(View.INVISIBLE);
			totalSeekBarLayout.setVisibility(View.VISIBLE);
			dismissCtrlPopups();
		} else if (visibility == View.INVISIBLE && !bigMode) {
			ctrlNormalShown = true;
			cropBarLayout.setVisibility(View.INVISIBLE);
			totalSeekBarLayout.setVisibility(View.VISIBLE);
			dismissCtrlPopups();
		}
	}

	/**
	 * 仅仅设置视图可见，不弹出搜索框
	 */
	public void setVisibilityNotPopup() {
		// Calls the superclass directly, which skips the popup handling in the override.
		super.setVisibility(View.VISIBLE);
		dismissCtrlPopups();
	}

	/**
	 * Only runs in bigMode, where onDown has already created the popups before onScroll calls
	 * this; in small mode the earlier call in onDown does nothing.
	 */
	private void updateTimeLabels() {
		if (bigMode) {
			positionPopup(cropLeftThumb, leftTimeView, leftTimePopup);
			updateTimeText(leftTimeText, cropScaleView.getCropLeftTime());
			positionPopup(cropRightThumb, rightTimeView, rightTimePopup);
			updateTimeText(rightTimeText, cropScaleView.getCropRightTime());
		}
	}

	private void updateTimeText(TextView textView, long cropTime) {
		if (textView != null) {
			textView.setText(TimeUtils.formatTimeOfDay(cropTime, false));
		}
	}

	private void positionPopup(View anchorView, View popupView, PopupWindow popupWindow) {
		int[] location = new int[2];
		anchorView.getLocationOnScreen(location);
		// Centres the popup over its anchor and puts it 3px above; an anchor at x 200 and 40px
		// wide with a 100px popup gives x 170.
		popupWindow.update(location[0] - (popupView.getMeasuredWidth() - anchorView.getWidth()) / 2, location[1] - popupView.getMeasuredHeight() - 3,
				popupWindow.getWidth(), popupWindow.getHeight());
	}

	private void dismissPopup(PopupWindow popupWindow) {
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
	}

	public void dismissCtrlPopups() {
		// 两个弹出框均取消
		dismissPopup(normalCtrlPopup);
		dismissPopup(bigCtrlPopup);
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * distanceX is the previous x minus the current x, so it is positive when the finger moves
	 * left, and subtracting it makes margins follow the finger. Each event is rounded, so
	 * sub-pixel moves can be lost.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if(dragMode == DragMode.idle || !seekEnabled){
			return false;
		}
		int i = Math.round(distanceX);
		if (dragMode == DragMode.total) {// 拖动滑块区
			dragStartMargin -= i;
			int value = dragStartMargin < 0 ? 0 : dragStartMargin;
			value = value > maxMargin ? maxMargin : value;
			cropLayoutParams.leftMargin = value;// 移动
			totalThumb.setLayoutParams(cropLayoutParams);
			if (seekListener != null) {
				seekListener.onSeekProgress(this, value, true);
			}
			if (!bigMode) {
				RelativeLayout.LayoutParams totalAreaParams = (RelativeLayout.LayoutParams) totalAreaView.getLayoutParams();
				totalAreaParams.leftMargin = value + totalThumb.getWidth() / 2;
				totalAreaView.setLayoutParams(totalAreaParams);
			}
		} else if (dragMode == DragMode.crop) {// 拖动裁剪区
			// The whole selection only moves in bigMode, clamped so it stays within 0..maxWidth
			// minus its width.
			if (bigMode) {
				dragStartMargin -= i;
				int value = dragStartMargin < 0 ? 0 : dragStartMargin;
				value = value > maxWidth - cropWidth ? maxWidth - cropWidth : value;
				cropLayoutParams.leftMargin = value;
				cropSelectLayout.setLayoutParams(cropLayoutParams);
				updateTimeLabels();
				if (rangeSeekListener != null) {
					rangeSeekListener.onRangeSeekingByUser(this, cropScaleView.getCropLeftTime(), -1, true);
				}
			}
		} else if (dragMode == DragMode.left) {// 拖动左滑块
			// A left drag keeps the right edge fixed: moving left grows the width and lowers the
			// margin by the same amount. cropWidth keeps accumulating unclamped.
			cropWidth += i;
			// Below the minimum in bigMode, the width is pinned and the margin is fixed to
			// cropRightEdge minus the minimum, while dragStartMargin keeps tracking the finger.
			if ((cropWidth < minCropWidth)&&bigMode) {
				cropLayoutParams.width = minCropWidth;
				cropLayoutParams.leftMargin = cropRightEdge - minCropWidth;
				dragStartMargin -= i;
			} else {
				cropLayoutParams.width = cropWidth;
				cropLayoutParams.leftMargin = dragStartMargin -= i;
				// 最左的时候就不能继续往左拖了
				if (cropLayoutParams.leftMargin < 0) {
					cropLayoutParams.width += cropLayoutParams.leftMargin;
					cropLayoutParams.leftMargin = 0;
				} else if (cropLayoutParams.leftMargin > maxWidth - cropLeftThumb.getWidth()&&!bigMode) {
					cropLayoutParams.leftMargin = maxWidth - cropLeftThumb.getWidth();
				}
				if (cropLayoutParams.width < cropLeftThumb.getWidth() && !bigMode) {
					cropLayoutParams.width = cropLeftThumb.getWidth();
				}
			}
			cropSelectLayout.setLayoutParams(cropLayoutParams);
			if (!bigMode) {
				RelativeLayout.LayoutParams totalAreaBigParams = (RelativeLayout.LayoutParams) totalAreaViewBig.getLayoutParams();
				totalAreaBigParams.width = LayoutParams.MATCH_PARENT;
				totalAreaBigParams.height = LayoutParams.MATCH_PARENT;
				totalAreaBigParams.leftMargin = cropLayoutParams.leftMargin + cropLeftThumb.getWidth() / 2;
				totalAreaViewBig.setLayoutParams(totalAreaBigParams);
			}
			updateTimeLabels();
			if (rangeSeekListener != null) {
				rangeSeekListener.onRangeSeekingByUser(this, cropScaleView.getCropLeftTime(), -1, true);
			}
		} else if (dragMode == DragMode.right) {
			cropWidth -= i;
			int width = cropWidth;
			// The minimum and right-bound clamps are exclusive, so a width raised to the minimum
			// is not also checked against maxWidth.
			if (width < minCropWidth) {
				width = minCropWidth;
			} else if (cropLayoutParams.leftMargin + width > maxWidth) {
				width = maxWidth - cropLayoutParams.leftMargin;
			}
			cropLayoutParams.width = width;
			cropSelectLayout.setLayoutParams(cropLayoutParams);
			updateTimeLabels();
			if (rangeSeekListener != null) {
				rangeSeekListener.onRangeSeekingByUser(this, -1, cropScaleView.getCropRightTime(), true);
			}
		}
		return false;
	}

	/**
	 * 按照步长60秒向前或者后弹
	 *
	 * @param isForward 是否向后
	 */
	private void seekByStep(boolean isForward) {
		if (isForward) {
			if (currentTime + 60 > endTime) {
				return;
			}
			currentTime += 60;
		} else {
			if (currentTime - 60 < startTime) {
				return;
			}
			currentTime -= 60;
		}
		// 进度条的中心时刻不超出数据范围
		if (currentTime + 150 > endTime) {
			currentTime = endTime - 150;
		}
		if (currentTime - 150 < startTime) {
			currentTime = startTime + 150;
		}
		cropScaleView.setCenterTime(currentTime * 1000);
		setProgressByTime(currentTime)
		;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}


	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			RelativeLayout.LayoutParams cropAreaParams = (RelativeLayout.LayoutParams) cropAreaView.getLayoutParams();
			cropAreaParams.leftMargin = cropLeftThumb.getWidth() / 2;
			cropAreaParams.rightMargin = cropLeftThumb.getWidth() / 2;
			cropAreaView.setLayoutParams(cropAreaParams);

			RelativeLayout.LayoutParams cropProgressParams = (RelativeLayout.LayoutParams) cropProgressView.getLayoutParams();
			cropProgressParams.leftMargin = cropLeftThumb.getWidth() / 2;
			cropProgressParams.rightMargin = cropLeftThumb.getWidth() / 2;
			cropProgressView.setLayoutParams(cropProgressParams);
		}
		handler.removeMessages(257);
		handler.sendEmptyMessageDelayed(257, 30);
	}

	/**
	 * In drag paths the progress passed is the thumb's clamped pixel margin.
	 */
	public interface OnSeekListener {
		public void onSeekProgress(TimeCropSeekBar view, int progress, boolean fromUser);

		public void onSeekStart(TimeCropSeekBar view);
	}

	/**
	 * A time of -1 marks the side that did not change in the user-driven callback.
	 */
	public interface OnRangeSeekListener {
		// fromUser 是否由手势动作触发
		public void onRangeSeekingByUser(TimeCropSeekBar view, long leftTime, long rightTime, boolean fromUser);

		public void onRangeSeekFinished(TimeCropSeekBar view, long leftTime, long rightTime);

		public void onRangeSeeking(TimeCropSeekBar view, long leftTime, long rightTime);
	}

	/**
	 * INVISIBLE keeps the thumb's layout space, so its margin-based position is preserved.
	 */
	public void settotalThumbVisiable(boolean falg) {
		if (totalThumb != null) {
			if (falg) {
				totalThumb.setVisibility(View.VISIBLE);
			} else {
				totalThumb.setVisibility(View.INVISIBLE);
			}

		}
	}

	public void setcropSelectlayVisiable(boolean falg) {// 时间线
		if (cropSelectLayout != null) {
			if (falg) {
				cropSelectLayout.setVisibility(View.VISIBLE);
			} else {
				cropSelectLayout.setVisibility(View.INVISIBLE);
			}

		}
	}

	/**
	 * 重置裁剪进度条位置等 常规模式下点击进入放大缩小模式，将进度条拖动条定位至中间
	 */
	private void resetCropLayout() {
		RelativeLayout.LayoutParams cropSelectParams = (RelativeLayout.LayoutParams) cropSelectLayout.getLayoutParams();
		cropSelectParams.leftMargin = DisplayUtils.getDisplayMetrics(context).widthPixels / 2;
		cropSelectLayout.setLayoutParams(cropSelectParams);
		RelativeLayout.LayoutParams totalAreaBigParams = (RelativeLayout.LayoutParams) totalAreaViewBig.getLayoutParams();
		totalAreaBigParams.width = LayoutParams.MATCH_PARENT;
		totalAreaBigParams.height = LayoutParams.MATCH_PARENT;
		totalAreaBigParams.leftMargin = cropSelectParams.leftMargin + cropLeftThumb.getWidth() / 2;
		totalAreaViewBig.setLayoutParams(totalAreaBigParams);
	}

	/**
	 * createCropFile, progressToTime and dismissPopups are aliases that forward to getVideoFile,
	 * getTimeByProgress and dismissCtrlPopups.
	 */
	public VideoFile createCropFile(Device device) {
		return getVideoFile(device);
	}

	public VideoFile createCropFile(Device device, boolean forceFirst) {
		return getVideoFile(device, forceFirst);
	}

	public long progressToTime(int progress) {
		return getTimeByProgress(progress);
	}

	public void dismissPopups() {
		dismissCtrlPopups();
	}
}
