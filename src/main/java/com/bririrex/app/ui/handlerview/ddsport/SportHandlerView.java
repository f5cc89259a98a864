/*
 * Draws a playback overlay for sport-mode driving video in two modes: normal mode shows speed,
 * compass, elevation, mileage and average/maximum speed dials from a list of GpsRmcInfo fixes,
 * while SR mode shows a moving track, g-sensor and pitch views plus timed driving-event prompts
 * from an SR_S_FEATURE_INFO. Callers load data with setNormalData or setSrData, whose statistics
 * and points are built in a BackgroundTask, then drive playback with
 * seekNormalData/showNormalPoint or with showSrFrame once per frame. Every visible change goes
 * through messageHandler, whose what codes include the SR event types themselves. Each accepted
 * layout size rescales margins, sizes and text by maxWScale and reloads the current data.
 */
package com.bririrex.app.ui.handlerview.ddsport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.bz.ddsport.sportfile.SportFileUtils;
import com.bririrex.app.sdk.bz.gps.model.GpsRmcInfo;
import com.bririrex.app.sdk.bz.gps.model.SensorData;
import com.bririrex.app.sdk.bz.cluster.VLatLng;
import com.bririrex.app.sdk.map.coord.MapUtils;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.jni.model.output.SR_S_FEATURE_INFO;
import com.bririrex.app.sdk.jni.model.output.SR_S_RES_BUF;
import com.bririrex.app.sdk.jni.model.output.SR_S_RES_INFO;
import com.bririrex.app.sdk.utils.ImageUtils;
import com.bririrex.app.sdk.utils.LengthUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.task.BackgroundTask;
import com.bririrex.app.ui.helper.DisplayUtils;
import com.bririrex.app.ui.widget.ddsport.view2.SportGsensorView;
import com.bririrex.app.ui.widget.ddsport.view2.SportPicthAngleView;
import com.bririrex.app.ui.widget.ddsport.view2.SportTrackView;
import com.bririrex.app.ui.widget.dial.LandscapeAverageSpeedCircleView;
import com.bririrex.app.ui.widget.dial.LandscapeCompassDialView;
import com.bririrex.app.ui.widget.dial.LandscapeDriveSpeedDialView;
import com.bririrex.app.ui.widget.dial.LandscapeMaxSpeedCircleView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class SportHandlerView extends RelativeLayout {
    private static final String    TAG                 = "SportHandlerView";

    // SR事件类型，同时用作消息what
    private static final int EVENT_SPEED_UP = 1;
    private static final int EVENT_SPEED_DOWN = 2;
    private static final int EVENT_TURN_RIGHT = 3;
    private static final int EVENT_TURN_LEFT = 4;
    private static final int EVENT_SHIFT_RIGHT = 7;
    private static final int EVENT_SHIFT_LEFT = 8;

    /**
     * Handler-only message codes, kept outside the EVENT_ values 1 to 8 because event types are
     * posted to the same messageHandler and dispatched by the same switch; a new code must not
     * collide with any SR event type.
     */
    private static final int MSG_RESET_SPEED_UP = 10;
    private static final int MSG_CYCLE_SPEED_UP = 11;
    private static final int MSG_RESET_SPEED_DOWN = 12;
    private static final int MSG_CYCLE_SPEED_DOWN = 13;
    private static final int MSG_HIDE_EVENT_ICON = 20;
    private static final int MSG_SHOW_TOTAL = 21;
    private static final int MSG_HIDE_TOTAL = 22;
    private static final int MSG_HIDE_EVENT_TEXT = 23;
    private static final int MSG_SHOW_NORMAL_VIEW = 65537;
    private static final int MSG_SHOW_SENSOR_VIEW = 65538;

    /** 参考屏幕长边尺寸 */
    private float                  referenceWidth      = 1920f;

    /**
     * Ratio of this view's width to the longer screen edge, set by setViewWidthAndHight;
     * scaleViews brings margins, sizes, paddings and text sizes from the previously applied scale
     * to it and passes it to the dial and track views. Stays 1.0 until a width and height of at
     * least 50 arrive.
     */
    private float                  maxWScale           = 1.0f;
    /** Scale already applied to the child layouts; scaleViews applies only the change from it. */
    private float                  appliedWScale       = 1.0f;
    /** Ratio of maxWScale to appliedWScale used by the layout, padding and text helpers. */
    private float                  stepWScale          = 1.0f;
    private View rootView;
    public SportGsensorView        gsensorView;                                                  // 加速度视图
    public SportTrackView          trackView;                                                   // 轨迹视图
    public SportTrackView totalTrackView;
    /** 运动型DD事件提示标题布局 */
    private View                   eventTitleLayout;
    private TextView               event1Text;
    private TextView               event2Text;
    private TextView               eventText3;
    private TextView               eventTitleText;
    private TextView               eventTimeText;
    private ImageView eventStatusImage;
    private RelativeLayout totalLayout;
    private TextView totalTitle;
    private TextView totalTurnLeftTitle;
    private TextView totalTurnLeftValue;
    private TextView totalTurnRightTitle;
    private TextView totalTurnRightValue;
    private TextView totalShiftLeftTitle;
    private TextView totalShiftLeftValue;
    private TextView totalShiftRightTitle;
    private TextView totalShiftRightValue;
    private TextView totalSpeedUpTitle;
    private TextView totalSpeedUpValue;
    private TextView totalSpeedDownTitle;
    private TextView totalSpeedDownValue;
    private TextView totalTimeTitle;
    private TextView totalTimeValue;
    private int                    eventDisplayMillis  = 2000;                                  // 事件显示时间(毫秒)
    /**
     * Round-robin counter for the three event text slots; showEventStatus increments it before
     * use, so after resetEventState sets it to 0 the next event lands in event1Text.
     */
    private int                    eventIndex;

    /**
     * Set once an event starting at frame 0 has been shown during the first ten frames, so
     * showEventsAt does not repeat it on every early frame; cleared by resetEventState.
     */
    private boolean eventShown;

    /**
     * Events left after merging in buildEventPoints and the frame-range check in addEventPoint;
     * showEventsAt scans it on every SR frame. Cleared at the start of each setSrData.
     */
    private List<SR_S_RES_INFO> srEventList = new ArrayList<>();
    private RelativeLayout sportNormalLayout;
    private boolean fixationView; // 是否固定视图
    private LinearLayout elevationLayout;
    private TextView elevationText;
    private TextView elevationUnitText;
    private LinearLayout mileageLayout;
    private TextView mileageText;
    private TextView mileageUnitText;
    private LandscapeDriveSpeedDialView driveSpeedView;
    private SportTrackView driveTrackView;
    private LandscapeAverageSpeedCircleView averageSpeedView;
    private LandscapeMaxSpeedCircleView maxSpeedView;
    private SportGsensorView sensorDialView;
    private LandscapeCompassDialView compassDialView;
    private ImageView elevationImage;
    private ImageView sportTimeImage;
    private ImageView mileageImage;
    private LinearLayout sportElevationLayout;
    private LinearLayout sportTimeLayout;
    private LinearLayout sportMileageLayout;
    private TextView timeText;
    private int   sportType        = 0;                                                           // 运动类型 0:普通数据,1:SR数据
    //sr事件图片
    private ImageView upImage1;
    private ImageView upImage2;
    private ImageView upImage3;
    private ImageView upImage4;
    private LinearLayout speedUpStatusLayout;
    private ImageView downImage1;
    private ImageView downImage2;
    private ImageView downImage3;
    private ImageView downImage4;
    private LinearLayout speedDownStatusLayout;
    private LayoutParams speedUpParams;
    private int   speedUpBaseMargin   = 0;
    public SportPicthAngleView pitchAngleView;
    /**
     * False from the start of setSrData until its onPostExecute has handed the points to the
     * views; showSrFrame does nothing meanwhile.
     */
    private boolean srDataReady;
    /** Incremented by each setSrData; only the latest load applies its results. */
    private int srLoadId;
    /**
     * Fixes for normal mode, owned by this view: setNormalData clears and refills it, so the
     * caller's list is copied in rather than kept.
     */
    private List<GpsRmcInfo> normalTrackList;
    /**
     * Set inside setSrData's background step and again before buildEventPoints reads it, and
     * cleared by clearTrackData; while non-null, a size change reloads SR data instead of normal
     * data.
     */
    private SR_S_FEATURE_INFO srFeatureInfo;
    private long   createTime;                                                                     // 视频开始时间，毫秒
    private long   videoDuration;                                                                  // 视频时长，毫秒
    /**
     * -1 means the speed-up animation is idle; otherwise it counts SR frames shown in the current
     * speedUpCycle, advanced by advanceSpeedUpFrame.
     */
    private int    speedUpFrameIndex  = -1;
    /**
     * Step number of the speed-up animation; animateSpeedUp maps it modulo 12 to which arrow is
     * revealed or whether the panel moves.
     */
    private int    speedUpCycle;
    /**
     * Same role as speedUpFrameIndex for the speed-down animation: -1 idle, else frames counted in
     * the current speedDownCycle.
     */
    private int    speedDownFrame     = -1;
    private int    speedDownCycle;
    /**
     * Events whose startTime lies less than this distance after the current anchor event are
     * collapsed to one in buildEventPoints.
     */
    private int mergeWindowMillis = 1500;
    /**
     * Per-type totals of the events kept after merging, counted in addEventPoint and shown by
     * revealTotalPanel; setSrData zeroes them before each load.
     */
    private int   turnLeftCount;
    private int   turnRightCount;
    private int   shiftLeftCount;
    private int   shiftRightCount;
    private int   speedUpCount;
    private int   speedDownCount;

    /**
     * Every visible change runs from this handler, so the methods that only post messages take
     * effect in posting order. The what values mix the EVENT_ types, which show a prompt and start
     * or step an animation, with the MSG_ codes for resets, hiding and mode switches.
     */
    private WeakHandler<SportHandlerView> messageHandler         = new WeakHandler<SportHandlerView>(this) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // A speed event first draws its animation for the current cycle (cycle 0 reveals
                // the first arrow or the speed-down panel), then writes the time into the next
                // event text slot.
                case EVENT_SPEED_UP:
                    animateSpeedUp();
                    showEventStatus((String)msg.obj,EVENT_SPEED_UP);
                    break;
                case EVENT_SPEED_DOWN:
                    animateSpeedDown();
                    showEventStatus((String)msg.obj,EVENT_SPEED_DOWN);
                    break;
                // Turn and lane-change events also show the large centre icon, which hides itself
                // after eventDisplayMillis.
                case EVENT_TURN_RIGHT://sr 右急转弯
                    showEventIcon(true,EVENT_TURN_RIGHT);
                    showEventStatus((String)msg.obj,EVENT_TURN_RIGHT);
                    break;
                case EVENT_TURN_LEFT://sr 左急转弯
                    showEventIcon(true,EVENT_TURN_LEFT);
                    showEventStatus((String)msg.obj,EVENT_TURN_LEFT);
                    break;
                case EVENT_SHIFT_RIGHT:
                    showEventIcon(true,EVENT_SHIFT_RIGHT);
                    showEventStatus((String)msg.obj,EVENT_SHIFT_RIGHT);
                    break;
                case EVENT_SHIFT_LEFT:
                    showEventIcon(true,EVENT_SHIFT_LEFT);
                    showEventStatus((String)msg.obj,EVENT_SHIFT_LEFT);
                    break;
                // Returns the speed-up panel to its inflation-time state: all arrows hidden,
                // bottom margin back to speedUpBaseMargin and full opacity, undoing the steps made
                // by moveSpeedUpPanel.
                case MSG_RESET_SPEED_UP:
                    upImage1.setVisibility(INVISIBLE);
                    upImage2.setVisibility(INVISIBLE);
                    upImage3.setVisibility(INVISIBLE);
                    upImage4.setVisibility(INVISIBLE);
                    // 重置给底部边距赋值
                    speedUpParams.bottomMargin = speedUpBaseMargin;
                    speedUpStatusLayout.setLayoutParams(speedUpParams);
                    speedUpStatusLayout.setAlpha(1.0f);
                    break;
                case MSG_CYCLE_SPEED_UP:
                    animateSpeedUp();
                    break;
                // Hides the speed-down panel and re-shows the four arrows that animateSpeedDown
                // hid one per cycle, so the next run starts full.
                case MSG_RESET_SPEED_DOWN:
                    speedDownStatusLayout.setVisibility(GONE);
                    downImage1.setVisibility(VISIBLE);
                    downImage2.setVisibility(VISIBLE);
                    downImage3.setVisibility(VISIBLE);
                    downImage4.setVisibility(VISIBLE);
                    break;
                case MSG_CYCLE_SPEED_DOWN:
                    animateSpeedDown();
                    break;
                case MSG_HIDE_EVENT_ICON:
                    showEventIcon(false,0);
                    break;
                case MSG_SHOW_TOTAL: // 运动模式 合并事件视图
                    revealTotalPanel();
                    break;
                case MSG_HIDE_TOTAL: // 运动模式 隐藏统计视图
                    // Also clears the backdrop that revealTotalPanel set on rootView.
                    totalLayout.setVisibility(INVISIBLE);
                    rootView.setBackgroundColor(Color.TRANSPARENT);
                    break;
                case MSG_HIDE_EVENT_TEXT:
                    setEventTextVisible(false);
                    break;
                case MSG_SHOW_NORMAL_VIEW: // 运动模式 隐藏传感器数据
                    setEventTextVisible(false);
                    pitchAngleView.setVisibility(GONE);
                    trackView.setVisibility(GONE);
                    gsensorView.setVisibility(GONE);
                    eventTitleLayout.setVisibility(GONE);
                    sportNormalLayout.setVisibility(VISIBLE) ;
                    break;
                case MSG_SHOW_SENSOR_VIEW: // 运动模式 显示传感器数据
                    // Reads createTime when the message is handled, so a value stored just before
                    // posting, as setCreateTime does, is the one shown.
                    eventTimeText.setText(SportFileUtils.formatTime(createTime,"MMM dd.yyyy H:mm:ss"));
                    pitchAngleView.setVisibility(VISIBLE);
                    trackView.setVisibility(VISIBLE);
                    gsensorView.setVisibility(VISIBLE);
                    eventTitleLayout.setVisibility(VISIBLE);
                    sportNormalLayout.setVisibility(GONE) ;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * All three constructors inflate the same layout through initViews, so the view behaves the
     * same whether built from code or XML.
     */
    public SportHandlerView(Context context) {
        super(context);
        initViews(context);
    }

    public SportHandlerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public SportHandlerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public void setFixationView(boolean isFixation) {
        this.fixationView = isFixation;
    }

    /**
     * Inflates the layout into this view and caches every child it later scales or updates; any
     * view named in scaleViews must be looked up here, or it is null there.
     */
    private void initViews(Context context) {
        inflate(context, R.layout.sr_sport_handler_view_layout, this);
        rootView = findViewById(R.id.root);
        // The root starts hidden and is only made visible by scaleViews, that is after the first
        // accepted size in setViewWidthAndHight.
        rootView.setVisibility(GONE);
        gsensorView = (SportGsensorView) findViewById(R.id.sport_gsensor_view);
        pitchAngleView = (SportPicthAngleView) findViewById(R.id.sport_pitch_view);
        trackView = (SportTrackView) findViewById(R.id.ddtrackview);
        totalTrackView = findViewById(R.id.total_track_view);
        // totalTrackView draws the whole route with event markers for the summary panel, while
        // trackView follows playback.
        totalTrackView.setTotalTrack(true);
        eventTitleLayout = findViewById(R.id.event_title_layout);
        event1Text = (TextView) findViewById(R.id.event_1);
        event2Text = (TextView) findViewById(R.id.event_2);
        eventText3 = (TextView) findViewById(R.id.event_3);
        eventTitleText = (TextView) findViewById(R.id.event_title);
        eventTimeText = (TextView) findViewById(R.id.event_time);
        eventStatusImage = (ImageView) findViewById(R.id.event_status_img);

        // 合并统计视图
        totalLayout = (RelativeLayout) findViewById(R.id.total_layout);
        loadTotalBackground(context);
        totalTitle = (TextView) findViewById(R.id.total_title);
        totalTurnLeftTitle = (TextView) findViewById(R.id.total_turn_left_num_title);
        totalTurnLeftValue = (TextView) findViewById(R.id.total_turn_left_num_value);
        totalTurnRightTitle = (TextView) findViewById(R.id.total_turn_right_num_title);
        totalTurnRightValue = (TextView) findViewById(R.id.total_turn_right_num_value);
        totalShiftLeftTitle = (TextView) findViewById(R.id.total_shift_left_num_title);
        totalShiftLeftValue = (TextView) findViewById(R.id.total_shift_left_num_value);
        totalShiftRightTitle = (TextView) findViewById(R.id.total_shift_right_num_title);
        totalShiftRightValue = (TextView) findViewById(R.id.total_shift_right_num_value);
        totalSpeedUpTitle = (TextView) findViewById(R.id.total_speed_up_num_title);
        totalSpeedUpValue = (TextView) findViewById(R.id.total_speed_up_num_value);
        totalSpeedDownTitle = (TextView) findViewById(R.id.total_speed_down_num_title);
        totalSpeedDownValue = (TextView) findViewById(R.id.total_speed_down_num_value);
        totalTimeTitle = (TextView) findViewById(R.id.total_time_num_title);
        totalTimeValue = (TextView) findViewById(R.id.total_time_num_value);


        // 里程，海拔
        elevationLayout = (LinearLayout) findViewById(R.id.tv_elevation_layout);
        mileageLayout = (LinearLayout) findViewById(R.id.tv_mileage_layout);


        sportElevationLayout = (LinearLayout) findViewById(R.id.sport_elevation_layout);
        sportTimeLayout = (LinearLayout) findViewById(R.id.sport_time_layout);
        sportMileageLayout = (LinearLayout) findViewById(R.id.sport_mileage_layout);
        sportNormalLayout = (RelativeLayout) findViewById(R.id.sport_normal_layout);
        elevationImage = (ImageView) findViewById(R.id.sport_elevation_img);
        sportTimeImage = (ImageView) findViewById(R.id.sport_time_img);
        mileageImage = (ImageView) findViewById(R.id.sport_mileage_img);
        elevationText = (TextView) findViewById(R.id.tv_elevation);
        timeText = (TextView) findViewById(R.id.tv_time);
        mileageText = (TextView) findViewById(R.id.tv_mileage);
        elevationUnitText = (TextView) findViewById(R.id.tv_elevation_unit);
        mileageUnitText = (TextView) findViewById(R.id.tv_mileage_unit);

        driveSpeedView = (LandscapeDriveSpeedDialView) findViewById(R.id.drive_speed_view);
        driveTrackView = (SportTrackView) findViewById(R.id.drive_track_view);
        driveTrackView.setVisibility(GONE);
        averageSpeedView = (LandscapeAverageSpeedCircleView) findViewById(R.id.average_speed_circle_view);
        maxSpeedView = (LandscapeMaxSpeedCircleView) findViewById(R.id.average_max_speed_circle_view);
        sensorDialView = (SportGsensorView) findViewById(R.id.sensor_dial_view);
        compassDialView = (LandscapeCompassDialView) findViewById(R.id.compass_dial_view);
        //sr事件图片
        upImage1 = (ImageView) findViewById(R.id.up_img1);
        upImage2 = (ImageView) findViewById(R.id.up_img2);
        upImage3 = (ImageView) findViewById(R.id.up_img3);
        upImage4 = (ImageView) findViewById(R.id.up_img4);
        speedUpStatusLayout = (LinearLayout) findViewById(R.id.speed_up_status_layout);
        speedUpParams = (LayoutParams) speedUpStatusLayout.getLayoutParams();
        // The same LayoutParams object is kept and edited in place by moveSpeedUpPanel; its bottom
        // margin at inflation is saved so MSG_RESET_SPEED_UP can restore it.
        speedUpBaseMargin = speedUpParams.bottomMargin;
        downImage1 = (ImageView) findViewById(R.id.down_img1);
        downImage2 = (ImageView) findViewById(R.id.down_img2);
        downImage3 = (ImageView) findViewById(R.id.down_img3);
        downImage4 = (ImageView) findViewById(R.id.down_img4);
        speedDownStatusLayout = (LinearLayout) findViewById(R.id.speed_down_status_layout);
    }

    /**
     * Uses the bitmap from ImageUtils.loadResourceBitmap when it returns one, otherwise falls back
     * to setting the drawable resource directly.
     */
    private void loadTotalBackground(Context context) {
        Bitmap background = ImageUtils.loadResourceBitmap(context, R.drawable.sport_event_total_bg, 2);
        if (background != null) {
            totalLayout.setBackgroundDrawable(new BitmapDrawable(background));
            return;
        }
        totalLayout.setBackgroundResource(R.drawable.sport_event_total_bg);
    }

    /**
     * 设置顶部标题布局位置
     *
     * @param margin
     */
    public void setTitleLayout(int margin) {
        Logger.d(TAG, "setTitleLayout:" + margin);
        // Both the SR title bar and the normal-mode panel get the same top margin, so whichever
        // mode is showing starts at the same height.
        LayoutParams p = (LayoutParams) eventTitleLayout.getLayoutParams();
        p.topMargin = margin;
        eventTitleLayout.setLayoutParams(p);
        // 普通布局顶部对齐
        p = (LayoutParams) sportNormalLayout.getLayoutParams();
        p.topMargin = margin;
        sportNormalLayout.setLayoutParams(p);
    }

    /**
     * 设置右侧视图的右边距
     *
     * @param margin
     */
    public void setRightLayout(int margin) {
        Logger.d(TAG, "setRightLayout:" + margin);
        // Zero or negative margins are ignored and leave the current right margins of the pitch
        // and compass views as they are.
        if (margin < 1) return;
        LayoutParams p = (LayoutParams) pitchAngleView.getLayoutParams();
        p.rightMargin = margin;
        pitchAngleView.setLayoutParams(p);

        p = (LayoutParams) compassDialView.getLayoutParams();
        p.rightMargin = margin;
        compassDialView.setLayoutParams(p);
    }

    public void setSportType(int type) {
        sportType = type;
        int what = (sportType == 1) ? MSG_SHOW_SENSOR_VIEW : MSG_SHOW_NORMAL_VIEW;
        // Only one mode-switch message of the chosen kind stays queued: a pending copy is removed
        // before a new one is sent, and the handler applies the latest.
        messageHandler.removeMessages(what);
        int msgId = (sportType != 1) ? MSG_SHOW_NORMAL_VIEW : MSG_SHOW_SENSOR_VIEW;
        messageHandler.sendEmptyMessage(msgId);
        // The type is also forwarded to both SportGsensorView instances, the SR one and the
        // normal-mode dial.
        if (sensorDialView != null) {
            sensorDialView.setSportType(type);
        }
        if (gsensorView != null) {
            gsensorView.setSportType(type);
        }
    }

    /**
     * 设置是否需要显示轨迹
     *
     * @param need
     */
    public void setNeedShowTrack(boolean need) {
        if (trackView != null) {
            trackView.setNeedShowTrack(need);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    }

    /**
     * Every assignment of layout params also resizes the content; WRAP_CONTENT and MATCH_PARENT
     * are negative, so they fall below the 50 px threshold in setViewWidthAndHight and cause no
     * rescale.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);

        setViewWidthAndHight(params.width, params.height);
    }

    /**
     * Scales the overlay to a given width: maxWScale is the width over the longer screen edge,
     * e.g. 960 on a 1920x1080 display gives 0.5. It then reloads whichever data set is present so
     * the child views rebuild, and calls scaleViews. Ignored when either side is under 50 or
     * fixationView is set.
     */
    public void setViewWidthAndHight(float w, float h) {
        if (w < 50 || h < 50 || fixationView) return;
        DisplayMetrics dm = DisplayUtils.getRealDisplayMetrics(getContext());
        int screenW = Math.max(dm.widthPixels, dm.heightPixels);
        maxWScale = w / screenW;
        if (screenW < referenceWidth) {
        }
        // SR data is checked first, so it wins when both sets are loaded.
        if (srFeatureInfo != null) {
            setSrData(srFeatureInfo, createTime);
        }
        else if (normalTrackList != null) {
            // 传副本：setNormalData 会先清空 normalTrackList
            setNormalData(new ArrayList<>(normalTrackList));
        }
        // scaleViews multiplies the current sizes by the change from the previously applied
        // scale, so two calls at 0.5 leave a 40 px margin at 20 px.
        scaleViews();
        Log.v("SportHandlerView", "sport onSizeChanged" + w + " " + h + " maxWScale=" + maxWScale);
    }

    /**
     * Applies maxWScale to every child: dial, track and sensor views get it through setMaxWScale
     * for their own drawing, and the rest have layout params, text sizes and paddings multiplied.
     * The helper is chosen by the child's parent: children of a RelativeLayout use
     * setViewRelativeLayoutParams, children of a LinearLayout use setViewLinearLayoutParams,
     * because each casts to its parent's params type.
     */
    private void scaleViews() {
        // First point at which the overlay becomes visible.
        rootView.setVisibility(VISIBLE);
        stepWScale = maxWScale / appliedWScale;
        appliedWScale = maxWScale;
        gsensorView.setMaxWScale(maxWScale);
        trackView.setMaxWScale(maxWScale);
        pitchAngleView.setMaxWScale(maxWScale);
        totalTrackView.setMaxWScale(maxWScale);

        setViewRelativeLayoutParams(gsensorView);
        setViewRelativeLayoutParams(pitchAngleView);
        setViewRelativeLayoutParams(eventStatusImage);
        setViewRelativeLayoutParams(trackView);
        setViewLinearLayoutParams(totalTrackView);

        setViewLinearLayoutParams(event1Text);
        setViewLinearLayoutParams(event2Text);
        setViewLinearLayoutParams(eventText3);
        setViewLinearLayoutParams(eventTitleText);
        setViewLinearLayoutParams(eventTimeText);
        setTextSize(event1Text);
        setTextSize(event2Text);
        setTextSize(eventText3);
        setTextSize(eventTitleText);
        setTextSize(eventTimeText);

        // Only the three event text slots have their padding scaled; other views keep their
        // inflated padding.
        setViewPadding(event1Text);
        setViewPadding(event2Text);
        setViewPadding(eventText3);

        scaleTotalViews();

        driveSpeedView.setMaxWScale(maxWScale);
        driveTrackView.setMaxWScale(maxWScale);
        averageSpeedView.setMaxWScale(maxWScale);
        maxSpeedView.setMaxWScale(maxWScale);
        sensorDialView.setMaxWScale(maxWScale);
        compassDialView.setMaxWScale(maxWScale);

        setViewLinearLayoutParams(elevationImage);
        setViewLinearLayoutParams(sportTimeImage);
        setViewLinearLayoutParams(mileageImage);
        setTextSize(elevationText);
        setTextSize(timeText);
        setTextSize(mileageText);
        setTextSize(elevationUnitText);
        setTextSize(mileageUnitText);

        setViewRelativeLayoutParams(driveSpeedView);
        setViewRelativeLayoutParams(driveTrackView);
        setViewLinearLayoutParams(averageSpeedView);
        setViewLinearLayoutParams(maxSpeedView);
        setViewRelativeLayoutParams(sensorDialView);
        setViewRelativeLayoutParams(compassDialView);

        setViewLinearLayoutParams(timeText);
        setViewLinearLayoutParams(elevationLayout);
        setViewLinearLayoutParams(mileageLayout);

        setViewLinearLayoutParams(sportElevationLayout);
        setViewLinearLayoutParams(sportTimeLayout);
        setViewLinearLayoutParams(sportMileageLayout);


        setViewRelativeLayoutParams(speedUpStatusLayout);
        setViewRelativeLayoutParams(speedDownStatusLayout);
        setViewLinearLayoutParams(upImage1);
        setViewLinearLayoutParams(upImage2);
        setViewLinearLayoutParams(upImage3);
        setViewLinearLayoutParams(upImage4);
        setViewLinearLayoutParams(downImage1);
        setViewLinearLayoutParams(downImage2);
        setViewLinearLayoutParams(downImage3);
        setViewLinearLayoutParams(downImage4);
    }

    /**
     * Scales the summary panel and each title/value pair in it; the panel and its title sit in a
     * RelativeLayout while the row text views sit in LinearLayouts.
     */
    private void scaleTotalViews() {
        setViewRelativeLayoutParams(totalLayout);
        setViewRelativeLayoutParams(totalTitle);
        setTextSize(totalTitle);

        setViewLinearLayoutParams(totalTurnLeftTitle);
        setViewLinearLayoutParams(totalTurnLeftValue);
        setTextSize(totalTurnLeftTitle);
        setTextSize(totalTurnLeftValue);

        setViewLinearLayoutParams(totalTurnRightTitle);
        setViewLinearLayoutParams(totalTurnRightValue);
        setTextSize(totalTurnRightTitle);
        setTextSize(totalTurnRightValue);

        setViewLinearLayoutParams(totalShiftLeftTitle);
        setViewLinearLayoutParams(totalShiftLeftValue);
        setTextSize(totalShiftLeftTitle);
        setTextSize(totalShiftLeftValue);

        setViewLinearLayoutParams(totalShiftRightTitle);
        setViewLinearLayoutParams(totalShiftRightValue);
        setTextSize(totalShiftRightTitle);
        setTextSize(totalShiftRightValue);

        setViewLinearLayoutParams(totalSpeedUpTitle);
        setViewLinearLayoutParams(totalSpeedUpValue);
        setTextSize(totalSpeedUpTitle);
        setTextSize(totalSpeedUpValue);

        setViewLinearLayoutParams(totalSpeedDownTitle);
        setViewLinearLayoutParams(totalSpeedDownValue);
        setTextSize(totalSpeedDownTitle);
        setTextSize(totalSpeedDownValue);

        setViewLinearLayoutParams(totalTimeTitle);
        setViewLinearLayoutParams(totalTimeValue);
        setTextSize(totalTimeTitle);
        setTextSize(totalTimeValue);

    }

    /**
     * Casts to RelativeLayout.LayoutParams, so it throws ClassCastException for a view whose
     * parent is not a RelativeLayout. Each int field is multiplied by the float scale and
     * truncated toward zero by the compound assignment, e.g. a 45 px margin at 0.5 becomes 22.
     */
    private void setViewRelativeLayoutParams(View view) {
        LayoutParams p = (LayoutParams) view.getLayoutParams();
        p.leftMargin *= stepWScale;
        p.rightMargin *= stepWScale;
        p.topMargin *= stepWScale;
        p.bottomMargin *= stepWScale;
        p.width *= stepWScale;
        p.height *= stepWScale;
        view.setLayoutParams(p);
    }

    /**
     * Same scaling as setViewRelativeLayoutParams for children of a LinearLayout; weight and
     * gravity in these params are left unchanged.
     */
    private void setViewLinearLayoutParams(View view) {
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) view.getLayoutParams();
        p.leftMargin *= stepWScale;
        p.rightMargin *= stepWScale;
        p.topMargin *= stepWScale;
        p.bottomMargin *= stepWScale;
        p.width *= stepWScale;
        p.height *= stepWScale;
        view.setLayoutParams(p);
    }

    /**
     * Multiplies all four paddings by stepWScale and truncates each to int, e.g. 15 px at 0.5
     * becomes 7.
     */
    private void setViewPadding(View view) {
        int pLeft = view.getPaddingLeft();
        int pTop = view.getPaddingTop();
        int pRight = view.getPaddingRight();
        int pButtom = view.getPaddingBottom();
        view.setPadding((int) (pLeft * stepWScale), (int) (pTop * stepWScale), (int) (pRight * stepWScale), (int) (pButtom * stepWScale));
        Logger.d(TAG, "pleft:" + pLeft + " ptop:" + pTop + " pright:" + pRight + " pbuttom:" + pButtom + " maxWScale:" + maxWScale);
    }

    private void setTextSize(TextView textView) {
        // getTextSize returns pixels, so the new size is set in pixels too; the default sp unit
        // would apply display scaling a second time. A 36 px title at 0.5 becomes 18 px.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * stepWScale);
    }

    /**
     * Rotates each new entry through the three text slots by eventIndex modulo 3: indexes 1, 2, 3,
     * 4 fill event1Text, event2Text, eventText3, then event1Text again, so the oldest of three
     * visible entries is overwritten.
     */
    private void showEventStatus(String time, int eventType) {
        eventIndex++;
        int index = eventIndex % 3;
        if (index == 1) {
            setEventText(event1Text, time, eventType);
        }
        if (index == 2) {
            setEventText(event2Text, time, eventType);
        }
        if (index == 0) {
            setEventText(eventText3, time, eventType);
        }
        Logger.d(TAG, "setEventStatusShow index:" + index + " event:" +eventType);
    }

    /**
     * Hidden slots are GONE, and setEventText re-shows a slot only when it writes into it.
     */
    private void setEventTextVisible(boolean isShow){
        event1Text.setVisibility(isShow?VISIBLE:GONE);
        event2Text.setVisibility(isShow?VISIBLE:GONE);
        eventText3.setVisibility(isShow?VISIBLE:GONE);
    }

    /**
     * Hiding goes through the handler, so it runs after event messages already queued; the counter
     * and the frame-0 guard reset immediately.
     */
    private void resetEventState(){
        messageHandler.sendEmptyMessage(MSG_HIDE_EVENT_TEXT);
        eventIndex = 0;
        eventShown = false;
    }

    /**
     * Writes the event time into a slot with the type's small icon on the right; an unknown type
     * leaves the slot untouched, including its visibility.
     */
    private void setEventText(TextView textView, String time, int eventType) {
        Drawable drawable = null;
        if (eventType == EVENT_TURN_LEFT) {
            drawable = getResources().getDrawable(R.drawable.sport_event_turn_left);
        } else if (eventType == EVENT_TURN_RIGHT) {
            drawable = getResources().getDrawable(R.drawable.sport_event_turn_right);
        } else if (eventType == EVENT_SHIFT_LEFT) {
            drawable = getResources().getDrawable(R.drawable.sport_event_shift_left);
        } else if (eventType == EVENT_SHIFT_RIGHT) {
            drawable = getResources().getDrawable(R.drawable.sport_event_shift_right);
        }else if (eventType == EVENT_SPEED_UP) {
            drawable = getResources().getDrawable(R.drawable.sport_event_speed_up);
        }else if (eventType == EVENT_SPEED_DOWN) {
            drawable = getResources().getDrawable(R.drawable.sport_event_speed_down);
        }
        if (drawable != null) {
            if (textView.getVisibility() == GONE) {
                textView.setVisibility(VISIBLE);
            }
            // setCompoundDrawables draws with the drawable's own bounds, so they are set to its
            // minimum size first; without bounds the icon is not drawn.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            textView.setCompoundDrawables(null, null, drawable, null);
            textView.setTag(true);
            textView.setText(time);
        }
    }

    /**
     * Only turn and lane-change types have a centre image; other types with show set keep the
     * previous image but still reveal it and restart its timer.
     */
    private void showEventIcon(boolean show , int eventType){
        if(show){
            if (eventType == EVENT_TURN_LEFT) {
                eventStatusImage.setImageResource(R.drawable.sport_event_turn_left_mid);
            } else if (eventType == EVENT_TURN_RIGHT) {
                eventStatusImage.setImageResource(R.drawable.sport_event_turn_right_mid);
            } else if (eventType == EVENT_SHIFT_LEFT) {
                eventStatusImage.setImageResource(R.drawable.sport_event_shift_left_mid);
            } else if (eventType == EVENT_SHIFT_RIGHT) {
                eventStatusImage.setImageResource(R.drawable.sport_event_shift_right_mid);
            }
            if(eventStatusImage.getVisibility() == GONE){
                eventStatusImage.setVisibility(VISIBLE);
            }
            // Each new event restarts the hide timer, so the icon stays up until
            // eventDisplayMillis (2000 ms) after the latest event.
            messageHandler.removeMessages(MSG_HIDE_EVENT_ICON);
            messageHandler.sendEmptyMessageDelayed(MSG_HIDE_EVENT_ICON,eventDisplayMillis);
        }else{
            if(eventStatusImage.getVisibility() == VISIBLE){
                eventStatusImage.setVisibility(GONE);
            }
        }
    }

    /**
     * Fills the summary panel only when it is INVISIBLE, the state MSG_HIDE_TOTAL leaves it in, so
     * repeated show requests while it is visible do nothing. Counts come from the last setSrData.
     */
    private void revealTotalPanel() {
        if (totalLayout.getVisibility() == View.INVISIBLE) {
            // Duration is shown in whole seconds by integer division, e.g. 65400 ms becomes "65s".
            totalTimeValue.setText(videoDuration / 1000 + "s");
            // The root background is tinted while the summary is up and set back to transparent by
            // MSG_HIDE_TOTAL.
            rootView.setBackgroundColor(Color.parseColor("#80000000"));
            totalLayout.setVisibility(View.VISIBLE);
            totalTurnLeftValue.setText(turnLeftCount + "");
            totalTurnRightValue.setText(turnRightCount + "");
            totalShiftLeftValue.setText(shiftLeftCount + "");
            totalShiftRightValue.setText(shiftRightCount + "");
            totalSpeedUpValue.setText(speedUpCount + "");
            totalSpeedDownValue.setText(speedDownCount + "");
        }
    }

    /**
     * 设置事件显示
     *
     * @param time
     * @param level
     */
    public void setEventVisibility(String time, int level) {
        // Entry point for one event prompt. A speed-up or speed-down level starts that animation
        // only when it is idle (frame -1) and cancels the other, so a repeated event does not
        // restart a running animation. Any other level stops whichever speed animation runs,
        // speed-up checked first. The level is then posted as the message what with the time text,
        // so it must be one of the EVENT_ types; a value equal to a MSG_ code would run that
        // code's branch instead.
        Logger.d(TAG, "setEventVisibility:" + level);
        // 翻转加减速，根据状态值
        if (level == EVENT_SPEED_UP) {
            if(speedUpFrameIndex == -1) {
                messageHandler.removeMessages(MSG_CYCLE_SPEED_UP);
                messageHandler.sendEmptyMessage(MSG_RESET_SPEED_UP);
                speedUpFrameIndex = 0;
                speedUpCycle = 0;
                resetSpeedDown();
            }
        } else if (level == EVENT_SPEED_DOWN) {
            if(speedDownFrame == -1) {
                messageHandler.removeMessages(MSG_CYCLE_SPEED_DOWN);
                messageHandler.sendEmptyMessage(MSG_RESET_SPEED_DOWN);
                speedDownFrame = 0;
                speedDownCycle = 0;
                resetSpeedUp();
            }
        } else if (speedUpFrameIndex != -1) {
            resetSpeedUp();

        } else if (speedDownFrame != -1) {
            resetSpeedDown();
        }
        // Posted after the resets above, so the handler clears the panels before drawing cycle 0.
        Message testMessage = messageHandler.obtainMessage();
        testMessage.what = level;
        testMessage.obj = time;
        messageHandler.sendMessage(testMessage);

    }

    /**
     * Only posts; the panel is filled when the handler runs revealTotalPanel.
     */
    public void showTotalPanel(){
        messageHandler.sendEmptyMessage(MSG_SHOW_TOTAL);
    }

    /**
     * Read by revealTotalPanel for the total time and by showNormalPoint for the elapsed clock;
     * seekNormalData also overwrites it.
     */
    public void setVideoDuration(long videoDuration){
        if(this.videoDuration != videoDuration) {
            this.videoDuration = videoDuration;
        }
    }

    public void hideTotalPanel(){
        // Visibility is checked at call time, so a hide requested before a queued MSG_SHOW_TOTAL
        // has run is skipped and the panel still appears.
        if (totalLayout.getVisibility() == View.VISIBLE) {
            messageHandler.sendEmptyMessage(MSG_HIDE_TOTAL);
        }
    }

    /**
     * Drops loaded track data. Normal fixes are only removed from the list; the dials keep their
     * last values. SR data also resets the track to two origin points, clears the pitch curve,
     * stops animations and prompts, hides the summary, zeroes the gauges and nulls srFeatureInfo
     * so showSrFrame returns early.
     */
    public void clearTrackData() {
        if (normalTrackList != null) {
            normalTrackList.clear();
        }
        if (srFeatureInfo != null) {
            List<PointF> points = new ArrayList<>();
            PointF p1 = new PointF();
            points.add(p1);
            PointF p2 = new PointF();
            points.add(p2);
            trackView.setTrackData(points, true);
            pitchAngleView.reset();
            resetAll();
            gsensorView.setProgress(0.0f, 0.0f);
            pitchAngleView.setProgress(0.0f, 0.0f, 0);
            srFeatureInfo = null;
        }
    }

    /**
     * Also switches to the SR sensor layout, whose title time is formatted from this value.
     */
    public void setCreateTime(long createTime) {
        this.createTime = createTime;
        messageHandler.sendEmptyMessage(MSG_SHOW_SENSOR_VIEW);
    }

    /**
     * Removes every queued message and posted Runnable on messageHandler, including pending
     * animation steps, hide timers and showNormalPoint updates.
     */
    public void cancelPendingMessages(){
        if (messageHandler != null){
            messageHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * 设置运动非SR数据
     *
     * @param trackList
     */
    public void setNormalData(List<GpsRmcInfo> trackList) {
        // Replaces the fixes in place rather than keeping trackList, which is why
        // setViewWidthAndHight passes a copy of normalTrackList here.
        if (normalTrackList == null) {
            normalTrackList = new ArrayList<>();
        } else {
            normalTrackList.clear();
        }
        // Switches to normal mode before the statistics are ready; the dials update when the task
        // finishes.
        setSportType(0);
        if (trackList != null) {
            normalTrackList.addAll(trackList);
        }
        Logger.d(TAG, "setNormalData:" + normalTrackList.size());
        final List<GpsRmcInfo> statsList = new ArrayList<>(normalTrackList);
        final List<PointF> trackPoints = new ArrayList<>();

        // Statistics and track points are built in doInBackground and applied in onPostExecute;
        // the totals live in the task object, so each load starts from zero. They take no
        // initializer: BackgroundTask's constructor already starts doInBackground, and an
        // initializer would run after it and could reset the totals.
        new BackgroundTask() {
            float maxSpeed;
            float averageSpeed;
            float totalDistance;

            @Override
            protected void onPostExecute(Object result) {
                updateViews((Integer) result);
            }

            @Override
            protected Object doInBackground(Object param) {
                return computeStats(param);
            }

            // Walks the fixes once. Each non-null fix adds a point with x as longitude and y as
            // latitude, and may raise maxSpeed. Distance and speed are summed only between
            // consecutive fixes whose timeMillis fall in different whole seconds, so several fixes
            // in one second count once.
            protected Integer computeStats(Object param) {
                GpsRmcInfo lastRmcPoint = null;
                GpsRmcInfo previousRmcPoint = null;
                int stopCount = 0;
                int average = 0;
                for (GpsRmcInfo gpsRmc : statsList) {
                    if (gpsRmc != null) {
                        VLatLng location = gpsRmc.toLocation();
                        PointF trackPoint = new PointF((float)location.longitude, (float)location.latitude);
                        trackPoints.add(trackPoint);
                        maxSpeed = Math.max(gpsRmc.getSpeedMeters(),maxSpeed);
                        if(previousRmcPoint != null){
                            // E.g. fixes at 12000 and 12400 ms share second 12 and are skipped; a
                            // following fix at 13100 ms is measured from the 12400 ms one, since
                            // previousRmcPoint moves on every fix.
                            if(previousRmcPoint.timeMillis / 1000 != gpsRmc.timeMillis / 1000 ){
                                stopCount++;
                                double distance = MapUtils.distanceMeters(previousRmcPoint,gpsRmc);
                                // Steps of 200 m or more between counted fixes are left out of the
                                // mileage.
                                if(distance < 200) {
                                    totalDistance += distance;
                                }
                                // average is an int, so the compound assignment truncates after
                                // each add: speeds 10.6 and 12.2 give 10 then 22.
                                average+=gpsRmc.getSpeedMeters();
                            }
                        }
                        if(lastRmcPoint ==null){
                            lastRmcPoint = gpsRmc;
                        }
                        previousRmcPoint = gpsRmc;
                    }
                }
                // Integer division of the truncated sum, e.g. 22 / 2 = 11; with fewer than two
                // distinct seconds averageSpeed stays 0.
                if(stopCount != 0) {
                    averageSpeed = average / stopCount;
                }
                return 0;
            }

            // Runs after computeStats: draws the route and shows mileage, average and maximum
            // speed.
            protected void updateViews(Integer result) {
                driveTrackView.setTrackData(trackPoints,true);
                // totalDistance is in meters, so dividing by 1000 gives kilometres before
                // LengthUtils.convertDistance and one-decimal formatting, e.g. 12345 m gives
                // 12.345.
                mileageText.setText(StringUtils.formatOneDecimal(LengthUtils.convertDistance(totalDistance / 1000)));
                averageSpeedView.setAverageSpedTv(averageSpeed);
                maxSpeedView.setMaxSpedTv(maxSpeed);
            }
        };
    }

    /**
     * playedMs is used as an index into normalTrackList, one fix per step, and nothing happens
     * past the list end. videoDuration is then derived as playedMs * 1000 / videoFps in integer
     * arithmetic, e.g. 90 and 30 give 3000; a videoFps of 0 throws ArithmeticException.
     */
    public void seekNormalData(int playedMs, int videoFps) {
        if(normalTrackList != null && normalTrackList.size() > playedMs){
            showNormalPoint(normalTrackList.get(playedMs));
            videoDuration = playedMs *1000 / videoFps;
        }
    }

    /**
     * Applies one fix to the normal-mode dials through the handler, skipping each field the fix
     * lacks: no extraInfo leaves the g-sensor dial, and hasSpeed and hasDirection gate the speed
     * and compass dials.
     */
    public void showNormalPoint(final GpsRmcInfo point) {
        if (point != null) {
            messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    SensorData sensorData = point.extraInfo;
                    if (sensorData != null) {
                        sensorDialView.setProgress(sensorData.x, sensorData.y);
                    }
                    if (point.hasSpeed) {
                        driveSpeedView.setSpeed(point.getSpeedKmh());
                    }
                    if (point.hasDirection) {
                        compassDialView.setRotate(point.direction);
                    }
                    // An altitude of exactly 10000.0 leaves the last elevation text in place.
                    if(point.altitude != 10000.0){
                        elevationText.setText(StringUtils.formatOneDecimal(LengthUtils.convertLength(point.altitude)));
                    }
                    // The clock shows videoDuration, not the fix's own time.
                    timeText.setText(TimeUtils.formatElapsed(videoDuration));
                }
            });
        }
    }

    /**
     * Loads one SR recording. Counters and the event list are reset and the view is switched to SR
     * mode at once; track and pitch points are built in a BackgroundTask, and onPostExecute builds
     * the event points, hands everything to the views and sets srDataReady. A null info only logs
     * an error and leaves earlier data shown.
     */
    public void setSrData(SR_S_FEATURE_INFO info, long createTime) {
        if (info == null) {
            Logger.e(TAG, "setSrData null");
            return;
        }
        Logger.d(TAG, "setSrData:" + info.length);
        srDataReady = false;
        final int loadId = ++srLoadId;
        // A createTime of 0 keeps the current value, which is how setViewWidthAndHight reloads
        // without changing it.
        if(createTime != 0) {
            this.createTime = createTime;
        }
        srEventList.clear();
        turnLeftCount = 0;
        turnRightCount = 0;
        shiftLeftCount = 0;
        shiftRightCount = 0;
        speedUpCount = 0;
        speedDownCount = 0;
        setSportType(1);
        final List<PointF> trackPoints = new ArrayList<>();
        final List<PointF> turnLeftPoints = new ArrayList<>();
        final List<PointF> turnRightPoints = new ArrayList<>();
        final List<PointF> shiftLeftPoints = new ArrayList<>();
        final List<PointF> shiftRightPoints = new ArrayList<>();
        final List<PointF> speedUpPoints = new ArrayList<>();
        final List<PointF> speedDownPoints = new ArrayList<>();
        final List<PointF> pitchPoints = new ArrayList<>();
        new BackgroundTask() {
            @Override
            protected void onPostExecute(Object result) {
                updateViews((Integer) result);
            }

            @Override
            protected Object doInBackground(Object param) {
                return computeStats(param);
            }

            // Builds one track point and one pitch point per frame up to info.length, stopping at
            // the first frame beyond the sx or sy arrays; pitch is read with the same index, so it
            // must be at least as long as the shorter of those.
            protected Integer computeStats(Object param) {
                for (int i = 0; i < info.length; i++) {
                    if(info.sx.length -1 >= i && info.sy.length -1 >= i) {
                        PointF trackPoint = new PointF(info.sx[i], info.sy[i]);
                        trackPoints.add(trackPoint);
                        double time = i;
                        // The pitch curve's x is the frame number, matching the currentFrame later
                        // passed to pitchAngleView.setProgress.
                        PointF pitchPoint = new PointF((float) time, info.pitch[i]);
                        pitchPoints.add(pitchPoint);
                    }else{
                        break;
                    }
                }
                // Set here so a size change during loading reloads SR data; updateViews sets it
                // again before buildEventPoints, which reads the event buffers and the sx and sy
                // arrays through this field. An older load ending after a newer one sets nothing.
                if (loadId == srLoadId) srFeatureInfo =  info;
                return 0;
            }

            // Runs after computeStats; trackView gets the moving track, totalTrackView the full
            // route for the summary plus one marker list per event type.
            protected void updateViews(Integer result) {
                if (loadId != srLoadId || srFeatureInfo == null) return;
                srFeatureInfo = info;
                buildEventPoints(turnLeftPoints, turnRightPoints, shiftLeftPoints, shiftRightPoints, speedUpPoints, speedDownPoints);
                trackView.setTrackData(trackPoints, true);
                totalTrackView.setTrackData(trackPoints, false);
                pitchAngleView.setPointList(pitchPoints);

                totalTrackView.setTurnLeftPoints(turnLeftPoints);
                totalTrackView.setTurnRightPoints(turnRightPoints);
                totalTrackView.setShiftLeftPoints(shiftLeftPoints);
                totalTrackView.setShiftRightPoints(shiftRightPoints);
                totalTrackView.setSpeedUpPoints(speedUpPoints);
                totalTrackView.setSpeedDownPoints(speedDownPoints);
                // Set last, so showSrFrame only starts once every view has its data.
                srDataReady = true;
            }
        };
    }

    /**
     * Per-frame SR update: moves the track marker, feeds the g-sensor and pitch views, checks for
     * events starting at this frame, then steps both speed animations by one frame. Animation pace
     * is therefore counted in frames shown, not in time. Frames at or past srFeatureInfo.length
     * are ignored.
     */
    public void showSrFrame(int currentFrame) {
        if(!srDataReady) return;
        if (srFeatureInfo == null) return;
        if(srFeatureInfo.length > currentFrame) {
            if (srFeatureInfo.sx.length > currentFrame && srFeatureInfo.sy.length > currentFrame) {
                PointF point = new PointF(srFeatureInfo.sx[currentFrame], srFeatureInfo.sy[currentFrame]);
                trackView.setCurrentPoint(point);
            }
            // gx and gy are multiplied by 1000 before going to the g-sensor view.
            gsensorView.setProgress(srFeatureInfo.gx[currentFrame] * 1000, srFeatureInfo.gy[currentFrame] * 1000);
            pitchAngleView.setProgress(srFeatureInfo.bend[currentFrame], srFeatureInfo.pitch[currentFrame], currentFrame);
            showEventsAt(srEventList, currentFrame);
            advanceSpeedUpFrame();
            advanceSpeedDownFrame();
        }
    }

    /**
     * Merges the turn, lane-change and accX event buffers into one list sorted by startTime,
     * removes near-duplicates, and turns what remains into counts, srEventList entries and map
     * markers. A null buffer or infoList is skipped.
     */
    private void buildEventPoints(List<PointF> turnLeftPoints, List<PointF> turnRightPoints, List<PointF> shiftLeftPoints, List<PointF> shiftRightPoints, List<PointF> speedUpPoints, List<PointF> speedDownPoints) {
        List<SR_S_RES_INFO> sr_s_res_infos = new ArrayList<>();
        SR_S_RES_BUF sr_s_res_buf = srFeatureInfo.turnBuf;
        if (sr_s_res_buf != null) {
            List<SR_S_RES_INFO> infoList = sr_s_res_buf.infoList;
            if (infoList != null) {
                Iterator iterator = infoList.iterator();

                while (iterator.hasNext()) {
                    SR_S_RES_INFO info = (SR_S_RES_INFO) iterator.next();
                    sr_s_res_infos.add(info);
                }
            }
        }
        sr_s_res_buf = srFeatureInfo.changeLaneBuf;
        if (sr_s_res_buf != null) {
            List<SR_S_RES_INFO> infoList = sr_s_res_buf.infoList;
            if (infoList != null) {
                Iterator iterator = infoList.iterator();

                while (iterator.hasNext()) {
                    SR_S_RES_INFO info = (SR_S_RES_INFO) iterator.next();
                    sr_s_res_infos.add(info);
                }
            }
        }
        sr_s_res_buf = srFeatureInfo.accXBuf;
        if (sr_s_res_buf != null) {
            List<SR_S_RES_INFO> infoList = sr_s_res_buf.infoList;
            if (infoList != null) {
                Iterator iterator = infoList.iterator();

                while (iterator.hasNext()) {
                    SR_S_RES_INFO info = (SR_S_RES_INFO) iterator.next();
                    sr_s_res_infos.add(info);
                }
            }
        }
        // With no events nothing is added, so the counts stay 0 and the marker lists empty.
        if (!sr_s_res_infos.isEmpty()) {
            Collections.sort(sr_s_res_infos, new TimeComparator());
            // 时间窗口内的相邻事件只保留一个：变道优先，其次转弯
            List<SR_S_RES_INFO> deleteArray = new ArrayList<>();
            // previousInfo is the anchor of the current window and only moves when an event starts
            // at least mergeWindowMillis after it. It stays the anchor even when it is the one
            // marked for deletion, so later events are still measured from its startTime.
            SR_S_RES_INFO previousInfo = sr_s_res_infos.get(0);
            for(int i =1;i<sr_s_res_infos.size();i++) {
                SR_S_RES_INFO thisTime = sr_s_res_infos.get(i);
                if (thisTime.startTime - previousInfo.startTime < mergeWindowMillis) {
                    // Priority inside a window: lane change over turn over anything else; of two
                    // with equal rank, the later one is dropped. E.g. a turn at 0 and a lane
                    // change at 1000 drop the turn; a speed-up at 2000 is outside the 1500 window
                    // and becomes the new anchor.
                    if (previousInfo.type == EVENT_SHIFT_LEFT || previousInfo.type == EVENT_SHIFT_RIGHT) {
                        deleteArray.add(thisTime);
                    } else if (thisTime.type == EVENT_SHIFT_LEFT || thisTime.type == EVENT_SHIFT_RIGHT) {
                        deleteArray.add(previousInfo);
                    }else if (previousInfo.type == EVENT_TURN_LEFT || previousInfo.type == EVENT_TURN_RIGHT) {
                        deleteArray.add(thisTime);
                    }else if (thisTime.type == EVENT_TURN_LEFT || thisTime.type == EVENT_TURN_RIGHT) {
                        deleteArray.add(previousInfo);
                    }else{
                        deleteArray.add(thisTime);
                    }
                } else {
                    previousInfo = thisTime;
                }

            }
            // Deletion happens after the scan so the list is not changed while it is being
            // indexed.
            sr_s_res_infos.removeAll(deleteArray);

            for (SR_S_RES_INFO info : sr_s_res_infos) {
                addEventPoint(info, turnLeftPoints, turnRightPoints, shiftLeftPoints, shiftRightPoints, speedUpPoints, speedDownPoints);
            }
        }
    }

    /**
     * Keeps an event only when its start frame lies inside the recording, using that frame to look
     * up the marker position in sx and sy. Every kept event goes into srEventList, but only the
     * six known types are counted and get a marker.
     */
    private void addEventPoint(SR_S_RES_INFO info, List<PointF> turnLeftPoints, List<PointF> turnRightPoints, List<PointF> shiftLeftPoints, List<PointF> shiftRightPoints, List<PointF> speedUpPoints, List<PointF> speedDownPoints) {
        if (srFeatureInfo!=null&&info.start < srFeatureInfo.length) {
            srEventList.add(info);
            PointF point = new PointF(srFeatureInfo.sx[info.start], srFeatureInfo.sy[info.start]);
            if (info.type == EVENT_TURN_LEFT) {
                turnLeftCount++;
                turnLeftPoints.add(point);
            } else if (info.type == EVENT_TURN_RIGHT) {
                turnRightCount++;
                turnRightPoints.add(point);
            } else if (info.type == EVENT_SHIFT_LEFT) {
                shiftLeftCount++;
                shiftLeftPoints.add(point);
            } else if (info.type == EVENT_SHIFT_RIGHT) {
                shiftRightCount++;
                shiftRightPoints.add(point);
            } else if (info.type == EVENT_SPEED_UP) {
                speedUpCount++;
                speedUpPoints.add(point);
            } else if (info.type == EVENT_SPEED_DOWN) {
                speedDownCount++;
                speedDownPoints.add(point);
            }
        }
    }

    /**
     * Fires every event whose start frame equals this frame. Frame 0 is excluded there; an event
     * starting at frame 0 is instead shown once on any frame below 10, guarded by eventShown, so
     * it still appears when the first frame reported is not exactly 0.
     */
    private void showEventsAt(List<SR_S_RES_INFO> list, int index) {
        if (list == null || list.isEmpty()) return;
        for (SR_S_RES_INFO event : list) {
            if (index != 0 && event != null && index == event.start) {
                // startTime is converted to a long before formatting as H:mm:ss.
                setEventVisibility(SportFileUtils.formatTime(new Double(event.startTime).longValue(), "H:mm:ss"), event.type);
            }else{
                if(!eventShown && event.start == 0 && index < 10){
                    eventShown = true;
                    setEventVisibility(SportFileUtils.formatTime(new Double(event.startTime).longValue(), "H:mm:ss"), event.type);
                }
            }
        }
    }

    /**
     * Called once per SR frame while a speed-up animation runs. The cycle advances after limit
     * frames: 2 for cycles 0 to 3 and 5 to 6, 4 for cycle 4, 1 for cycle 7, and every frame from
     * cycle 8. Each advance posts MSG_CYCLE_SPEED_UP so animateSpeedUp draws the new cycle.
     */
    private void advanceSpeedUpFrame() {
        if(speedUpFrameIndex >= 0) {
            speedUpFrameIndex++;
            int limit = 2;
            if (speedUpCycle == 4) {
                limit = 4;
            } else if (speedUpCycle == 5) {
                limit = 2;
            } else if (speedUpCycle == 6) {
                limit = 2;
            } else if (speedUpCycle == 7) {
                limit = 1;
            } else if (speedUpCycle >= 8) {
                limit = 0;
            }
            // The index is incremented before the check, so limits of 0 and 1 both advance on
            // every frame; cycle 0 ends on the second frame.
            if (speedUpFrameIndex >= limit) {
                speedUpFrameIndex = 0;
                speedUpCycle++;
                messageHandler.sendEmptyMessage(MSG_CYCLE_SPEED_UP);
            }
        }
    }

    /**
     * Cycle modulo 12: 0 to 3 reveal upImage4 up to upImage1, 4 pauses, 5 to 10 lift and fade the
     * panel, and 11 resets it, ending the animation because resetSpeedUp sets the frame index to
     * -1.
     */
    private void animateSpeedUp() {
        int loopCycle = speedUpCycle % 12;
        if (loopCycle == 0) {
            upImage4.setVisibility(VISIBLE);
        }
        if (loopCycle == 1) {
            upImage3.setVisibility(VISIBLE);
        }
        if (loopCycle == 2) {
            upImage2.setVisibility(VISIBLE);
        }
        if (loopCycle == 3) {
            upImage1.setVisibility(VISIBLE);
        }
        if (loopCycle > 4) {
            moveSpeedUpPanel(loopCycle == 11);
        }
    }

    /**
     * 平移事件提示布局
     *
     * @param needReset
     *          true：重置
     *          false：开始移动
     */
    public void moveSpeedUpPanel(boolean needReset) {
        // Each move raises bottomMargin by the dp value of one fifth of the panel height and
        // multiplies alpha by 0.95; the six moves in cycles 5 to 10 leave alpha near 0.735.
        // speedUpParams is the object cached in initViews, so the change persists until
        // MSG_RESET_SPEED_UP.
        if (speedUpParams == null) {
            return;
        }
        if (needReset) {
            resetSpeedUp();
        } else {
            int _move = DisplayUtils.pxToDp(getContext(), speedUpParams.height / 5);
            speedUpParams.bottomMargin = _move + speedUpParams.bottomMargin;
            speedUpStatusLayout.setLayoutParams(speedUpParams);
            speedUpStatusLayout.setAlpha(speedUpStatusLayout.getAlpha() * 0.95f);
        }
    }

    /**
     * Marks the speed-up animation idle, drops its queued steps and posts the visual reset;
     * calling it while idle only reposts the reset.
     */
    public void resetSpeedUp(){
        speedUpCycle = 0;
        speedUpFrameIndex = -1;
        messageHandler.removeMessages(MSG_CYCLE_SPEED_UP);
        messageHandler.sendEmptyMessage(MSG_RESET_SPEED_UP);
    }

    /**
     * Speed-down counterpart of resetSpeedUp: idle marker, queued steps dropped, visual reset
     * posted.
     */
    public void resetSpeedDown(){
        speedDownCycle = 0;
        speedDownFrame = -1;
        messageHandler.removeMessages(MSG_CYCLE_SPEED_DOWN);
        messageHandler.sendEmptyMessage(MSG_RESET_SPEED_DOWN);

    }

    /**
     * The first speed-down cycle lasts 10 frames and later ones 3, so cycles begin 10, 13, 16, 19,
     * 22 and 25 frames after the event.
     */
    private void advanceSpeedDownFrame() {
        if(speedDownFrame >= 0) {
            speedDownFrame++;
            int frames = speedDownCycle == 0 ? 10 : 3;
            if (speedDownFrame >= frames) {
                speedDownFrame = 0;
                speedDownCycle++;
                messageHandler.sendEmptyMessage(MSG_CYCLE_SPEED_DOWN);
            }
        }
    }

    /**
     * Cycle modulo 5: 0 shows the panel, 1 to 4 hide downImage1 to downImage4 in turn. Once the
     * cycle passes 5, at cycle 6, the animation resets, hiding the panel and restoring the arrows.
     */
    private void animateSpeedDown() {
        int loopCycle = speedDownCycle % 5;
        if(loopCycle == 0 && speedDownStatusLayout.getVisibility() == GONE) {
            speedDownStatusLayout.setVisibility(VISIBLE);
        }
        if (loopCycle == 1) {
            downImage1.setVisibility(INVISIBLE);
        }
        if (loopCycle == 2) {
            downImage2.setVisibility(INVISIBLE);
        }
        if (loopCycle == 3) {
            downImage3.setVisibility(INVISIBLE);
        }
        if (loopCycle == 4) {
            downImage4.setVisibility(INVISIBLE);
        }
        if (speedDownCycle > 5) {
            resetSpeedDown();
        }
    }

    /**
     * Stops both speed animations, clears the event text state and hides the summary; each part
     * acts through the handler.
     */
    public void resetAll(){
        resetSpeedDown();
        resetSpeedUp();
        resetEventState();
        hideTotalPanel();
    }

    /**
     * Orders SR events by ascending startTime for buildEventPoints; as a raw Comparator it throws
     * ClassCastException for any element that is not an SR_S_RES_INFO.
     */
    public class TimeComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            return compareStartTime((SR_S_RES_INFO) o1, (SR_S_RES_INFO) o2);
        }

        public int compareStartTime(SR_S_RES_INFO info1, SR_S_RES_INFO info2) {
            // A null on either side compares equal to anything.
            if (info1 == null || info2 == null) {
                return 0;
            }
            if (info1.startTime == info2.startTime) {
                return 0;
            } else {
                return info1.startTime < info2.startTime ? -1 : 1;
            }
        }

    }
}
