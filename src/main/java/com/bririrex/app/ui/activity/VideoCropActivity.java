/*
 * Lets the user pick a time range from a device's recorded playback and download that range as a
 * local video clip. Thumbnails from a ThumbCacheManager fill a CoverFlow. Selecting, tapping or
 * dragging thumbnails, and seeking on the TimeCropSeekBar, keep playbackDate, the selected
 * thumbnail and the current-time label in step. About five seconds after the user stops, a handler
 * message restarts playback through CropVideoController. The download button builds a VideoFile
 * from the seek bar and hands it to DownloadManager, and a Task listener posts progress, success
 * and failure back to the UI, locking seeking, scrolling and the play button while a clip is being
 * fetched. Messages from the device and live managers refresh the battery display, close the
 * screen, switch the viewed camera or reset the download controls.
 */
package com.bririrex.app.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.task.Task;
import com.bririrex.app.sdk.bz.cache.DownloadManager;
import com.bririrex.app.sdk.bz.cache.model.DownloadProgress;
import com.bririrex.app.sdk.bz.cache.model.FileItem;
import com.bririrex.app.sdk.bz.cache.model.VideoFile;
import com.bririrex.app.sdk.bz.device3.CommandCallback;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.hardware.PhoneManager;
import com.bririrex.app.sdk.live.msg.event.ThumbCacheManager;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.service.MsgListener;
import com.bririrex.app.sdk.utils.CancelableTimer;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.ui.handlerview.CropVideoController;
import com.bririrex.app.ui.helper.DisplayUtils;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.CircleNetworkImageView;
import com.bririrex.app.ui.widget.PopupHelper;
import com.bririrex.app.ui.widget.coverflow.CoverFlow;
import com.bririrex.app.ui.widget.coverflow.CoverFlowAdapter;
import com.bririrex.app.ui.widget.dialog.CropDownDialog;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.TwoButtonDialog;
import com.bririrex.app.ui.widget.seekbar.TimeCropSeekBar;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/**
 * 视频截取
 */
public class VideoCropActivity extends AbsActionbarActivity implements View.OnClickListener,CommandCallback,
        ThumbCacheManager.ThumbListener, MsgListener{
    protected boolean           isLive                  = false;
    /**
     * Device looked up from the intent's uuid and bssid. When it is null, onCreate finishes at
     * once and onDestroy skips all cleanup.
     */
    public Device               device;
    /**
     * Device whose playback is shown. It starts as the root of device, the media switch button
     * toggles it between device and its first child, and message 265220 can set it back to device.
     */
    public Device               currentDevice;
    private CoverFlow coverFlow;
    private CoverFlowAdapter thumbAdapter;
    /**
     * Preview size computed in checkAppInitialized before the adapter and the crop controller read
     * it; width is always height * 16 / 9 with integer division.
     */
    public int thumbWidth;
    public int thumbHeight;
    /**
     * When true, the next thumbnail update chooses its selection from thumbTime or the nearest
     * time instead of keeping the previously selected item. It is cleared after every update pass
     * and set again whenever the viewed camera changes.
     */
    private boolean needReload = true;
    /**
     * Chosen in CropDownDialog: index 1 sets it to true, any other index sets it to false. It is
     * passed to both the crop controller and createCropFile.
     */
    private boolean isSmallStream = false;
    protected ThumbCacheManager playbackManager;
    private DownloadManager downloadManager;
    /**
     * Lets the first selection event from the cover flow act even though the user is not dragging.
     * That first event also schedules the delayed resume and the seek bar popup.
     */
    private boolean isFirstSelect = true;
    /**
     * Selected playback time in seconds, derived from thumbnail times in milliseconds divided by
     * 1000. A value of 0 means nothing has been chosen yet, and startPlayBack refuses to run.
     */
    protected long playbackDate = 0;
    private ImageView batteryChargingImage;
    private ImageView batteryLevelImage;
    private TextView  batteryLevelText;
    private TextView  timeText;
    private TextView titleText;
    /**
     * Initial time in seconds taken from the intent. Integer.MAX_VALUE is a sentinel meaning no
     * preset time, which makes the thumbnail update select the last item. It is reset to that
     * sentinel once it has been used.
     */
    private long thumbTime;
    /**
     * VideoFile for the most recently prepared or started crop. It is the key used to find its
     * DownloadProgress, both to stop it and to decide whether a crop is running.
     */
    private VideoFile cropTask;
    /**
     * Local path of the last finished clip, opened by the play button. onResume clears it if the
     * file has since disappeared.
     */
    private String downloadedPath;
    private CancelableTimer phoneTimeTimer;
    /**
     * Set by onSuccess while the controller reports isDowned, so that exitCrop finishes the screen
     * instead of only stopping playback. onFailure clears it.
     */
    public boolean deviceOffline = false;
    private View coverageView;
    private View flowOutView;
    private RelativeLayout timeCurrentLayout;
    private TextView timeCurrentText;
    private ImageView backButton;
    private ImageView downButton;
    private View playLayout;
    private CircleNetworkImageView playButton;
    private ImageView mediaSwitchButton;
    private PopupWindow imagePopup;
    private PopupWindow infoPopup;
    /**
     * Navigation bar size, read once at startup and used by showPopups to move the hint popups
     * clear of the bar.
     */
    private int virtualBarHeight;
    private View downLayout;
    private CropVideoController cropController;
    public TimeCropSeekBar cropSeekBar;
    /**
     * Download callbacks built in initListeners. They are added in onResume and removed in onStop
     * and onDestroy, so they only arrive while the activity is started.
     */
    private Task downloadListener;
    /**
     * True from ACTION_DOWN to ACTION_UP on the cover flow. Item selection changes only act while
     * this is true or on the first selection, so selections made in code are otherwise ignored.
     */
    private boolean isDragging;

    // 1: resume playback, 2: show the seek bar popup
    protected WeakHandler<VideoCropActivity> uiHandler = new WeakHandler<VideoCropActivity>(this) {
        @Override
        public void handleMessage(Message msg) {
            // Both messages arrive delayed: what 1 after 5000 ms from the listeners, and what 2
            // after 800 ms on the first selection. Several paths call removeMessages(1) first so
            // that an earlier pending resume does not fire.
            switch (msg.what) {
                case 1:
                    resumePlayback();
                    break;
                case 2:
                    cropSeekBar.showNormalCtrlPopup();
                    break;
            }
        }
    };

    /**
     * Watches ACTION_CLOSE_SYSTEM_DIALOGS broadcasts whose reason extra equals "homekey". On the
     * home key it asks the controller to play the downloaded video if a download is in progress,
     * then finishes the activity unless the controller reports isDowned.
     */
    private final BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                if (reason != null && reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                    Log.v("VideoCropActivity", "homeReceiver on down ok");
                    if (cropController.isDownloading()) {
                        cropController.playDownloadedVideo();
                    }
                    if(!cropController.isDowned()) {
                        finish();
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uuid = getIntent().getStringExtra("extra_uuid");
        String bssid = getIntent().getStringExtra("extra_bssid");
        // The long extra defaults to Integer.MAX_VALUE, the same sentinel that onThumbsUpdated
        // checks for, so a missing extra selects the newest thumbnail.
        thumbTime = getIntent().getLongExtra("VideoCropActivity_time_thumb_initial", Integer.MAX_VALUE);
        Logger.i("VideoCropActivity", "device uuid : "+uuid + ",bssid:"+bssid);
        device = SdkCore.getInstance().deviceMgr.getDevByUuidAndBssid(uuid,bssid);
        downloadManager = SdkCore.getInstance().mediaCacheManager.downloadManager;
        // Without a device nothing is registered. onDestroy checks the same field, so the two stay
        // in step.
        if(device == null) {
            finish();
            return;
        }
        setContentView(R.layout.crop_activity_layout);
        // Message 262145 makes onMessage finish the activity. The device state listener and this
        // registration are both undone in onDestroy.
        SdkCore.getInstance().deviceMgr.addDeviceStateListener(this);
        SdkCore.getInstance().deviceMgr.register(262145, this);
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homeKeyReceiver, homeFilter);
        // Must run before the adapter and controller are set up, because they read thumbWidth and
        // thumbHeight.
        checkAppInitialized();
        batteryChargingImage = (ImageView)findViewById(R.id.battery_charging_image);
        batteryLevelImage = (ImageView)findViewById(R.id.battery_level_image);
        batteryLevelText = (TextView)findViewById(R.id.battery_level_text);
        timeText = (TextView)findViewById(R.id.time_text);
        titleText = (TextView)findViewById(R.id.player_video_title);
        flowOutView = findViewById(R.id.playback_flow_out);
        coverageView = findViewById(R.id.coverage_view);
        timeCurrentLayout = (RelativeLayout)findViewById(R.id.time_current_layout);
        timeCurrentText = (TextView)findViewById(R.id.time_current);
        downButton = (ImageView) findViewById(R.id.video_down_btn);
        backButton = (ImageView) findViewById(R.id.title_back);
        mediaSwitchButton = (ImageView) findViewById(R.id.media_switch_btn);
        playLayout = findViewById(R.id.video_play_ly);
        playButton = (CircleNetworkImageView) findViewById(R.id.video_play_btn);
        cropSeekBar = (TimeCropSeekBar) findViewById(R.id.crop_seekbar_lay);
        playLayout.setVisibility(View.GONE);
        // The camera switch button only appears for a device that has a parent.
        mediaSwitchButton.setVisibility(device.hasParent()?View.VISIBLE:View.GONE);
        startVerifyPhoneActivity();
        // Playback is read from the root device's controller. Registering this activity routes
        // thumbnail lists into onThumbsUpdated.
        currentDevice = device.getRootDevice();
        playbackManager = SdkCore.getInstance().liveMgr.getDeviceController(currentDevice);
        playbackManager.addListener(this, true);
        coverFlow = (CoverFlow) findViewById(R.id.playback_flow);
        coverFlow.setUnselectedScale(0.3f);
        thumbAdapter = new CoverFlowAdapter(this);
        thumbAdapter.setScaleType(ImageView.ScaleType.FIT_XY);
        // Runs after thumbAdapter exists, because it only sizes thumbnails when the adapter is
        // non-null. It also reads currentDevice, which is set just above.
        onDeviceConfirmed();
        coverFlow.setAdapter(thumbAdapter);
        initListeners();
        updateBattery();
        DisplayUtils.applyImmersive(this, true);
        downLayout = findViewById(R.id.crop_video_down_layout);
        // The controller is given the preview size and the views it shows and hides during
        // playback. The listeners installed above call into it once events arrive.
        cropController = new CropVideoController(downLayout,this);
        cropController.setPreviewSize(thumbWidth, thumbHeight);
        cropController.bindViews(device,titleText,backButton
                ,cropSeekBar,timeCurrentLayout,flowOutView,coverageView);
    }

    private void checkAppInitialized() {
        int titleHeight = (int) getResources().getDimension(R.dimen.player_live_vertical_title_height);
        DisplayMetrics metrics = DisplayUtils.getDisplayMetrics(this);
        // Thumbnail height is 1.25 times half of the short screen side minus the title bar.
        // Example: a 1080 x 1920 screen with a 120 px title gives (1080 - 120) * 1.25 / 2 = 600,
        // and the width is then 600 * 16 / 9 = 1066.
        thumbHeight = (int) ((Math.min(metrics.heightPixels, metrics.widthPixels) - titleHeight) * 1.25 / 2);
        thumbWidth = thumbHeight * 16 / 9;
        virtualBarHeight =  DisplayUtils.getNavigationBarSize(this, true);
        Logger.i("VideoCropActivity", "virtualBarHeigh=" + virtualBarHeight);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void startVerifyPhoneActivity() {
        // The switch icon shows as unavailable unless the device currently has a connected child
        // camera.
        if (device == null || !device.hasConnectedChild()) {
            mediaSwitchButton.setImageResource(R.drawable.player_sel_media_not_switch);
        } else {
            mediaSwitchButton.setImageResource(R.drawable.player_sel_media_switch);
        }
    }

    private void initListeners() {
        backButton.setOnClickListener(this);
        titleText.setOnClickListener(this);
        downButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        mediaSwitchButton.setOnClickListener(this);
        // Battery (131073), camera state (265220) and another-user (265478) messages are all
        // handled in onMessage.
        SdkCore.getInstance().deviceMgr.register(131073, this);
        SdkCore.getInstance().deviceMgr.register(265220, this);
        SdkCore.getInstance().liveMgr.register(265478, this);
        downloadListener = new Task() {
            @Override
            public void onAdded(DownloadProgress progress) {
            }

            // A removed request whose path passes isLocalPrefixed is treated as a completed clip.
            // The callback unlocks the controls, shows a success toast, remembers the path and
            // shows the play button with the selected thumbnail's image.
            @Override
            public void onRemoved(final DownloadProgress progress) {
                // Only progress entries passing isLocalPrefixed touch this screen's controls; the
                // others are ignored.
                if (progress.isLocalPrefixed()) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The UI update is skipped once the activity is finishing or no longer
                            // resumed, so downloadedPath and the play button stay unchanged in
                            // that case.
                            if (isFinishing() || !isActivityResumed())
                                return;
                            downButton.setImageResource(R.drawable.player_sel_video_down);
                            cropSeekBar.setSeekEnable(true);
                            coverFlow.setScrollEnable(true);
                            playButton.setEnabled(true);
                            cropSeekBar.setCropProgress(0);
                            cropSeekBar.setCropProgressText(null);
                            ToastUtil.showShort(String.format(
                                    getString(R.string.download_msg_down_success),
                                    FileUtils.getFileName(progress.path)));
                            downloadedPath = progress.path;
                            playLayout.setVisibility(View.VISIBLE);
                            ThumbCacheManager.ThumbInfo selectedThumbInfo = (ThumbCacheManager.ThumbInfo) coverFlow.getSelectedItem();
                            if (selectedThumbInfo != null) {
                                // The play button shows the full-size image file of the currently
                                // selected thumbnail.
                                Drawable fileDrawable = Drawable.createFromPath(selectedThumbInfo.fullPath);
                                playButton.setImageDrawable(fileDrawable);
                            }
                        }
                    });
                }
            }

            @Override
            public void onUpdated(final DownloadProgress progress) {
                if (progress.isLocalPrefixed()) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            cropSeekBar.setSeekEnable(false);
                            coverFlow.setScrollEnable(false);
                            playButton.setEnabled(false);
                            downButton.setImageResource(R.drawable.player_sel_video_down_end);
                            int percent = progress.getPercent();
                            cropSeekBar.setCropProgress(percent);
                            cropSeekBar.setCropProgressText(percent + "%");
                        }
                    });
                }
            }

            @Override
            public void onFinished(final DownloadProgress progress) {
                // This toast is shown for every finished entry, whether or not it passes
                // isLocalPrefixed. Only the control reset below is limited to prefixed paths.
                ToastUtil.showShort(MessageFormat.format(
                        getString(R.string.download_msg_fiel_down_error),
                        FileUtils.getFileName(progress.path)));
                if (progress.isLocalPrefixed()) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            downButton.setImageResource(R.drawable.player_sel_video_down);
                            cropSeekBar.setSeekEnable(true);
                            coverFlow.setScrollEnable(true);
                            playButton.setEnabled(true);
                            cropSeekBar.setCropProgress(0);
                            cropSeekBar.setCropProgressText(null);
                        }
                    });

                }
            }

            @Override
            public void onFailed(DownloadProgress progress) {
                // The cancel toast appears only when the failed path is the local file of this
                // screen's current crop task.
                if (cropTask != null && progress.path.equals(cropTask.localUrl)) {
                    ToastUtil.showShort(MessageFormat.format(
                            getString(R.string.download_msg_cancel_down_success),
                            FileUtils.getFileName(progress.path)));
                }

                if (progress.isLocalPrefixed()) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            downButton.setImageResource(R.drawable.player_sel_video_down);
                            cropSeekBar.setSeekEnable(true);
                            coverFlow.setScrollEnable(true);
                            playButton.setEnabled(true);
                            cropSeekBar.setCropProgress(0);
                            cropSeekBar.setCropProgressText(null);
                        }
                    });

                }
            }
        };


        coverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selection events act only during a drag or on the first selection. Playback time
                // is also frozen while a clip is downloaded or downloading.
                if (isDragging || isFirstSelect) {
                    uiHandler.removeMessages(1);
                    if (cropController.isDowned() || cropController.isDownloading()) {
                        return;
                    }
                    ThumbCacheManager.ThumbInfo item = (ThumbCacheManager.ThumbInfo) coverFlow.getSelectedItem();
                    if (item != null) {
                        long time = item.time;
                        // Thumbnail times are in milliseconds and playbackDate is in seconds.
                        // Example: 90500 ms becomes 90 s.
                        thumbTime = (time / 1000);
                        playbackDate = thumbTime;
                        // Any thumbnail but the last moves the seek bar to its time. The last one
                        // pins the seek bar at its maximum and shows the crop hint popups instead.
                        if (position < coverFlow.getCount() - 1) {
                            cropSeekBar.setProgressByTime(thumbTime);
                            saveRunningTime();
                            // The first selection shows the seek bar without a popup, schedules
                            // the popup after 800 ms and schedules playback to resume after 5 s.
                            if (isFirstSelect) {
                                isFirstSelect = false;
                                cropSeekBar.setVisibilityNotPopup();
                                uiHandler.sendEmptyMessageDelayed(1, 5000);
                                uiHandler.sendEmptyMessageDelayed(2, 800);
                            }
                        } else {
                            cropSeekBar.setProgressMax(true);
                            showPopups();
                        }
                        timeCurrentText.setText(TimeUtils.formatDefault(time, false));
                        Logger.i("VideoCropActivity", "position = " + position + " playbackDate=" + playbackDate);
                        // While dragging, each new selection schedules a fresh resume 5 s later,
                        // after the pending one was removed above.
                        if (isDragging) {
                            uiHandler.sendEmptyMessageDelayed(1, 5000);
                        }
                    }
                    // Moving to a new time hides any clip that is currently playing.
                    if(cropController.isPlayback()){
                        stopPlayback();
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        coverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap updates the time like a selection, but playback resumes immediately
                // instead of after the 5 s delay.
                ThumbCacheManager.ThumbInfo item = (ThumbCacheManager.ThumbInfo) coverFlow.getSelectedItem();
                if (item != null) {
                    long time = item.time;
                    thumbTime = (time / 1000);
                    playbackDate = thumbTime;
                    if (position < coverFlow.getCount() - 1) {
                        cropSeekBar.setProgressByTime(thumbTime);
                        saveRunningTime();
                    }
                    timeCurrentText.setText(TimeUtils.formatDefault(time, false));
                }
                resumePlayback();
            }
        });
        coverFlow.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touch down cancels any pending resume and closes popups. Touch up schedules a
                // resume in 5 s and shows the seek bar unless it sits at its maximum.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    isDragging = true;
                    saveRunningTime();
                    cropSeekBar.dismissPopups();
                    uiHandler.removeMessages(1);
                } else if(event.getAction() == MotionEvent.ACTION_UP){
                    isDragging = false;
                    uiHandler.sendEmptyMessageDelayed(1, 5000);
                    if(cropSeekBar.getProgress() != cropSeekBar.getMax()){
                        cropSeekBar.setVisibility(View.VISIBLE);
                        saveRunningTime();
                    }
                }
                // Returning false leaves the events to the CoverFlow, so it still scrolls.
                return false;
            }
        });
        cropSeekBar.setOnSeekListener(new TimeCropSeekBar.OnSeekListener() {
            @Override
            public void onSeekProgress(TimeCropSeekBar slider, int progress, boolean fromUser) {
                // For user seeks, the progress is turned into seconds and the nearest thumbnail is
                // looked up in milliseconds, hence the * 1000. The seek bar is then set back to
                // that time, and any playing clip is stopped.
                if (fromUser) {
                    isDragging = false;
                    uiHandler.removeMessages(1);
                    playbackDate = slider.progressToTime(progress);
                    coverFlow.setSelection(playbackManager.indexOfNearest(playbackDate * 1000));
                    cropSeekBar.setProgressByTime(playbackDate);
                    Logger.i("VideoCropActivity", "onTotalSeek progress= " + slider.getProgress() + " Time=" + playbackDate);
                    timeCurrentText.setText(TimeUtils.formatDefault(playbackDate * 1000, false));
                    if (cropController.isPlayback()) {
                        stopPlayback();
                    }
                    uiHandler.sendEmptyMessageDelayed(1, 5000);
                }
                // Runs for every progress change, including those set in code, so any hint popup
                // is closed whenever the bar moves.
                saveRunningTime();
            }

            @Override
            public void onSeekStart(TimeCropSeekBar slider) {
            }

        });
        cropSeekBar.setOnRangeSeekListener(new TimeCropSeekBar.OnRangeSeekListener() {
            @Override
            public void onRangeSeeking(final TimeCropSeekBar seekBar, final long leftByMillis,
                                       final long rightByMillis) {
            }

            @Override
            public void onRangeSeekFinished(final TimeCropSeekBar seekBar, final long leftByMillis,
                                            final long rightByMillis) {
            }

            @Override
            public void onRangeSeekingByUser(final TimeCropSeekBar seekBar, final long leftByMillis,
                                             final long rightByMillis, boolean fromUser) {
                if (fromUser) {
                    uiHandler.removeMessages(1);
                    isDragging = false;
                    // A left value other than -1 means the start handle moved: it becomes the new
                    // playbackDate in seconds and schedules a resume. Otherwise only the end
                    // handle moved, and just the thumbnail follows it while playbackDate is left
                    // unchanged.
                    if (leftByMillis != -1) {
                        playbackDate = (leftByMillis / 1000);
                        coverFlow.setSelection(playbackManager.indexOfNearest(leftByMillis));
                        Logger.i("VideoCropActivity", "onSeekTimeChanged progress= " + seekBar.getProgress()
                                + " Time=" + playbackDate);
                        timeCurrentText.setText(TimeUtils.formatDefault(leftByMillis, false));
                        uiHandler.sendEmptyMessageDelayed(1, 5000);
                    } else if (rightByMillis != -1) {
                        coverFlow.setSelection(playbackManager.indexOfNearest(rightByMillis));
                    }
                    if(cropController.isPlayback()){
                        stopPlayback();
                    }
                    saveRunningTime();
                }
            }
        });
        phoneTimeTimer = new CancelableTimer("videocrop_activity_phonetime_timer");
        // Updates the phone clock label 500 ms after start and then every 10 s. The text is set
        // through uiHandler rather than from the timer task. The timer is cancelled in onDestroy.
        phoneTimeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        timeText.setText(TimeUtils.formatLongDate(System.currentTimeMillis(), true));
                    }
                });
            }
        }, 500, 10000);

    }


    /**
     * Always drops a pending resume message. Playback restarts only when the controller's crop
     * view is hidden or already playing.
     */
    private void resumePlayback() {
        uiHandler.removeMessages(1);
        if(cropController.isHidden() || cropController.isPlayback()){
            saveRunningTime();
            startPlayBack();
        }
    }
    private void startPlayBack(){
        // A date of 0 means no thumbnail or seek time has set playbackDate yet.
        if (playbackDate == 0) {
            Logger.w("VideoCropActivity", "startPlayeBack ,playbackDate==0");
            return;
        }
        Logger.i("VideoCropActivity", "startPlayeBack ,playbackDate:" + playbackDate);
        cropController.startPlayback(playbackDate);

    }

    /**
     * Sizes cover flow thumbnails from thumbHeight. Example: thumbHeight 600 gives height
     * (int)(600 / 2.6) = 230 and width 230 * 16 / 12 = 306.
     */
    public void onDeviceConfirmed() {
        DisplayMetrics metrics = DisplayUtils.getDisplayMetrics(this);
        int screen_x =  metrics.widthPixels;
        int screen_y =  metrics.heightPixels;
        int columnSize = 5;
        Configuration cfg = this.getResources().getConfiguration();
        if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screen_x = Math.max(screen_x, screen_y);
            columnSize = 7;
        } else {
            screen_x = Math.min(screen_x, screen_y);
        }
        int height = screen_x / columnSize * 96 / 160;
        Logger.d("VideoCropActivity", "updateThumbImgSize() curCropDevice:" + currentDevice.model);
        if(thumbAdapter != null){
            height = (int)(thumbHeight/2.6f);
            int width = height*16/12;
            Logger.i("VideoCropActivity", "updateThumbImgSize,width:"+width+",desHeight:"+height);
            thumbAdapter.setThumbSize(width, height);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        downloadManager.addListener(downloadListener);
        // A clip deleted while the activity was in the background is forgotten, and the play
        // button is hidden.
        if (!StringUtils.isEmpty(downloadedPath) && !(new File(downloadedPath).exists())) {
            downloadedPath = null;
            playLayout.setVisibility(View.GONE);
        }
        cropController.resumePlayback();
    }


    @Override
    protected void onStop() {
        // The controller learns whether the activity is finishing or only going to the background,
        // before the download callbacks are detached.
        cropController.onBackgroundChanged(isFinishing());
        downloadManager.removeListener(downloadListener);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreate finished early without registering anything
        if (device == null) {
            return;
        }
        // Cleanup undoes the onCreate and initListeners registrations. The timer always exists
        // here, because initListeners runs whenever device is non-null.
        if(playbackManager != null){
            playbackManager.removeListener(this);
        }
        unregisterReceiver(homeKeyReceiver);
        SdkCore.getInstance().deviceMgr.unregisterAll(this);
        SdkCore.getInstance().deviceMgr.unregisterAll(this);
        downloadManager.removeListener(downloadListener);
        SdkCore.getInstance().liveMgr.unregisterAll(this);
        SdkCore.getInstance().deviceMgr.removeDeviceStateListener(this);
        phoneTimeTimer.cancel();
        phoneTimeTimer = null;
        uiHandler.clearMessages();
        cropController.release();
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        // A device connection is required only for devType 1.
        return device != null && device.devType == 1;
    }



    @Override
    public boolean onMessage(int what, Object arg) {
        switch (what) {
            case 131073:
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateBattery();
                    }
                });
                break;
            case 262145:
                finish();
                break;
            case 265220:
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If the viewed camera was switched to another device and device no longer
                        // has a connected child, any running crop is stopped and viewing falls
                        // back to device's own playback controller, with needReload set so
                        // thumbnails reposition.
                        if (device != currentDevice && !device.hasConnectedChild()) {
                            needReload = true;
                            DownloadProgress progress = downloadManager.findRequest(cropTask);
                            if (progress != null && progress.selected) {
                                ArrayList<FileItem> downs = new ArrayList<FileItem>();
                                downs.add(cropTask);
                                downloadManager.stopTasks(downs);
                            }
                            playbackManager.removeListener(VideoCropActivity.this);
                            currentDevice = device;
                            playbackManager = SdkCore.getInstance().liveMgr.getDeviceController(currentDevice);
                            playbackManager.addListener(VideoCropActivity.this, true);
                        }
                        mediaSwitchButton.setVisibility(device.hasParent()?View.VISIBLE:View.GONE);
                        startVerifyPhoneActivity();
                    }
                });
                break;
            case 265478:
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Downloads are reset here because another user took over the camera. This
                        // is skipped once the activity is leaving.
                        if (isFinishing()) return;
                        downButton.setImageResource(R.drawable.player_sel_video_down);
                        cropSeekBar.setSeekEnable(true);
                        coverFlow.setScrollEnable(true);
                        playButton.setEnabled(true);
                        cropSeekBar.setCropProgress(0);
                        cropSeekBar.setCropProgressText(null);
                        ToastUtil.showLongRes(R.string.other_user_opertor_camera);
                    }
                });
                break;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
            case R.id.player_video_title:
                exitCrop();
                break;
            case R.id.media_switch_btn:
                // Switching needs a connected child camera and is blocked while this screen's crop
                // download is selected.
                if (device == null || !device.hasConnectedChild()) {
                    ToastUtil.showLongRes(R.string.double_camera_not_support_switch);
                    return;
                }
                DownloadProgress progress = downloadManager.findRequest(cropTask);
                if (progress != null && progress.selected) {
                    ToastUtil.showShortRes(R.string.double_camera_cropping_unable_switch);
                    return;
                }
                needReload = true;
                playbackManager.removeListener(this);
                Device child = device.getFirstChild();
                if (child != null) {
                    // Toggles the viewed camera: from device or any other device to the first
                    // child, and from the first child back to device. The new controller's
                    // thumbnails then arrive with needReload set.
                    currentDevice = (currentDevice != child) ? child : device;
                }
                playbackManager = SdkCore.getInstance().liveMgr.getDeviceController(currentDevice);
                playbackManager.addListener(this, true);
                break;
            case R.id.video_down_btn:
                SdkCore.getInstance().statisticMgr.recordEvent("cut");
                // The storage check comes first, so a full phone never starts or cancels a crop.
                if(!SdkCore.getInstance().phoneMgr.storeManager.checkStorageSpace()) {
                    ToastUtil.showShortRes(R.string.storage_msg_arrive_doorsill_hint);
                    return;
                }
                progress = downloadManager.findRequest(cropTask);
                // With a crop already running, the button instead asks whether to stop it.
                // Confirming stops the task and unlocks the controls.
                if (progress != null && progress.selected) {
                    final TwoButtonDialog dialog = DialogFactory.createInfoDialog(this, getString(R.string.comm_msg_confirm_end_crop_video));
                    dialog.setConfirmClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            downButton.setImageResource(R.drawable.player_sel_video_down);
                            cropSeekBar.setCropProgress(0);
                            cropSeekBar.setCropProgressText(null);
                            final DownloadProgress downloadProgress = downloadManager.findRequest(cropTask);
                            if (downloadProgress != null && downloadProgress.selected) {
                                ArrayList<FileItem> downs = new ArrayList<FileItem>();
                                downs.add(cropTask);
                                downloadManager.stopTasks(downs);
                            }
                            cropSeekBar.setSeekEnable(true);
                            coverFlow.setScrollEnable(true);
                            playButton.setEnabled(true);
                            dialog.dismiss();
                        }
                    });
                    dialog.cancelable = true;
                    dialog.show();
                } else if (currentDevice.isModelTypeA() || currentDevice.isModelTypeB()) {
                    if(!currentDevice.isSmallStreamSupported()) {
                        startCrop();
                        return;
                    }
                    // This file only feeds the dialog. startCrop builds cropTask again with the
                    // chosen isSmallStream value.
                    cropTask = cropSeekBar.createCropFile(currentDevice);
                    final CropDownDialog cropDialog = new CropDownDialog(this, cropTask, currentDevice);
                    cropDialog.setOnDownListener(new CropDownDialog.OnDownListener() {
                        @Override
                        public void onDown() {
                            if (cropDialog.selectedIndex == 1) {
                                isSmallStream = true;
                            } else {
                                isSmallStream = false;
                            }
                            Logger.d("VideoCropActivity", "isSmallStream:" + isSmallStream);
                            cropController.setSmallStream(isSmallStream);
                            startCrop();
                        }
                    });
                    cropDialog.show();
                } else {
                    startCrop();
                }

                break;

            case R.id.video_play_btn:
                // Opens the local player with a one-element path array starting at position 0.
                Intent intent = new Intent(this, LocalPlayerActivity.class);
                intent.putExtra("extra", new String[]{downloadedPath});
                intent.putExtra("position", 0);
                startActivity(intent);
                break;
        }

    }

    /**
     * Builds the crop file and starts its download. A file already on disk with 1000 bytes or more
     * counts as downloaded and stops the crop with a toast; a smaller file is deleted and fetched
     * again.
     */
    private void startCrop() {
        cropTask = cropSeekBar.createCropFile(currentDevice, isSmallStream);
        File user = new File(cropTask.localUrl);
        if (user.exists()) {
            if (user.length() >= 1000) {
                ToastUtil.showShortRes(R.string.download_msg_video_lock_already_down);
                return;
            }
            Logger.w("VideoCropActivity", "the crop video file length small " + user.length() + " delete it.");
            user.delete();
        }
        cropSeekBar.setSeekEnable(false);
        coverFlow.setScrollEnable(false);
        playButton.setEnabled(false);
        // This only warns; the download is still queued when the device cannot keep recording
        // while cropping.
        if (currentDevice == null || currentDevice.isRecordCroppingUnsupported()) {
            ToastUtil.showShortRes(R.string.download_msg_video_lock_down_stop_record);
        }
        downButton.setImageResource(R.drawable.player_sel_video_down_end);
        ArrayList<FileItem> downs = new ArrayList<FileItem>();
        downs.add(cropTask);
        downloadManager.startTasks(downs);
    }

    @Override
    public void onBackPressed() {
        exitCrop();
    }

    @Override
    public void onThumbsUpdated(List<ThumbCacheManager.ThumbInfo> list) {
        // The list is copied to an array before posting, so later changes to the caller's list do
        // not reach the adapter.
        final ThumbCacheManager.ThumbInfo[] items = list.toArray(new ThumbCacheManager.ThumbInfo[list.size()]);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The current selection is captured before the adapter's items are replaced, so
                // its time can be found again in the new list.
                final Object selectItem = coverFlow.getSelectedItem();
                thumbAdapter.setItems(items);
                cropSeekBar.setDataSource(SdkCore.getInstance().liveMgr.getPlaybackList(currentDevice));
                // The selection step is posted again, so it runs in a later handler message after
                // the new items and seek bar data are set.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        int selectPosition;
                        // On reload or with nothing selected, the last thumbnail is chosen while
                        // thumbTime is the sentinel. Otherwise the nearest one to the old
                        // selection's time, or thumbTime * 1000, is chosen, and thumbTime is used
                        // up. Example: thumbTime 90 with no selection picks indexOfNearest(90000).
                        if (needReload || selectItem == null) {
                            if(thumbTime == Integer.MAX_VALUE) {
                                selectPosition = items.length-1;
                            } else {
                                long selectTime = (selectItem != null ? ((ThumbCacheManager.ThumbInfo) selectItem).time : thumbTime * 1000);
                                selectPosition = playbackManager.indexOfNearest(selectTime);
                                thumbTime = Integer.MAX_VALUE;
                            }
                            coverFlow.setSelection(selectPosition,false);
                        } else {
                            // Without a reload, the previously selected thumbnail is found again
                            // by its time in the new items.
                            selectPosition = thumbAdapter.findPosition(((ThumbCacheManager.ThumbInfo) selectItem).time);
                            coverFlow.setSelection(selectPosition,false);
                        }
                        needReload = false;
                    }
                });
            }
        });
    }

    /**
     * Maps phone battery percent to six icons with lower bounds 95, 70, 50, 25 and 5, and while
     * charging swaps the two lowest for charging icons. Example: 60 gives level 3, and charging at
     * 20 gives charging 1.
     */
    private void updateBattery() {
        int chargeIconId;
        PhoneManager phoneManager = SdkCore.getInstance().phoneMgr;
        int batteryLevel =  phoneManager.statusMgr.getBatteryState().getPercent();
        if(batteryLevel > 95){
            chargeIconId = R.drawable.battery_level_5;
        } else if(batteryLevel > 70){
            chargeIconId = R.drawable.battery_level_4;
        } else if(batteryLevel > 50){
            chargeIconId = R.drawable.battery_level_3;
        } else if(batteryLevel > 25){
            chargeIconId = R.drawable.battery_level_2;
        } else if(batteryLevel > 5){
            chargeIconId = R.drawable.battery_level_1;
        } else {
            chargeIconId = R.drawable.battery_level_0;
        }
        if (phoneManager.statusMgr.getBatteryState().isCharging()) {
            batteryChargingImage.setVisibility(View.VISIBLE);
            if(batteryLevel <= 5){
                chargeIconId = R.drawable.battery_charging_0;
            } else if(batteryLevel <= 25){
                chargeIconId = R.drawable.battery_charging_1;
            }
        } else {
            batteryChargingImage.setVisibility(View.GONE);
        }
        batteryLevelImage.setImageResource(chargeIconId);
        batteryLevelText.setText(batteryLevel+"%");
    }

    /**
     * 停止播放
     */
    private void stopPlayback() {
        cropController.hideCropView();
    }

    /**
     * A downloaded clip is closed (or the screen finished if the device went offline), a running
     * download asks for confirmation before stopping playback, and otherwise the activity
     * finishes.
     */
    private void exitCrop() {
        if(cropController.isDowned()){
            if (deviceOffline) {
                finish();
            } else {
                stopPlayback();
            }
        } else if(cropController.isDownloading()){
            final TwoButtonDialog dialog = DialogFactory.createInfoDialog(this, getString(R.string.play_live_file_exit_down));
            dialog.setConfirmClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopPlayback();
                    dialog.dismiss();
                }
            });
            dialog.cancelable = true;
            dialog.show();
        }else{
            finish();
        }
    }
    private void showPopups() {
        // Any earlier hint popups are closed first, so at most one pair is shown.
        saveRunningTime();
        cropSeekBar.dismissPopups();
        int[] locationInfo = new int[2];
        int[] locationImg = new int[2];
        DisplayMetrics metrics = DisplayUtils.getDisplayMetrics(this);
        int height = (int) getResources().getDimension(R.dimen.player_live_seekbar_popupview_info_height);
        int heightSeek = (int) getResources().getDimension(R.dimen.player_live_seekbar_height);
        int max = Math.max(metrics.widthPixels, metrics.heightPixels);
        int min = Math.min(metrics.widthPixels, metrics.heightPixels);
        View infoView = View.inflate(this, R.layout.video_seekbar_popuview_info_right_layout, null);
        View imgView = View.inflate(this, R.layout.video_seekbar_popuview_img, null);
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        infoView.measure(unspecified, unspecified);
        imgView.measure(unspecified, unspecified);
        int dx = 5;
        int dy = 30;
        // Both popups sit at the right end of the seek bar in landscape coordinates, using the
        // long and short screen sides. Example: long side 1920 and an image 100 px wide give x =
        // 1815. With a 130 px navigation bar that is at least 1790, so it moves to 1815 - 130 - 20
        // = 1665.
        int y = min - heightSeek - dy;
        locationImg[0] = max - imgView.getMeasuredWidth() - dx;
        locationInfo[0] = max - infoView.getMeasuredWidth() / 2 - virtualBarHeight;
        if (locationImg[0] >= max - virtualBarHeight) {
            locationImg[0] = locationImg[0] - virtualBarHeight - 20;
        }
        if (locationInfo[0] >= max - virtualBarHeight) {
            locationInfo[0] = locationInfo[0] - virtualBarHeight - (dx + 25);
        }
        locationImg[1] = y;
        // The info popup is placed one info-popup height above the image popup.
        locationInfo[1] = locationImg[1] - height;
        Logger.i("VideoCropActivity", "locationImg=" + height + " " + locationInfo[0] + " " + locationInfo[1] + " "
                + imgView.getMeasuredHeight() + " " + virtualBarHeight);
        TextView textView = (TextView) infoView.findViewById(R.id.text_info);
        textView.setText(R.string.play_live_seekbar_crop_play_hint);
        imagePopup = new PopupHelper().showAtPoint(this, cropSeekBar, imgView, locationImg);
        infoPopup = new PopupHelper().showAtPoint(this, cropSeekBar, infoView, locationInfo);
    }
    public void saveRunningTime() {
        // Only dismisses the two hint popups from showPopups, doing nothing when they were never
        // created or are already hidden.
        if (infoPopup != null && infoPopup.isShowing()) {
            infoPopup.dismiss();
        }
        if (imagePopup != null && imagePopup.isShowing()) {
            imagePopup.dismiss();
        }
    }
    @Override
    public void onSuccess(final Device target) {
        // While a downloaded clip is open, a disconnect only sets deviceOffline so the clip stays
        // visible. Otherwise the activity shows the disconnect toast and finishes on the UI
        // thread.
        if(cropController.isDowned()){
            deviceOffline = true;
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    ToastUtil.showLong(MessageFormat.format(getString(R.string.device_msg_disconncet), target.getDisplayHost()));
                }
                finish();
            }
        });
    }
    @Override
    public void onFailure(Device target) {
        // Clears the offline flag so exitCrop goes back to stopping playback instead of finishing.
        deviceOffline = false;
    }
}
