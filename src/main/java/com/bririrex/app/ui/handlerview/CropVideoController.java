/*
 * Drives the clip-cutting overlay of a video crop screen. It plays device recordings from a chosen
 * second, downloads a span of up to 300 playback seconds through the player's proxy, and saves it
 * as a hidden local video that can then be played, shared, reported or deleted. A CropState value
 * picks which views updateViewState shows: hide, then playback (startPlayback), then downing
 * (startDownload), then downed (onDownloadFinished), and back to hide through hideCropView. A
 * WeakHandler loop of numbered messages refreshes the seek bars, download figures, blinking
 * indicator and sport/GPS overlay, while the DownloadListener writes byte counts into the same
 * fields. bindViews and setPreviewSize must run before startPlayback, because state changes and
 * layout use the views and sizes they store.
 */
package com.bririrex.app.ui.handlerview;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cache.model.ImageFile;
import com.bririrex.app.sdk.bz.cache.model.VideoFile;
import com.bririrex.app.sdk.bz.cache.DeviceDownloadMgr;
import com.bririrex.app.sdk.bz.cache.MediaCacheManager;
import com.bririrex.app.sdk.bz.ddsport.sportfile.SportFileUtils;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.gps.model.GpsRmcInfo;
import com.bririrex.app.sdk.bz.gps.model.JpegGpsInfo;
import com.bririrex.app.sdk.map.coord.MapUtils;
import com.bririrex.app.sdk.live.msg.file.DevFileInfo;
import com.bririrex.app.sdk.live.msg.file.PlaybackFileInfo;
import com.bririrex.app.sdk.live.msg.event.LiveVideoService;
import com.bririrex.app.sdk.live.msg.event.ThumbCacheManager;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant.STATISTIC_COUNT_INFO;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.bz.storage.path.AppPaths;
import com.bririrex.app.sdk.bz.video.VideoOperateService;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.jni.model.output.SR_S_FEATURE_INFO;
import com.bririrex.app.sdk.player.AbsMediaPlayer;
import com.bririrex.app.sdk.player.cache.BasePlayer.DownloadListener;
import com.bririrex.app.sdk.service.locale.LocaleFeatures;
import com.bririrex.app.sdk.utils.Converter;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.ThreadUtil;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.task.BackgroundTask;
import com.bririrex.app.ui.activity.LivePlayerActivity;
import com.bririrex.app.ui.activity.ReportEditActivity;
import com.bririrex.app.ui.activity.ShareVideoCropActivity;
import com.bririrex.app.ui.activity.VideoCropActivity;
import com.bririrex.app.ui.helper.DisplayUtils;
import com.bririrex.app.ui.helper.LoginGate;
import com.bririrex.app.ui.helper.ShareUtils;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerMgr;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerView;
import com.bririrex.app.ui.handlerview.ddsport.SportHelper;
import com.bririrex.app.ui.widget.CropVideoView;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.LoadingDialog;
import com.bririrex.app.ui.widget.dialog.TwoButtonDialog;
import com.bririrex.app.ui.widget.seekbar.TimeCropSeekBar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 视频剪切 下载控制
 */
public class CropVideoController implements View.OnClickListener {

    private final static String TAG = "CropVideoDownHanler";

    private View osdView;
    private VideoCropActivity activity;

    /**
     * The error and cancel values have no branch in updateViewState, so setting them leaves the
     * views unchanged.
     */
    public enum CropState {
        hide, playback, downing, downed, error, cancel
    }

    /**
     * Current stage of the overlay. isPlayback, isDownloading, isDowned and isHidden read it, and
     * so do the handler loops, so it must be assigned before updateViewState runs.
     */
    public CropState state = CropState.hide;

    // 播放
    private RelativeLayout titleBar;
    private TextView titleText;
    private ImageView backButton, deleteImage, shareImage, reportImage;
    private View bottomBar, toolbar;
    private View cropDownInfoLayout, cropDownInfoText, ctrlLayout, reportLayout;
    private View surfaceParent;
    private TextView startTimeText, endTimeText;
    private TimeCropSeekBar cropSeekBar;
    private SeekBar playerSeekBar;
    private CropVideoView cropView;
    /**
     * Set by onBackgroundChanged when the app comes back to the foreground; resumePlayback acts
     * only while it is true.
     */
    private boolean resumeFromBackground;
    // 下载
    public RelativeLayout downloadButtonLayout, finishButtonLayout;
    private View downInfoBarLayout;// 下载进度条 行
    private ProgressBar downProgressBar;
    LoadingDialog progressDialog;
    /**
     * True from playDownloadedVideo until the save finishes, fails or is cancelled. While it is
     * set, a second tap on finish returns at once instead of issuing another stop request.
     */
    private boolean isWaitingStop;
    private TextView downText, finishText;// 下载状态
    private TextView downedTimeText;
    private TextView downSpeedText;
    /**
     * Set by onProgress once the download runs more than 3 s past compressFileIndex. A set flag
     * renames the saved file with "f_shrink_" and disables SR analysis of it.
     */
    private boolean downFileCompressed;
    /**
     * Stays -1 when every file in the span has speed 1.0. Otherwise computeRealDuration stores the
     * clip second where the first file with another speed begins, and 0 when the start file itself
     * has such a speed.
     */
    private long compressFileIndex = -1;
    private View downStateView;

    // 视频参数
    private long videoDuration;
    /**
     * Blocks a second report flow from reportVideo; cleared when the share or report activity is
     * started.
     */
    private boolean shareInProgress;
    private Device device;
    private long playTime;
    /**
     * Span length in playback seconds, used to turn byte ratios into seconds. resetData sets it to
     * 300, and computeRealDuration lowers it when the file list ends first.
     */
    private long maxDuration = 300;

    /**
     * Device files covered by the download span, in timeline order, filled by computeRealDuration.
     * fileIndex walks this list as progress crosses each file's end.
     */
    private List<DevFileInfo> playbackFiles = new ArrayList<DevFileInfo>();
    /**
     * GPS points found during a mode-0 download, keyed by the progress step at which
     * onDownTimeChange found them; updateSportView replays them by the same step number while the
     * state is downing.
     */
    private Map<Integer, GpsRmcInfo> sportDataMap = new HashMap<>();
    private int fileIndex, lastProgressIndex;
    /**
     * startOffset is milliseconds into the first file, already scaled by its speed.
     * nextFileBoundary is the clip second at which the current file ends. segmentStartIndex is the
     * progress step at which the current file began.
     */
    private long startOffset, nextFileBoundary, segmentStartIndex;
    private long playbackStartTime;
    /**
     * maxFileLength comes from onStart and downloadedLength from onProgress. lastDownloadedLength
     * holds the value from the previous one-second tick, so the difference between them is a
     * per-second rate.
     */
    private long maxFileLength, downloadedLength, lastDownloadedLength;
    private float downloadPercent;
    /**
     * Downloaded playback seconds, for example 0.25 of 300 gives 75. It names the saved file,
     * gates the finish button at 5, and is passed to stopDownFile in milliseconds.
     */
    private long downTimeLength;
    private long seekPosition;

    private boolean smallStreamEnabled = false;
    private String saveUrl;
    private String fileNamePrefix;

    private VideoFile videoFile;
    /**
     * Cached item at saveUrl, kept only when it is flagged hidden. When present, the report copies
     * it and its EXIF GPS as the first image instead of extracting a frame.
     */
    private ImageFile existingVideo;
    private MediaCacheManager mediaCacheManager = SdkCore.getInstance().mediaCacheManager;
    private LiveVideoService fileManager = SdkCore.getInstance().liveMgr;
    private long lastPlayPosition = 0;
    /**
     * Cycles through -1, 0 and 1 in blinkDownIndicator to alternate the indicator; resetData puts
     * it back to 0.
     */
    private int blinkCounter;
    private int previewWidth, previewHeight;
    /**
     * layoutAdjusted makes adjustPlayerLayout apply sizes only once. userSeeking is true while the
     * seek bar is dragged and stops updatePlayback from rescheduling itself.
     */
    private boolean layoutAdjusted, userSeeking = false;

    private boolean srEnabled = true;
    public ImageView srToggleImage;
    public SportHandlerView sportView;
    private SportHandlerMgr sportHandler;
    /**
     * Set when initSportPreview gets status 7 or when the first GPS point is found. It decides
     * whether the overlay is shown and whether a saved mode-0 clip gets a GPX file and analysis.
     */
    private boolean isSrSport;
    /**
     * Set in startPlayback. It is 1 for devices whose DeviceUtils type is 1, where overlay frames
     * follow the player position through SR data. It is 0 otherwise, where GPS points are looked
     * up by time in the track service.
     */
    private int downloadMode = 0;
    /**
     * Sport samples per second; one step lasts 1000 / srInterval ms, so 10 gives 100 ms.
     * startPlayback uses the larger of the device's GPS and g-sensor refresh values, turning 0
     * into 1, and initSportPreview forces 10.
     */
    private int srInterval = 1;
    /**
     * Last step handled by updateSportView. A value of 0 means no step yet, which lets the next
     * step be taken however far ahead it is; seeking resets it for that reason.
     */
    private int lastSportIndex;

    /**
     * Message codes: 1 syncs the crop seek bar, 2 refreshes the saved clip's position, 3 is the
     * one-second download tick, 4 pauses at loop end, 5 blinks the indicator, 6 is the 30 ms
     * overlay loop, 7 shows the sport view, and 8 is the 50 ms SR frame loop.
     */
    private WeakHandler<CropVideoController> messageHandler = new WeakHandler<CropVideoController>(this) {

        @Override
        public void handleMessage(Message msg) {
            if (messageHandler == null)
                return;
            switch (msg.what) {
                // Reschedules itself every updateIntervalMs only while the state is playback, so
                // the loop ends by itself once a download starts or the view hides.
                case 1:
                    syncSeekBar();
                    messageHandler.removeMessages(1);
                    if (isPlayback()) {
                        messageHandler.sendEmptyMessageDelayed(1, updateIntervalMs);
                    }
                    break;
                case 2:
                    updatePlayback();
                    break;
                case 3:
                    onDownloadTick();
                    break;
                // Posted by updatePlayback once a finished clip wraps back to its start; it pauses
                // only when a saved clip exists.
                case 4:
                    messageHandler.removeMessages(4);
                    if (videoFile != null) {
                        Logger.debug(TAG, "looping....");
                        cropView.player.pause();
                    }
                    break;
                case 5:
                    blinkDownIndicator();
                    break;
                // Keeps running every 30 ms until stopHeartbeatTimer removes it.
                case 6:
                    updateSportView();
                    messageHandler.sendEmptyMessageDelayed(6, 30);
                    break;
                // Lets onDownTimeChange show the overlay through the handler rather than from the
                // progress callback; devices of type 1 are skipped.
                case 7:
                    if (DeviceUtils.getDeviceType(device.model) != 1) {
                        showSportView();
                    }
                    break;
                // Started from onStart and removed in onDownloadFinished and resetData;
                // updateSportIndex does nothing unless downloadMode is 1.
                case 8:
                    messageHandler.removeMessages(8);
                    updateSportIndex(cropView.player.getPosition());
                    messageHandler.sendEmptyMessageDelayed(8, seekIntervalMs);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Passed to cropView.playVideo by startDownload. Byte counts land in the shared fields here
     * and are shown later by the message-3 tick. hideCropView is posted to the SdkCore handler,
     * not called directly.
     */
    private DownloadListener downloadProgressListener = new DownloadListener() {

        @Override
        public void onStart(String path, long fileMaxLen) {
            Logger.debug(TAG, "listener onStart=" + path + " fileMaxLenth=" + fileMaxLen);
            // The total size must be known before onProgress and onDownloadTick divide by it. Both
            // loops are skipped when the activity is already destroyed.
            maxFileLength = fileMaxLen;
            if (!activity.isActivityDestroyed()) {
                messageHandler.sendEmptyMessage(3);
                messageHandler.sendEmptyMessage(8);
            }

        }

        @Override
        public void onFinish(final String source, final String target, boolean result) {
            Logger.debug(TAG, "listener onFinish=" + source + " ," + target + " " + result);
            // The result flag is not consulted; an empty source or target path is what
            // onDownloadFinished treats as failure.
            onDownloadFinished(source, target);
        }

        @Override
        public void onProgress(String path, long downedLen) {
            downloadedLength = downedLen;
            if (downloadMode == 0) {
                if (downloadedLength > maxFileLength) {
                    downloadedLength = maxFileLength;
                }
                // Example: with 500,000 of 2,000,000 bytes and maxDuration 300, this gives 75,000
                // ms. With srInterval 1 the step is 1000 ms, so the index is 75. Work happens only
                // when the index grows, so once per step.
                long downTimeLenth = (long) (((double) downloadedLength / maxFileLength) * maxDuration * 1000);
                long gpsInterval = 1000 / srInterval;
                int currentProgressIndex = (int) (downTimeLenth / gpsInterval);
                if (currentProgressIndex > lastProgressIndex && fileIndex < playbackFiles.size()) {
                    lastProgressIndex = currentProgressIndex;
                    DevFileInfo currentFile = playbackFiles.get(fileIndex);
                    long seekTime = 0;
                    // While still on the first file, seekTime is startOffset and the boundary is
                    // recomputed. A file from 1000 to 1060 at speed 1 with startOffset 10,000 ms
                    // ends at 60 − 10 = 50 clip seconds.
                    if (fileIndex == 0) {
                        seekTime = startOffset;
                        nextFileBoundary = (long) ((currentFile.duration - currentFile.position) / currentFile.speed) - (startOffset / 1000);
                    }
                    // When the downloaded seconds reach the boundary, fileIndex moves on and
                    // segmentStartIndex records the step, so later positions count from the next
                    // file's start.
                    if (downTimeLenth / 1000 >= nextFileBoundary) {
                        nextFileBoundary += (long) ((currentFile.duration - currentFile.position) / currentFile.speed);
                        fileIndex += 1;
                        segmentStartIndex = currentProgressIndex;
                        if (fileIndex < playbackFiles.size()) {
                            currentFile = playbackFiles.get(fileIndex);
                        }
                    }
                    // Timeline position in ms: the file's start second × 1000, plus the first-file
                    // offset, plus steps since the segment began × step length, floored to a whole
                    // step. Example: 1,000,000 + 10,000 + 75 × 1000 = 1,085,000.
                    seekPosition = currentFile.position * 1000 + seekTime + (lastProgressIndex - segmentStartIndex) * gpsInterval;
                    seekPosition = seekPosition / gpsInterval * gpsInterval;
                    onDownTimeChange(seekPosition, lastProgressIndex);
                    Logger.debug(TAG, "onDownloadProgressChanged=" + seekPosition + " " + (lastProgressIndex - segmentStartIndex) + " " + fileIndex + " " + seekTime + " " + currentFile);
                }
            } else if (downloadMode == 1 && compressFileIndex >= 0 && !downFileCompressed) {
                if (downloadedLength > maxFileLength) {
                    downloadedLength = maxFileLength;
                }
                long downTimeLenth = (long) (((double) downloadedLength / maxFileLength) * maxDuration * 1000);
                if (downTimeLenth - compressFileIndex * 1000 > 3000) {
                    downFileCompressed = true;
                    Logger.debug(TAG, "downFileHasCompress true");
                }
            }
        }

        @Override
        public void onError(String url) {
            Logger.debug(TAG, "listener onDownError=" + url);
            // Clears the wait flag and loading dialog so a later save can start, then returns the
            // overlay to hide unless the activity is gone.
            isWaitingStop = false;
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            ToastUtil.showLongRes(R.string.play_live_crop_down_video_error);
            if (!activity.isActivityDestroyed()) {
                SdkCore.getInstance().handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideCropView();
                    }
                });
            }
        }

        @Override
        public void onCancel(String url) {
            Logger.debug(TAG, "listener onCanceled=" + url);
            // Same cleanup as onError but without the error toast.
            isWaitingStop = false;
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (!activity.isActivityDestroyed()) {
                SdkCore.getInstance().handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideCropView();
                    }
                });
            }
        }
    };

    /**
     * Mode-1 preview start: the creation time parsed from the URL's sport file key plus the
     * point's offset. It needs a non-empty URL and an existing player.
     */
    private void applyPlaybackPoint(PlaybackPoint point) {
        if (!StringUtils.isEmpty(point.playerUrl) && cropView.player != null) {
            long createTime = SportFileUtils.parseFileTime(SportFileUtils.buildSportFileKey(point.playerUrl));
            initSportPreview(point.playerUrl, createTime + point.offset);
        }
    }

    /**
     * Sport type 0 is the time-based GPS mode; the frame step follows srInterval.
     */
    private void showSportView() {
        sportHandler.setSportType(0);
        sportHandler.setFrameStep(srInterval);
        sportView.setVisibility(View.VISIBLE);
        srToggleImage.setVisibility(View.VISIBLE);
    }

    /**
     * Status is queried only for files whose name parses to scale 1.0; others keep -1 and count as
     * non-SR. For those the handler is reset to startTime and the overlay and toggle are hidden.
     */
    private void initSportPreview(final String playUrl, final long startTime) {
        int srStatus = -1;
        if (PlaybackFileInfo.parseScale(FileUtils.getFileName(playUrl)) == 1.0f) {
            srStatus = SportHelper.getPictureVideoStatus(device, playUrl);
        }
        Logger.debug(TAG, "initSrSport priview type:" + srStatus);
        isSrSport = srStatus == 7;
        if (!isSrSport) {
            if (sportHandler != null) {
                sportHandler.setGpxEnabled(false);
                sportHandler.reset(startTime);
                sportView.setVisibility(View.GONE);
                srToggleImage.setVisibility(View.GONE);
            }
        } else {
            srInterval = 10;
            sportHandler.setFrameStep(srInterval);
            sportHandler.setShowTrack(false);
            // The callback sets visibility and, only when startTime is above 0, the create time;
            // updateFilePosition passes -1 so the previous value stays. It returns srEnabled, the
            // user's toggle state.
            sportHandler.analyzePreview(device, playUrl, startTime, false, new Converter() {
                @Override
                public Object convert(Object obj) {
                    boolean needShow = (Boolean) obj;
                    if (needShow) {
                        srToggleImage.setVisibility(View.VISIBLE);
                    } else {
                        sportView.setVisibility(View.GONE);
                        srToggleImage.setVisibility(View.GONE);
                    }
                    if (startTime > 0) {
                        sportView.setCreateTime(startTime);
                    }
                    return srEnabled;
                }
            });
        }
    }

    /**
     * Mode 1 re-runs the preview for the new URL without a start time. Mode 0 clears
     * playbackStartTime and restarts the GPS lookup at seekTime seconds, which looks up a point at
     * once only when the player is at position 0.
     */
    public void updateFilePosition(String playingUrl, long seekTime) {
        if (downloadMode == 1) {
            initSportPreview(playingUrl, -1);
        } else {
            playbackStartTime = 0;
            startHeartbeatTimer(seekTime);
        }
    }

    /**
     * Finds the overlay's own views at once; the activity-level views arrive later through
     * bindViews.
     */
    public CropVideoController(View view, VideoCropActivity act) {
        osdView = view;
        activity = act;
        initViews();
    }

    private void initViews() {
        // With no overlay view, every view field stays null and no listener is attached.
        if (null == osdView) {
            Logger.warn(TAG, "null == mOsdView,return");
            return;
        }
        sportView = osdView.findViewById(R.id.sport_view_lay);
        srToggleImage = osdView.findViewById(R.id.btn_sr_toggle);
        srToggleImage.setOnClickListener(this);
        surfaceParent = osdView.findViewById(R.id.surface_parent_layout);
        downInfoBarLayout = osdView.findViewById(R.id.down_info_layout);
        startTimeText = (TextView) osdView.findViewById(R.id.corp_start_time_text);
        endTimeText = (TextView) osdView.findViewById(R.id.corp_end_time_text);
        playerSeekBar = (SeekBar) osdView.findViewById(R.id.player_timeseek_bar);
        downProgressBar = (ProgressBar) osdView.findViewById(R.id.crop_down_progressbar);
        downedTimeText = (TextView) osdView.findViewById(R.id.corp_downed_time_text);
        downSpeedText = (TextView) osdView.findViewById(R.id.crop_down_speed_text);
        cropDownInfoLayout = osdView.findViewById(R.id.crop_video_down_info_layout);
        cropDownInfoText = osdView.findViewById(R.id.crop_video_down_info_text);
        ctrlLayout = osdView.findViewById(R.id.crop_video_ctrl_layout);
        downloadButtonLayout = (RelativeLayout) osdView.findViewById(R.id.crop_video_down_btn_layout);
        finishButtonLayout = (RelativeLayout) osdView.findViewById(R.id.crop_video_finish_btn_layout);
        cropView = (CropVideoView) osdView.findViewById(R.id.corpvideoView);
        shareImage = (ImageView) osdView.findViewById(R.id.crop_video_share_img);
        reportImage = (ImageView) osdView.findViewById(R.id.crop_video_report_img);
        deleteImage = (ImageView) osdView.findViewById(R.id.crop_video_delete_img);
        reportLayout = osdView.findViewById(R.id.crop_video_report_layout);
        downStateView = osdView.findViewById(R.id.down_state_img);
        downText = (TextView) osdView.findViewById(R.id.crop_video_down_text);
        finishText = (TextView) osdView.findViewById(R.id.crop_video_finish_text);
        downloadButtonLayout.setOnClickListener(this);
        finishButtonLayout.setOnClickListener(this);
        shareImage.setOnClickListener(this);
        reportImage.setOnClickListener(this);
        deleteImage.setOnClickListener(this);
        cropView.setCropVideoDownHanler(this);

        // The download button starts disabled, and the progress bar always works in percent.
        downloadButtonLayout.setEnabled(false);
        downProgressBar.setMax(100);
        updateTitleText();
        // The report entry is hidden when reporting is unavailable for the locale, on custom
        // devices, overseas, or when sharing is turned off.
        if (!LocaleFeatures.isReportAvailable(null) || GlobalConfig.isCustomDevice() || GlobalConfig.overseas || !GlobalConfig.isBeltetixShareEnabled()) {
            reportLayout.setVisibility(View.GONE);
        }

        // Dragging sets userSeeking so updatePlayback stops rescheduling. Releasing seeks the
        // player, resets the sport step state, and forces one refresh so the position text catches
        // up.
        playerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
                Logger.debug(TAG, "playerSeekBar onStopTrackingTouch");
                userSeeking = false;
                // After a jump the next step could be more than 5 ahead and would be rejected by
                // the overlay loops; 0 lets the first step through.
                lastSportIndex = 0;
                if (cropView != null && cropView.player != null) {
                    cropView.player.seekTo(arg0.getProgress());
                    if (!cropView.player.isPlaying()) {
                        cropView.player.pause();
                    }
                }
                if (sportHandler != null) {
                    sportHandler.resetProgress();
                }
                requestPlayerUpdate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
                userSeeking = true;
                lastSportIndex = 0;
                Logger.debug(TAG, "playerSeekBar onStartTrackingTouch");
            }

            @Override
            public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
                Logger.debug(TAG, "playerSeekBar onProgressChanged");
            }

        });
    }

    /**
     * Button captions are set only for simplified Chinese, US English and Korean, or when button
     * text is enabled by config; other locales show empty labels.
     */
    private void updateTitleText() {
        if (Locale.SIMPLIFIED_CHINESE.equals(GlobalConfig.locale) || Locale.US.equals(GlobalConfig.locale) || Locale.KOREA.equals(GlobalConfig.locale) || GlobalConfig.isButtonTextEnabled()) {
            downText.setText(R.string.play_live_crop_downed_start);
            finishText.setText(R.string.play_live_crop_downed_end);

        } else {
            downText.setText("");
            finishText.setText("");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.crop_video_down_btn_layout:
                startDownload();
                break;
            case R.id.crop_video_finish_btn_layout:
                // Saving needs at least 5 downloaded seconds; shorter spans only show a toast.
                if (downTimeLength < 5) {
                    Logger.warn(TAG, "playDowning Progress downTimeLenth<5");
                    ToastUtil.showLongRes(R.string.play_live_file_too_small);
                } else {
                    playDownloadedVideo();

                }
                break;
            case R.id.btn_sr_toggle:
                if (sportHandler != null) {
                    // The toggle result becomes srEnabled, which the analysis callbacks later
                    // return.
                    srEnabled = sportHandler.toggleSportView();
                    srToggleImage.setImageResource(srEnabled ? R.drawable.btn_player_sr_review_open : R.drawable.btn_player_sr_review_close);
                }
                break;
            case R.id.crop_video_share_img:
                // Playback is stopped before the saved clip is handed to the share sheet with its
                // duration.
                if (saveUrl != null) {
                    cropView.stop();
                    Uri uri = Uri.parse(VideoFile.toFileUrl(saveUrl));
                    ShareUtils.getInstance().shareWithDuration(activity, false, "", uri, videoDuration, ShareUtils.TYPE_VIDEO);
                } else {
                    Logger.warn(TAG, "showShare saveUrl==null");
                }
                break;
            case R.id.crop_video_report_img:
                reportVideo();
                break;
            case R.id.crop_video_delete_img:
                deleteVideo();
                break;
            default:
                break;
        }
    }

    private void deleteVideo() {
        if (saveUrl == null) {
            Logger.warn(TAG, "saveUrl==null");
            return;
        }

        final String path = saveUrl.replace("file://", "");
        final TwoButtonDialog dialog = DialogFactory.createInfoDialog(activity, activity.getString(R.string.delete_video_confirm));
        // autoDismiss leaves closing to the listener, so the listener must call dismiss
        // itself.
        dialog.autoDismiss = true;
        dialog.setConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaCacheManager.deleteImage(path)) {
                    ToastUtil.showShortRes(R.string.album_msg_all_file_deleted);
                    if (activity.deviceOffline) {
                        activity.finish();
                    } else {
                        hideCropView();
                    }
                } else {
                    ToastUtil.showShortRes(R.string.comm_file_del_failed);
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 上报视频
     */
    private void reportVideo() {
        // Checks run in order: under 5000 ms is too short, a small-stream file name is refused,
        // and then a missing path is reported. After login, prepareReport continues the flow.
        if (videoDuration < 5000) {
            ToastUtil.showShortRes(R.string.share_video_time_too_short);
            return;
        } else if (VideoFile.isThumbVideoName(saveUrl)) {
            // 小流程视频不给生成报告
            ToastUtil.showLongRes(R.string.report_select_video_is_smallstream);
            return;
        } else if (saveUrl == null) {
            ToastUtil.showLongRes(R.string.play_live_file_null);
            Logger.warn(TAG, "report saveUrl==null");
            return;
        }
        if (!shareInProgress) {
            ShareUtils.shareFromActivity(activity, new LoginGate.LoginCallback() {

                @Override
                public void onResult(boolean success) {
                    prepareReport();
                }
            });
        }
    }

    /**
     * Clips over 20 s go to the share crop screen with one-element path and duration arrays and
     * stop there. Shorter clips get three report images written and the report editor opened.
     */
    private void prepareReport() {
        if (videoFile != null && saveUrl != null) {
            shareInProgress = true;
            final String path = saveUrl.replace("file://", "");
            cropView.stop();
            if (videoDuration > 20 * 1000) {
                String[] reportFilePaths = {path};
                long[] durations = {videoDuration};
                Intent shareIntent = new Intent(activity, ShareVideoCropActivity.class);
                shareIntent.putExtra("all_res_list", reportFilePaths);
                shareIntent.putExtra("all_duration_list", durations);
                shareIntent.putExtra("is_from_SharingExposureSelectActivity", true);
                activity.startActivity(shareIntent);
                shareInProgress = false;
                return;
            }
            // Only a hidden cached item is kept; anything else is treated as absent, so the first
            // image is extracted from the video instead.
            existingVideo = mediaCacheManager.imageDao.findImageByPath(path, true);
            if (existingVideo == null || !existingVideo.isHidden) {
                existingVideo = null;
            }
            // Writes the three report images in the background. ret ends up holding only the last
            // extraction's result, and exceptions are logged. openReportEditor runs right after
            // this task is queued, not after it completes.
            TaskExecutor.execute(new AsyncTask() {
                String resolution = null;

                @Override
                protected Object doInBackground(Object[] arg0) {
                    return compute(arg0);
                }

                @Override
                protected void onPostExecute(Object arg0) {
                    onResult((Integer) arg0);
                }

                protected Integer compute(Object... params) {
                    int ret = 0;
                    try {
                        resolution = VideoOperateService.getVideoResolution(videoFile.localUrl, "1920x1080");

                        if (existingVideo != null) {
                            JpegGpsInfo exif = MapUtils.readExifGps(existingVideo.localUrl);
                            FileUtils.copyFile(existingVideo.localUrl, ReportEditActivity.trafficEvtImagePath1, true);
                            MapUtils.writeExifGps(VApplication.getAppContext(), ReportEditActivity.trafficEvtImagePath1, exif);
                        } else {
                            ret = VideoOperateService.extractFrame(saveUrl, ReportEditActivity.trafficEvtImagePath1, resolution, 5f);
                        }
                        // A distinct device-manager dispatch follows each written image.
                        SdkCore.getInstance().deviceMgr.dispatch(196612, null);

                        ret = VideoOperateService.extractFrame(videoFile.localUrl, ReportEditActivity.trafficEvtImagePath2, resolution, 2f);
                        SdkCore.getInstance().deviceMgr.dispatch(196613, null);

                        ret = VideoOperateService.extractFrame(saveUrl, ReportEditActivity.trafficEvtImagePath3, resolution, 8f);
                        SdkCore.getInstance().deviceMgr.dispatch(196614, null);
                    } catch (Exception e) {
                        Logger.error(TAG, e);
                    }
                    return ret;
                }

                protected void onResult(Integer ret) {
                    super.onPostExecute(ret);
                }

            });
            openReportEditor();

        } else {
            Logger.debug(TAG, "mVideo==null");
        }
    }

    /**
     * Negative times become 0. The value is kept in playTime and shown in ms on the seek bar and
     * as mm:ss text.
     */
    private void setPlayPosition(long time) {
        if (time < 0) {
            time = 0;
        }
        playTime = time;
        if (null != playerSeekBar) {
            playerSeekBar.setProgress((int) time);
        }

        if (null != startTimeText) {
            startTimeText.setText(formatTime(time));
        }
    }

    /**
     * A negative duration is ignored, so the seek bar keeps its old maximum.
     */
    private void setDuration(long duration) {
        if (duration < 0) {
            Logger.debug(TAG, "max < 0");
            return;
        }

        if (null != playerSeekBar) {
            playerSeekBar.setMax((int) duration);
        }
        if (null != endTimeText) {
            endTimeText.setText(formatTime(duration));
        }
    }

    /**
     * Called once per one-second tick, so the byte difference since the last tick reads as a
     * per-second rate.
     */
    private void updateSpeedText() {
        if (downSpeedText != null) {
            downSpeedText.setText(FileUtils.formatSize(downloadedLength - lastDownloadedLength) + "/S");
        }

    }

    /**
     * The secondary bar shows the downloaded share in percent, and the text shows downloaded
     * seconds as mm:ss.
     */
    private void updateDownProgress(int secondTime) {
        if (downProgressBar == null || downedTimeText == null || startTimeText == null)
            return;
        downProgressBar.setSecondaryProgress(secondTime);
        String timeText = formatTime(downTimeLength * 1000);
        downedTimeText.setText(timeText);
        Logger.debug(TAG, "updateDownInfo:" + downloadPercent + " " + timeText + " " + downedTimeText.getText().toString() + " " + downTimeLength);

    }

    /**
     * force puts the bar and start text back to zero. Otherwise the player's share of its duration
     * becomes a percent: 30,000 of 120,000 ms gives 25.
     */
    private void updateDownProgressBar(boolean force) {
        if (downProgressBar == null || startTimeText == null) {
            return;
        }

        if (force) {
            downProgressBar.setProgress(0);
            startTimeText.setText(formatTime(0));
        } else {
            long max = cropView.player.getDuration();
            long current = cropView.player.getPosition();
            downProgressBar.setProgress((int) ((float) current / (float) max * 100));
            startTimeText.setText(formatTime(current));
            Logger.debug(TAG, "updateDownInfo second value=" + current + " " + max);
        }
    }

    /**
     * The bar stays at 100 steps; only the end text shows the span, which startDownload passes in
     * ms.
     */
    private void setDownMax(long max) {
        if (downProgressBar == null || endTimeText == null) {
            return;
        }

        downProgressBar.setMax(100);
        endTimeText.setText(formatTime(max));
    }

    /**
     * Minutes wrap at 60 and the sign is dropped: 3,725,000 ms is 3725 s, which shows as "02:05".
     */
    private String formatTime(long millis) {
        long seconds = Math.abs(millis) / 1000;
        int sec = (int) (seconds % 60);
        int min = (int) ((seconds / 60) % 60);

        return String.format("%02d:%02d", min, sec);
    }

    /**
     * Advances the crop bar one step each time the player has moved one step's worth of seconds
     * since lastPlayPosition. For example, a 300 s range over 300 steps is 1.0 s per step, so a
     * 1000 ms span adds one. A position of 0 or less restarts the reference.
     */
    protected void syncSeekBar() {
        long curTime = cropView.player.getPosition();
        if (curTime <= 0) {
            lastPlayPosition = 0;
        }
        long span = 0;

        float eachValue = ((cropSeekBar.endTime - cropSeekBar.startTime) / (float) cropSeekBar.getMax());
        if (lastPlayPosition != 0) {
            span = curTime - lastPlayPosition;
        } else {
            lastPlayPosition = curTime;
        }
        Logger.debug(TAG, "updatebackPlayer=" + curTime + " " + span + " " + cropSeekBar.getProgress() + " " + eachValue + " " + cropSeekBar.getMax() + " " + cropView.player.getDuration());
        if (span / 1000.0f >= eachValue) {
            lastPlayPosition = curTime;
            int value = cropSeekBar.getProgress() + 1;
            cropSeekBar.setProgress(value);
        }
    }

    /**
     * Removing pending ticks first keeps a single one-second loop. Example: 500,000 of 2,000,000
     * bytes is 0.25, giving 75 of 300 seconds and 25 percent.
     */
    private void onDownloadTick() {
        messageHandler.removeMessages(3);
        if (downloadedLength > maxFileLength) {
            downloadedLength = maxFileLength;
        }
        downloadPercent = (float) downloadedLength / maxFileLength;
        downTimeLength = (int) (downloadPercent * maxDuration);
        updateDownProgress((int) (downloadPercent * 100));
        updateDownProgressBar(false);
        updateSpeedText();
        lastDownloadedLength = downloadedLength;
        Logger.debug(TAG, "DownloadProgress=" + downloadedLength + " " + maxFileLength + ", downTimeLenth = " + downTimeLength + ", maxDuration = " + maxDuration + ", downePercent = " + downloadPercent);
        messageHandler.sendEmptyMessageDelayed(3, 1000);
    }

    /**
     * Starting from 0 the counter goes 1 (hide, then set to -1), 0 (show), 1 (hide), and so on, so
     * the indicator changes every 500 ms and the loop repeats until message 5 is removed.
     */
    private void blinkDownIndicator() {
        messageHandler.sendEmptyMessageDelayed(5, 500);
        blinkCounter += 1;
        if (blinkCounter >= 1) {
            downStateView.setVisibility(View.GONE);
            blinkCounter = -1;
        } else {
            downStateView.setVisibility(View.VISIBLE);
        }
        Logger.debug(TAG, "listener DownloadProgress=" + downloadedLength + " " + maxFileLength);
    }

    /**
     * Stops the player, clears any pending save, stops the GPS loop, and closes the GPX writer
     * before the views switch to hide, so no loop writes into a hidden overlay.
     */
    public void hideCropView() {
        Logger.debug(TAG, "hideCropView");
        if (sportHandler != null) {
            sportHandler.resetProgress();
        }
        cropView.stop();
        state = CropState.hide;
        isWaitingStop = false;
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        stopHeartbeatTimer();
        if (sportHandler != null) {
            sportHandler.closeGpxWriter();
        }
        updateViewState();
    }

    public boolean isDowned() {
        return state == CropState.downed;
    }

    public boolean isDownloading() {
        return state == CropState.downing;
    }

    public boolean isPlayback() {
        return state == CropState.playback;
    }

    public boolean isHidden() {
        return state == CropState.hide;
    }

    /**
     * Uses the views stored by bindViews, so bindViews must have run first. The first two title
     * bar children are changed only when it has more than one child.
     */
    private void updateViewState() {
        switch (state) {
            case hide:
                osdView.setVisibility(View.GONE);
                toolbar.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.GONE);
                titleBar.setVisibility(View.VISIBLE);
                ctrlLayout.setVisibility(View.GONE);
                if (titleBar.getChildCount() > 1) {
                    titleBar.getChildAt(0).setVisibility(View.VISIBLE);
                    ((TextView) titleBar.getChildAt(1)).setText(R.string.play_live_current_time_info);
                }
                cropSeekBar.bigPopupEnabled = true;
                cropSeekBar.setVisibility(View.VISIBLE);
                backButton.setImageResource(R.drawable.player_back_menu_btn);
                if (titleText != null) {
                    titleText.setText(R.string.play_live_crop_downed_back_title_text);
                }
                break;
            case playback:
                osdView.setVisibility(View.VISIBLE);
                toolbar.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.VISIBLE);
                titleBar.setVisibility(View.VISIBLE);
                ctrlLayout.setVisibility(View.GONE);
                if (titleBar.getChildCount() > 1) {
                    titleBar.getChildAt(0).setVisibility(View.INVISIBLE);
                    ((TextView) titleBar.getChildAt(1)).setText(R.string.play_live_current_time_info_2);
                }
                downloadButtonLayout.setVisibility(View.VISIBLE);
                finishButtonLayout.setVisibility(View.GONE);
                setDownInfoVisible(false);
                cropSeekBar.bigPopupEnabled = true;
                cropSeekBar.setVisibility(View.VISIBLE);
                backButton.setImageResource(R.drawable.player_back_menu_btn);
                if (titleText != null) {
                    titleText.setText(R.string.play_live_crop_downed_back_title_text);
                }
                break;
            case downing:
                setDownInfoVisible(true);
                osdView.setVisibility(View.VISIBLE);
                toolbar.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
                titleBar.setVisibility(View.INVISIBLE);
                downloadButtonLayout.setVisibility(View.GONE);
                finishButtonLayout.setVisibility(View.VISIBLE);
                ctrlLayout.setVisibility(View.GONE);
                cropDownInfoLayout.setVisibility(View.VISIBLE);
                cropDownInfoText.setVisibility(View.VISIBLE);
                playerSeekBar.setVisibility(View.GONE);
                downProgressBar.setVisibility(View.VISIBLE);
                cropSeekBar.bigPopupEnabled = false;
                cropSeekBar.setVisibility(View.GONE);
                backButton.setImageResource(R.drawable.player_close_menu_btn);
                if (titleText != null) {
                    titleText.setText(R.string.play_live_crop_downed_cancel_title_text);
                }
                break;
            case downed:
                setDownInfoVisible(true);
                osdView.setVisibility(View.VISIBLE);
                toolbar.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
                titleBar.setVisibility(View.INVISIBLE);
                downloadButtonLayout.setVisibility(View.GONE);
                finishButtonLayout.setVisibility(View.GONE);
                ctrlLayout.setVisibility(View.VISIBLE);
                cropDownInfoLayout.setVisibility(View.GONE);
                cropDownInfoText.setVisibility(View.GONE);
                playerSeekBar.setVisibility(View.VISIBLE);
                downProgressBar.setVisibility(View.GONE);
                cropSeekBar.bigPopupEnabled = false;
                cropSeekBar.setVisibility(View.GONE);
                backButton.setImageResource(R.drawable.player_close_menu_btn);
                if (titleText != null) {
                    titleText.setText(R.string.comm_close);
                }
                //records statistic responded by clip
                //保存裁剪视频时统计
                recordCutStatistic();
                break;
            default:
                break;
        }
    }

    private void recordCutStatistic() {
        SdkCore.getInstance().statisticMgr.recordInfo(new StatisticCountInfo(STATISTIC_COUNT_INFO.MAIN_FUNCTION_CUT));
    }

    /**
     * 业务绑定
     *
     * @param currentDev
     * @param titleView
     * @param backImage
     * @param seekBar
     * @param title
     * @param toolBar
     * @param bottomLayout
     */
    public void bindViews(Device currentDev, TextView titleView, ImageView backImage, TimeCropSeekBar seekBar, RelativeLayout title, View toolBar, View bottomLayout) {
        device = currentDev;
        titleText = titleView;
        cropSeekBar = seekBar;
        backButton = backImage;
        titleBar = title;
        toolbar = toolBar;
        bottomBar = bottomLayout;
    }

    /**
     * Example: h 590 gives a height of 540 and a width of 540 × 16 / 9 = 960.
     */
    public void setPreviewSize(int w, int h) {
        previewHeight = h - 50;
        previewWidth = previewHeight * 16 / 9;
    }

    /**
     * 开始下载
     */
    public void startDownload() {
        SdkCore.getInstance().statisticMgr.recordInfo(new StatisticCountInfo(STATISTIC_COUNT_INFO.MAIN_FUNCTION_DOWNLOAD_VIDEO_START));
        if (isDownloading()) {
            Logger.debug(TAG, "startDownload--isDownLoading");
            return;
        }
        Logger.debug(TAG, "startDownload--");
        SdkCore.getInstance().statisticMgr.recordEvent("cut");
        if (!SdkCore.getInstance().phoneMgr.storeManager.checkStorageSpace()) {
            ToastUtil.showShortRes(R.string.play_live_file_exit_down_storage_doorsill_hint);
            return;
        }
        final String path = buildDownloadUrl();
        if (path == null) {
            return;
        }
        // Playback starts from onRoundFinished, 100 ms after the device's download manager
        // finishes its stop round. When there is no manager, startSuperDownload returns false and
        // playback starts at once below.
        downloadStopListener = new DeviceDownloadMgr.DownloadCallback() {
            @Override
            public void onVideoFinished() {
                Logger.debug(TAG, "onVideoDownLoadStop");
            }

            @Override
            public void onImageFinished() {
                Logger.debug(TAG, "onImageDownLoadStop");
            }

            @Override
            public void onRoundFinished() {
                Logger.debug(TAG, "onDownLoadStopComplete");
                ThreadUtil.sleep(100);
                cropView.playVideo(path, 0, downloadProgressListener);
            }
        };
        boolean stopRst = startSuperDownload(downloadStopListener, true);
        state = CropState.downing;
        updateViewState();
        setDownMax(maxDuration * 1000);
        if (!stopRst) {
            Logger.debug(TAG, "stopRst:" + stopRst);
            cropView.playVideo(path, 0, downloadProgressListener);
        }
        lastSportIndex = 0;
        messageHandler.sendEmptyMessage(5);
        cropView.waitProgress.setVisibility(View.GONE);
        // In mode 1 the overlay gets the clip's creation time and its own playback is paused, so
        // frames follow the downloading player through message 8.
        if (downloadMode == 1) {
            long createTime = SportFileUtils.parseFileTime(SportFileUtils.buildSportFileKey(path));
            sportView.setCreateTime(createTime);
            sportHandler.pausePlayback();
            sportHandler.setNeedShowTrack(false);
            if (compressFileIndex >= 0) {
                Logger.debug(TAG, "compressFileIndex:" + compressFileIndex);
            }
        }
    }

    /**
     * 播放下载的视频
     */
    public void playDownloadedVideo() {
        Logger.debug(TAG, "playVideo downTimeLenth=" + downTimeLength * 1000);
        SdkCore.getInstance().statisticMgr.recordInfo(new StatisticCountInfo(STATISTIC_COUNT_INFO.MAIN_FUNCTION_DOWNLOAD_VIDEO_END));
        if (isWaitingStop) {
            Logger.debug(TAG, "isWaitingStop");
            return;
        }
        // The loading dialog stays up until onDownloadFinished, onError or onCancel dismisses it.
        progressDialog = LoadingDialog.create(activity, activity.getString(R.string.play_live_save_crop_video));
        progressDialog.showFor(60);
        isWaitingStop = true;

        if (cropView.getProxy() == null) {
            state = CropState.downed;
            updateViewState();
            isWaitingStop = false;
        } else {
            cropView.stopDownFile(downTimeLength * 1000);
        }
        stopHeartbeatTimer();
    }

    /**
     * Takes seconds and sorts them into 30-second buckets up to 300: 95 falls in bucket 4. A value
     * of 0 or above 300 keeps the bucket-1 default.
     */
    private void recordVideoLengthStat(long downTimeLenth) {
        Logger.debug(TAG, "staticVideoLength downTimeLenth = " + downTimeLenth);
        StatisticConstant.STATISTIC_COUNT_INFO count = STATISTIC_COUNT_INFO.MAIN_FUNCTION_VIDEO_DOWNLOAD_DURING_1;
        if (downTimeLenth > 0 && downTimeLenth <= 30) {
            count = STATISTIC_COUNT_INFO.MAIN_FUNCTION_VIDEO_DOWNLOAD_DURING_1;
        } else if (downTimeLenth > 30 && downTimeLenth <= 60) {
            count = STATISTIC_COUNT_INFO.MAIN_FUNCTION_VIDEO_DOWNLOAD_DURING_2;
        } else if (downTimeLenth > 60 && downTimeLenth <= 90) {
            count = STATISTIC_COUNT_INFO.MAIN_FUNCTION_VIDEO_DOWNLOAD_DURING_3;
        } else if (downTimeLenth > 90 && downTimeLenth <= 120) {
            count = STATISTIC_COUNT_INFO.MAIN_FUNCTION_VIDEO_DOWNLOAD_DURING_4;
        } else if (downTimeLenth > 120 && downTimeLenth <= 150) {
            count = STATISTIC_COUNT_INFO.MAIN_FUNCTION_VIDEO_DOWNLOAD_DURING_5;
        } else if (downTimeLenth > 150 && downTimeLenth <= 180) {
            count = STATISTIC_COUNT_INFO.MAIN_FUNCTION_VIDEO_DOWNLOAD_DURING_6;
        } else if (downTimeLenth > 180 && downTimeLenth <= 210) {
            count = STATISTIC_COUNT_INFO.MAIN_FUNCTION_VIDEO_DOWNLOAD_DURING_7;
        } else if (downTimeLenth > 210 && downTimeLenth <= 240) {
            count = STATISTIC_COUNT_INFO.MAIN_FUNCTION_VIDEO_DOWNLOAD_DURING_8;
        } else if (downTimeLenth > 240 && downTimeLenth <= 270) {
            count = STATISTIC_COUNT_INFO.MAIN_FUNCTION_VIDEO_DOWNLOAD_DURING_9;
        } else if (downTimeLenth > 270 && downTimeLenth <= 300) {
            count = STATISTIC_COUNT_INFO.MAIN_FUNCTION_VIDEO_DOWNLOAD_DURING_10;
        }
        SdkCore.getInstance().statisticMgr.recordInfo(new StatisticCountInfo(count));
    }

    /**
     * Empty paths mean failure: a toast, then the overlay is hidden on the SdkCore handler.
     * Otherwise the download loops stop and the file is either removed, when the activity is
     * finishing, or renamed and registered in the background.
     */
    private void onDownloadFinished(final String src, final String target) {
        if (StringUtils.isEmpty(src) || StringUtils.isEmpty(target)) {
            ToastUtil.showLongRes(R.string.play_live_crop_down_video_error);
            if (!activity.isFinishing()) {
                SdkCore.getInstance().handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideCropView();
                        if (sportHandler != null) {
                            sportView.setVisibility(View.GONE);
                            srToggleImage.setVisibility(View.GONE);
                        }
                    }
                });
            }
            return;
        }
        messageHandler.removeMessages(5);
        messageHandler.removeMessages(3);
        messageHandler.removeMessages(8);
        if (activity.isFinishing()) {
            // Removes both the "_part" and "_temp" names of the target, so "x_temp.flv" deletes
            // "x_part.flv" and "x_temp.flv".
            String path = FileUtils.getParentPath(target) + "/";
            String fileName = FileUtils.getFileName(target);
            String partFilePath = path + fileName.replace("_temp", "_part");
            String tempFilePath = path + fileName.replace("_part", "_temp");
            FileUtils.deleteFile(partFilePath);
            FileUtils.deleteFile(tempFilePath);
        } else {
            TaskExecutor.execute(new AsyncTask() {
                VideoFile newFile = null;

                @Override
                protected Object doInBackground(Object[] arg0) {
                    return compute(arg0);
                }

                @Override
                protected void onPostExecute(Object arg0) {
                    onResult((Boolean) arg0);
                }

                protected Boolean compute(Object... params) {
                    boolean result;
                    // The final name uses downloaded seconds, for example prefix plus "_75.mp4". A
                    // compressed download swaps "L_" for "f_shrink_".
                    String name = fileNamePrefix + "_" + downTimeLength + "." + FileUtils.getExtension(src);

                    if (downFileCompressed && compressFileIndex >= 0) {
                        name = name.replace("L_", "f_shrink_");
                    }
                    //自己拷贝源文件到指定目录中
                    newFile = new VideoFile(name, device.getRootDevice());
                    File longFile = new File(newFile.localUrl);

                    //目标文件存在则直接返回
                    if (longFile.exists()) {
                        // An existing target counts as success, but saveUrl, videoFile and
                        // videoDuration keep their earlier values.
                        result = true;
                    } else {
                        //rename的目标文件不存在才会执行
                        boolean renameRst = new File(target).renameTo(longFile);
                        // Up to four rename attempts in total, 200 ms apart; if all fail the task
                        // reports false.
                        for (int rTimes = 0; rTimes < 3; rTimes++) {
                            if (renameRst) {
                                break;
                            }
                            ThreadUtil.sleep(200);
                            renameRst = new File(target).renameTo(longFile);
                        }
                        if (!renameRst) {
                            Logger.debug(TAG, "start to copy fail");
                            return false;
                        }
                        videoDuration = VideoOperateService.getVideoDuration(newFile.localUrl);
                        Logger.debug(TAG, "video save name:" + name + " duration" + videoDuration + ",path:" + newFile.localUrl + ",sour:" + src);
                        //保存OK才会记录裁剪时长
                        recordVideoLengthStat(videoDuration / 1000);
                        newFile.duration = videoDuration;
                        saveUrl = newFile.localUrl;
                        newFile.isHidden = true;
                        // The clip is stored hidden; an existing record for the same path is
                        // updated instead of duplicated.
                        if (mediaCacheManager.imageDao.findByFilePath(newFile.localUrl) == null) {
                            mediaCacheManager.imageDao.insert(newFile);
                        } else {
                            mediaCacheManager.imageDao.update(newFile);
                        }
                        videoFile = newFile;
                        mediaCacheManager.imageDao.scanFiles(new String[]{newFile.localUrl});
                        SdkCore.getInstance().ddsportMgr.init();
                        // Mode 1 re-analyses the saved file for the overlay track. A compressed
                        // download forces status -1, which hides the overlay.
                        if (sportHandler != null && downloadMode == 1) {
                            sportHandler.reset(newFile.createTime);
                            sportHandler.pausePlayback();
                            int srStatus = SportHelper.getPictureVideoStatus(device, newFile.localUrl);
                            Logger.debug(TAG, "save priview type:" + srStatus);
                            if (downFileCompressed) {
                                srStatus = -1;
                            }
                            if (srStatus >= 0) {
                                sportHandler.setShowTrack(true);
                                sportHandler.setNeedShowTrack(true);
                                sportHandler.setDuration(newFile.duration);
                                sportHandler.analyzePreview(device, newFile.localUrl, 0, true, new Converter() {
                                    @Override
                                    public Object convert(Object obj) {
                                        boolean needShow = (Boolean) obj;
                                        if (needShow) {
                                            srToggleImage.setVisibility(View.VISIBLE);
                                        } else {
                                            sportView.setVisibility(View.GONE);
                                            srToggleImage.setVisibility(View.GONE);
                                        }
                                        return srEnabled;
                                    }
                                });
                            } else {
                                messageHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sportView.setVisibility(View.GONE);
                                        srToggleImage.setVisibility(View.GONE);
                                    }
                                });
                            }
                        } else if (sportHandler != null && isSrSport) {
                            sportHandler.saveGpx(newFile.localUrl);
                            sportHandler.analyzeVideo(newFile.localUrl, null, videoDuration, new Converter() {
                                @Override
                                public Object convert(Object obj) {
                                    return srEnabled;
                                }
    
                            });
                        }
                        result = true;
                    }
                    return result;
                }

                // Nothing happens when the activity is destroyed or the overlay was hidden
                // meanwhile. Otherwise the state becomes downed, or the overlay hides on failure.
                protected void onResult(Boolean ret) {
                    if (activity.isActivityDestroyed()) {
                        return;
                    }
                    if (isHidden()) {
                        return;
                    }
                    if (!ret) {
                        Logger.debug(TAG, "end to copy fail:" + target);
                        ToastUtil.showLongRes(R.string.play_live_crop_down_video_error);
                        hideCropView();
                    } else {
                        state = CropState.downed;
                        isWaitingStop = false;
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        setDuration(videoDuration);
                        setPlayPosition(0);
                        updateViewState();
                        cropView.playVideo(newFile.localUrl, 0, null);
                    }
                }
            });
        }
    }

    /**
     * Passes the saved clip, its duration and resolution, and the three report image paths. It
     * clears shareInProgress before starting the editor.
     */
    private void openReportEditor() {
        String resolution = VideoOperateService.getVideoResolution(videoFile.localUrl, "1920x1080");
        Intent intent = new Intent(activity, ReportEditActivity.class);
        intent.putExtra("extra_src_video_path", videoFile.localUrl);
        intent.putExtra("extra_video_duration", videoFile.duration);
        intent.putExtra("extra_video_resolution", resolution);
        intent.putExtra("extra_src_image_path1", ReportEditActivity.trafficEvtImagePath1);
        intent.putExtra("extra_src_image_path2", ReportEditActivity.trafficEvtImagePath2);
        intent.putExtra("extra_src_image_path3", ReportEditActivity.trafficEvtImagePath3);
        shareInProgress = false;
        activity.startActivity(intent);
    }

    /**
     * Runs only in the downed state. It takes the duration from the player when none is known,
     * clamps the position to it, and reschedules every updateIntervalMs while playing and not
     * being dragged.
     */
    private void updatePlayback() {

        if (state != CropState.downed) {
            Logger.debug(TAG, "operatState:" + state);
            return;
        }

        if (videoDuration <= 0) {
            videoDuration = cropView.player.getDuration();
            setDuration(videoDuration);
        }
        long curimte = cropView.player.getPosition();
        if (curimte >= videoDuration) {
            Logger.info(TAG, "curime > videoDuration:" + curimte + "," + videoDuration);
            curimte = videoDuration;
            playEnded = true;
        }
        setPlayPosition(curimte);
        if (cropView.player.getState() == AbsMediaPlayer.PlayerState.PLAYER_PLAYING && !userSeeking) {
            messageHandler.sendEmptyMessageDelayed(2, updateIntervalMs);
        }
        Logger.debug(TAG, "Message Player status=" + cropView.player.getState() + " " + videoDuration + " " + curimte + " " + userSeeking + " " + cropView.player.isPlaying());
        cropView.onPlayerStatus(cropView.player.getState());

        // After the end was reached, a player that is playing again at position 0 or below has
        // wrapped; message 4 pauses it after seekIntervalMs.
        if (playEnded && cropView.player.getState() == AbsMediaPlayer.PlayerState.PLAYER_PLAYING && curimte <= 0) {
            playEnded = false;
            messageHandler.sendEmptyMessageDelayed(4, seekIntervalMs);
        }
    }

    /**
     * Mode-1 counterpart of onProgress, driven by player position. With srInterval 10 the step is
     * 100 ms, so 2350 ms is step 23. It is taken only when the last step is 0, or when it moves
     * ahead by 1 to 5.
     */
    private void updateSportIndex(long playerPos) {
        if (downloadMode == 1) {
            long intervalValue = 1000 / srInterval;
            int sportPos = (int) (playerPos / intervalValue);
            if ((lastProgressIndex == 0 || sportPos - lastProgressIndex <= 5) && sportPos > lastProgressIndex && fileIndex < playbackFiles.size()) {
                lastProgressIndex = sportPos;
                DevFileInfo currentFile = playbackFiles.get(fileIndex);
                long seekTime = 0;
                if (fileIndex == 0) {
                    seekTime = startOffset;
                    nextFileBoundary = (long) ((currentFile.duration - currentFile.position) / currentFile.speed) - (startOffset / 1000);
                }
                if (playerPos / 1000 >= nextFileBoundary) {
                    nextFileBoundary += (long) ((currentFile.duration - currentFile.position) / currentFile.speed);
                    fileIndex += 1;
                    segmentStartIndex = sportPos;
                    if (fileIndex < playbackFiles.size()) {
                        // Entering a new file triggers SR analysis of that file's URL.
                        analyzeSrData(playbackFiles.get(fileIndex).url);
                    }
                }
                // Example on the first file: startOffset 10,000 / 100 = 100, plus 23 steps, gives
                // frame 123.
                long frameIndex = seekTime / intervalValue + (lastProgressIndex - segmentStartIndex);
                sportView.showSrFrame((int) frameIndex);
            }
        }
    }

    /**
     * Hidden download rows use INVISIBLE so the layout keeps its space, but the control row uses
     * GONE.
     */
    private void setDownInfoVisible(boolean visible) {
        osdView.findViewById(R.id.down_info_bar_layout).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        osdView.findViewById(R.id.downed_lenth_layout).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        cropDownInfoText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        ctrlLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * updateIntervalMs paces loops 1 and 2; seekIntervalMs paces loop 8 and the loop-end pause.
     */
    protected int updateIntervalMs = 1000;
    protected int seekIntervalMs = 50;

    public void setSmallStream(boolean enable) {
        smallStreamEnabled = enable;
    }

    /**
     * 开始播放
     *
     * @param seekTime
     */
    public void startPlayback(long seekTime) {
        resetData();
        adjustPlayerLayout();
        PlaybackPoint point = findPlaybackPoint(seekTime);
        if (point == null) {
            Logger.debug(TAG, "get playback point failed.");
        } else {
            Logger.debug(TAG, "startPlayBack:" + TimeUtils.formatTime(seekTime * 1000, "yyyyMMddHHmmss", false) + "," + point);
            // The download manager is taken over without the synchronous stop or a callback, so
            // plain playback does not stop thumbnail downloads.
            startSuperDownload(null, false);
            state = CropState.playback;
            updateViewState();
            cropView.playLoadView.setVisibility(View.GONE);
            cropView.playVideo(point.playerUrl, point.offset, null);
            playbackStartTime = point.offset;
            messageHandler.sendEmptyMessage(1);
            isSrSport = false;
            lastSportIndex = 0;
            sportDataMap.clear();
            if (sportHandler == null) {
                sportHandler = new SportHandlerMgr(sportView, null, cropView.player);
            }
            if (DeviceUtils.getDeviceType(device.model) == 1) {
                downloadMode = 1;
                sportHandler.setSportType(downloadMode);
                applyPlaybackPoint(point);
            } else {
                // Example: GPS refresh 1 and g-sensor refresh 10 give srInterval 10.
                srInterval = Math.max(device.getRootDevice().gpsRefreshTime, device.getRootDevice().gsensorRefreshTime);
                srInterval = srInterval != 0 ? srInterval : 1;
                downloadMode = 0;
                sportView.setVisibility(View.GONE);
                srToggleImage.setVisibility(View.GONE);
                sportHandler.closeGpxWriter();
                sportHandler.setSportType(downloadMode);
                // The 30 ms overlay loop starts only when the heartbeat could start.
                if (startHeartbeatTimer(seekTime)) {
                    messageHandler.sendEmptyMessage(6);
                }
            }
        }
    }

    /**
     * Works only in mode 0 with a player and sport handler. It stores seekTime seconds as the GPS
     * base and looks up one point at once only when the player is at position 0.
     */
    private boolean startHeartbeatTimer(long seekTime) {
        boolean ret = false;
        if (cropView.player == null || sportHandler == null || downloadMode != 0) {
            return ret;
        }
        heartbeatTime = seekTime;
        Logger.debug(TAG, "startHeartbeatTimer " + heartbeatTime + " " + TimeUtils.formatDefault(heartbeatTime * 1000, false));
        ret = true;
        if (cropView.player.getPosition() == 0) {
            lastSportIndex = 0;
            onPlayTimeChange(heartbeatTime * 1000);
        }
        return ret;
    }

    private long heartbeatTime = 0;

    /**
     * During playback, the file offset in playbackStartTime is subtracted so steps count from the
     * seek point. Example: base 1000 s, 2300 ms and srInterval 1 give step 2 and lookup time
     * 1,002,000 ms. While downloading, the point stored for the step is replayed instead.
     */
    public void updateSportView() {
        long playerPos = cropView.player.getPosition();
        if (isPlayback()) {
            playerPos = playerPos - playbackStartTime;
        }
        long intervalValue = 1000 / srInterval;
        int sportPos = (int) (playerPos / intervalValue);
        if ((lastSportIndex == 0 || sportPos - lastSportIndex <= 5) && sportPos > lastSportIndex) {
            Logger.debug(TAG, "updateSportView:" + sportPos + " " + lastSportIndex + " " + ((int) (playerPos / intervalValue)) * intervalValue);
            lastSportIndex = sportPos;
            if (isDownloading()) {
                sportHandler.appendGpx(sportDataMap.get(lastSportIndex), false);
            } else {
                long baseTime = heartbeatTime * 1000;
                onPlayTimeChange((((int) (playerPos / intervalValue)) * intervalValue) + baseTime);
            }
        }
    }

    /**
     * Time is in ms. LivePlayerActivity.timeOffset is subtracted before lookup. The first non-null
     * point marks the clip as carrying GPS and shows the overlay for devices other than type 1,
     * and the point is appended even when null.
     */
    public void onPlayTimeChange(long time) {
        long gpsTime = time - LivePlayerActivity.timeOffset;
        GpsRmcInfo gps = SdkCore.getInstance().trackService.findPointByTime(gpsTime);
        Logger.debug(TAG, "onPlayTimeChange  time:" + gpsTime + " " + lastSportIndex + " " + gps);
        if (sportHandler != null) {
            if (!isSrSport) {
                if (gps != null) {
                    isSrSport = true;
                    if (DeviceUtils.getDeviceType(device.model) != 1) {
                        showSportView();
                    }
                }
            }
            sportHandler.appendGpx(gps, false);
        }
    }

    /**
     * Only found points are stored and appended, with the second argument set to true. The overlay
     * is shown through message 7 the first time.
     */
    private void onDownTimeChange(long time, int position) {
        long gpsTime = time - LivePlayerActivity.timeOffset;
        GpsRmcInfo gps = SdkCore.getInstance().trackService.findPointByTime(gpsTime);
        Logger.debug(TAG, "onDownTimeChange  time:" + gpsTime + " " + position + " " + gps);
        if (gps != null && sportHandler != null) {
            if (!isSrSport) {
                isSrSport = true;
                messageHandler.sendEmptyMessage(7);
            }
            sportDataMap.put(position, gps);
            sportHandler.appendGpx(gps, true);
        }
    }

    /**
     * Removes only the 30 ms loop; loops 1, 2, 3, 5 and 8 are left to their own stop points.
     */
    private void stopHeartbeatTimer() {
        Logger.debug(TAG, "stopHeartbeatTimer");
        messageHandler.removeMessages(6);
        lastSportIndex = 0;
    }

    /**
     * Analysis runs only for scale-1.0 files when the download is not compressed. A result feeds
     * the overlay and enables GPX, and null hides the overlay and disables GPX.
     */
    private void analyzeSrData(final String fileName) {
        new BackgroundTask<Object, Object>() {
            @Override
            protected Object doInBackground(Object param) {
                return PlaybackFileInfo.parseScale(FileUtils.getFileName(fileName)) == 1.0f && !downFileCompressed
                        ? sportHandler.analyzeSrFeature(fileName, AppPaths.SR_CACHE_PATH + FileUtils.toFileName(device.devUuid), false)
                        : null;
            }

            @Override
            protected void onPostExecute(Object result) {
                Logger.debug(TAG, "AnalysisSrDataDowning --> " + (result != null));
                if (result != null) {
                    SR_S_FEATURE_INFO info = (SR_S_FEATURE_INFO) result;
                    sportView.setSrData(info, 0L);
                    sportHandler.setGpxEnabled(true);
                    sportView.setVisibility(View.VISIBLE);
                    srToggleImage.setVisibility(View.VISIBLE);
                } else {
                    sportHandler.setGpxEnabled(false);
                    sportView.setVisibility(View.GONE);
                    srToggleImage.setVisibility(View.GONE);
                }
            }
        };
    }

    /**
     * fileName is the device file name, playerUrl the URL built from it, and offset the
     * milliseconds into that file.
     */
    static class PlaybackPoint {
        public String fileName;
        public String playerUrl;
        public long offset;

        @Override
        public String toString() {
            return "{name:" + fileName + ",offset:" + offset + " playerUrl=" + playerUrl + "}";
        }
    }

    /**
     * Clears download counters, the loops 1, 2, 3, 5 and 8, and the file-walk state; shows the
     * indicator again and zeroes both progress displays.
     */
    private void resetData() {
        Logger.debug(TAG, "reset data");
        maxDuration = 300;
        Logger.debug(TAG, "initData maxDuration = " + maxDuration);
        maxFileLength = 0;
        downloadedLength = 0;
        lastDownloadedLength = 0;
        downloadPercent = 0;
        downTimeLength = 0;
        blinkCounter = 0;
        updateDownProgress(0);
        updateDownProgressBar(true);

        downStateView.setVisibility(View.VISIBLE);
        messageHandler.removeMessages(1);
        messageHandler.removeMessages(2);
        messageHandler.removeMessages(3);
        messageHandler.removeMessages(8);
        messageHandler.removeMessages(5);
        seekPosition = 0;
        playbackFiles.clear();
        fileIndex = 0;
        lastProgressIndex = 0;
        startOffset = 0;
        nextFileBoundary = 0;
        segmentStartIndex = 0;

    }

    /**
     * The sport view is 8 dp smaller than the player, and the background gets a 3 dp border on
     * each side: a 960×540 player gets a 960+6 dp by 540+6 dp background.
     */
    private void adjustPlayerLayout() {
        if (!layoutAdjusted) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cropView.getLayoutParams();
            params.height = previewHeight;
            params.width = previewWidth;
            cropView.setLayoutParams(params);
            cropView.setcurrentDev(device);

            RelativeLayout.LayoutParams sportParams = (RelativeLayout.LayoutParams) sportView.getLayoutParams();
            sportParams.height = previewHeight - DisplayUtils.dpToPx(activity, 8);
            sportParams.width = previewWidth - DisplayUtils.dpToPx(activity, 8);
            sportView.setLayoutParams(sportParams);
            Logger.debug(TAG, "playVideo sufaceLayout width=" + params.width + " height=" + params.height);
            params = (RelativeLayout.LayoutParams) osdView.findViewById(R.id.video_bg).getLayoutParams();
            int offset = DisplayUtils.dpToPx(activity, 3);
            params.height = previewHeight + offset * 2;
            params.width = previewWidth + offset * 2;
            osdView.findViewById(R.id.video_bg).setLayoutParams(params);
            layoutAdjusted = true;
        }
    }

    /**
     * Maps the player's current file and position to the device file where the span starts, fixes
     * the span length, and builds the URL whose name encodes start time, length and stream
     * options.
     */
    private String buildDownloadUrl() {
        String playingUrl = cropView.getPlayingUrl();
        Logger.debug(TAG, "playingUrl:" + playingUrl);
        long pURecordTime = cropView.player.getPosition();

        String fileName = FileUtils.getFileName(playingUrl);
        Logger.debug(TAG, "playingfilename=" + fileName + ",playeredTime=" + pURecordTime);
        DevFileInfo startFile = findStartFile(fileName, pURecordTime);
        if (startFile == null) {
            Logger.warn(TAG, "get startFile is null");
            return null;
        }

        Logger.debug(TAG, "get startFile :" + startFile.toString());
        long newSeekTime = pURecordTime;
        if (!startFile.url.equalsIgnoreCase(FileUtils.getFileName(playingUrl))) {
            newSeekTime = 0;
        }
        // start half a second earlier
        long startSeekOffset = newSeekTime - 500;
        if (startSeekOffset < 0) {
            startSeekOffset = 0;
        }
        compressFileIndex = -1;
        downFileCompressed = false;
        // Example: a file starting at 1000 s with the player at 12,500 ms gives an offset of
        // 12,000 after the half second, so the start is 1,012,000 ms at speed 1.
        long down_start_time = startFile.position * 1000 + (long) (startSeekOffset * startFile.speed);
        startOffset = (long) (startSeekOffset * startFile.speed);
        Logger.debug(TAG, "playVideo geturl startDownTime=" + TimeUtils.formatTime(down_start_time, "yyyyMMddHHmmss", false) + " offset=" + startSeekOffset);
        // The span is limited to between 5 and 300 playback seconds. Only -100 (too short) shows a
        // toast; other negative results return null silently.
        long realDuration = computeRealDuration(startFile, startSeekOffset, 5, 300);
        Logger.debug(TAG, "realPlaybackDuration=" + realDuration + ", maxDuration = " + maxDuration);
        if (realDuration < 0) {
            Logger.debug(TAG, "get realPlaybackDuration <0");
            if (realDuration == -100) {
                ToastUtil.showLongRes(R.string.play_live_file_too_small);
            }
            return null;
        }

        if (null == device || null == device.getRootDevice()) {
            Logger.debug(TAG, "mdev==null");
            return null;
        }
        // The prefix is reused by onDownloadFinished for the saved file name. "_A" marks a root
        // with children, "_S" marks small stream, and a cloud-online root gets ".mp4" instead of
        // ".flv".
        fileNamePrefix = "L_" + TimeUtils.formatTime(down_start_time, "yyyyMMddHHmmss", false);
        String name = fileNamePrefix + "_" + realDuration;
        if (device.getRootDevice().isRootWithChildren()) {
            name += "_A";

        }
        if (smallStreamEnabled) {
            name += "_S";
        }
        if (device.getRootDevice().isCloudOnline()) {
            name += ".mp4";
        } else {
            name += ".flv";
        }

        String path = device.getRootDevice().buildUrl(name);
        Logger.debug(TAG, "crop down  Url=" + path);
        return path;
    }

    /**
     * Returns the matching file when its remaining length in ms exceeds targetTime × speed, and
     * the next file otherwise. For example, a 1000–1060 file at speed 1 with target 70,000 ms
     * gives the next file. An empty name, no match, no next file or an exception gives null.
     */
    private DevFileInfo findStartFile(String playingFileName, long targetTime) {

        if (StringUtils.isEmpty(playingFileName))
            return null;

        try {
            List<DevFileInfo> fileList = fileManager.getDevVideoFiles(device.getRootDevice());
            for (int i = 0; i < fileList.size(); i++) {
                DevFileInfo f = fileList.get(i);
                if (f != null && f.url.equalsIgnoreCase(playingFileName)) {
                    if (((f.duration - f.position) * 1000) > (targetTime * f.speed)) {
                        return f;
                    } else {
                        Logger.debug(TAG, "try get  next file");
                        if (i + 1 < fileList.size()) {
                            Logger.debug(TAG, "get next file");
                            return fileList.get(i + 1);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Adds the start file's remaining seconds, then whole later files, until the total exceeds
     * maxPlayDuration, appending each to playbackFiles. It returns the span in timeline seconds,
     * -100 below the minimum, -2 for an empty list, and -1 for a null start or an exception.
     */
    private long computeRealDuration(DevFileInfo startFile, long offset, long minPlayDuration, long maxPlayDuration) {
        long ret;
        if (startFile == null) {
            Logger.debug(TAG, "startFile == null");
            ret = -1;
        } else {
            Logger.debug(TAG, "startFile =" + startFile.toString() + ",offset=" + offset);
            List<DevFileInfo> fileList = fileManager.getDevVideoFiles(device.getRootDevice());
            if (fileList != null && !fileList.isEmpty()) {
                ret = -1;
                try {
                    long startOffsetSeconds = (long) (offset * startFile.speed) / 1000;
                    long totalPlayDuration = 0;
                    int i = 0;
                    boolean startFound = false;
                    DevFileInfo endFile;
                    while (true) {
                        if (i >= fileList.size()) {
                            endFile = null;
                            break;
                        }
                        endFile = fileList.get(i);
                        if (!startFound && startFile.equals(endFile)) {
                            // The first file contributes its length divided by speed, minus the
                            // offset in seconds.
                            totalPlayDuration += (long) ((startFile.duration - startFile.position) / startFile.speed - offset / 1000);
                            startFound = true;
                            playbackFiles.add(startFile);
                            if (startFile.speed != 1.0f && compressFileIndex == -1) {
                                compressFileIndex = 0;
                            }
                            Logger.debug(TAG, " start PlayDuration+=" + totalPlayDuration + " " + startFile.url);
                        }
                        if (startFound && !startFile.equals(endFile)) {
                            if (endFile.speed != 1.0f && compressFileIndex == -1) {
                                compressFileIndex = totalPlayDuration;
                            }
                            totalPlayDuration += (long) ((endFile.duration - endFile.position) / endFile.speed);
                            playbackFiles.add(endFile);
                            Logger.debug(TAG, "totalPlayDuration+=" + totalPlayDuration + " " + endFile.url);
                        }
                        if (totalPlayDuration > maxPlayDuration) {
                            Logger.debug(TAG, "has find  the end endFile=" + endFile.toString() + ",totalPlayDuration=" + totalPlayDuration + ", maxPlayDuration = " + maxPlayDuration);
                            break;
                        }
                        i++;
                    }
                    if (totalPlayDuration < minPlayDuration) {
                        Logger.debug(TAG, "totalPlayDuration =" + totalPlayDuration + ",minPlayDuration=" + minPlayDuration);
                        return -100;
                    }
                    if (endFile == null) {
                        maxDuration = totalPlayDuration;
                        Logger.debug(TAG, "endFile == null maxDuration = " + maxDuration);
                        // When the list runs out, maxDuration becomes the collected total and the
                        // span reaches the last file's end.
                        return fileList.get(fileList.size() - 1).duration - startFile.position - startOffsetSeconds;
                    }
                    maxDuration = maxPlayDuration;
                    Logger.debug(TAG, "endFile != null maxDuration = " + maxDuration);
                    // Example: start 1000–1060 with offset 10,000 gives 50, then 1060–1180 gives
                    // 170 and 1180–1360 gives 350. That exceeds 300, so the result is 1360 − 1000
                    // − 10 − 1 × 50 = 300.
                    return endFile.duration - startFile.position - startOffsetSeconds - (long) (endFile.speed * (totalPlayDuration - maxPlayDuration));
                } catch (Exception e) {
                }
            } else {
                ret = -2;
            }
        }
        return ret;
    }

    /**
     * 检查输入的秒数，在回看文件列表中的位置
     * @param seekTime 秒
     */
    public PlaybackPoint findPlaybackPoint(long seekTime) {
        List<DevFileInfo> playbackFileInfo = fileManager.getDevVideoFiles(device.getRootDevice());
        int index = -1;
        int position;
        int low = 0;
        int high = playbackFileInfo.size() - 1;
        int result = -1;
        while (true) {
            if (low > high) {
                position = -1;
                break;
            }
            position = (low + high) / 2;
            if (seekTime < playbackFileInfo.get(position).position) {
                high = position - 1;
                result = position;
                continue;
            }
            if (seekTime > playbackFileInfo.get(position).duration) {
                low = position + 1;
                result = position;
                continue;
            }
            result = position;
            break;
        }
        if (-1 != result && -1 == position && result <= high) {
            Logger.warn(TAG, "PlaybackFile seekTime is out of list");
            index = result;
        } else {
            index = position;
        }
        try {
            if (-1 == index || playbackFileInfo.size() <= index) {
                return null;
            }
            DevFileInfo info = playbackFileInfo.get(index);
            PlaybackPoint point = new PlaybackPoint();
            point.playerUrl = device.getRootDevice().buildUrl(info.url);
            point.fileName = info.url;
            // The offset is rounded up to whole seconds: seek 1030 in a file starting at 1000
            // gives 30,000 ms at speed 1 and 15,000 at speed 2.0.
            point.offset = (int) Math.ceil((seekTime - info.position) / info.speed) * 1000;
            return point;
        } catch (Exception ex) {
            return null;
        }
    }

    private boolean playEnded;

    /**
     * Only the return to the foreground is handled; it records the player position for
     * resumePlayback.
     */
    public void onBackgroundChanged(boolean inBackground) {
        if (!inBackground) {
            resumeFromBackground = true;
            if (cropView.player != null) {
                playTime = cropView.player.getPosition();
                Logger.debug(TAG, "playTimeWhenIntoBg=" + playTime);
            }
        }
    }

    /**
     * Restarts the current URL from the recorded position with the proxy's current listener; when
     * controls are visible, a paused seek is issued first.
     */
    public void resumePlayback() {
        if (resumeFromBackground) {
            String url = cropView.getPlayingUrl();
            if (cropView.isControlsVisible() && cropView.player != null && !StringUtils.isEmpty(url)) {
                cropView.player.seekToPause(url, 2, playTime);
            }
            DownloadListener listener = cropView.getProxyDownListener();
            cropView.playVideo(url, playTime, listener);
        }
    }

    /**
     * Stops playback, the overlay loop and the device download takeover, then drops every pending
     * message so no loop fires on released views.
     */
    public void release() {
        cropView.release();
        stopHeartbeatTimer();
        stopSuperDownload();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (sportHandler != null) {
            sportHandler.release();
        }
        messageHandler.clearMessages();
    }

    /**
     * 更新播放进度，若过程中进行了seek操作，seekbar有可能还未同步，可使用此方法立即更新播放器状态
     */
    public void requestPlayerUpdate() {
        messageHandler.removeMessages(2);
        messageHandler.sendEmptyMessage(2);
    }

    private DeviceDownloadMgr.DownloadCallback downloadStopListener;

    /**
     * Enables super download on the root in a background task. With sync set, thumbnail downloads
     * of the root and child controllers are stopped. The callback is attached to the root's
     * download manager and cleared on the child's; the result is true only when the root has a
     * manager.
     */
    private boolean startSuperDownload(DeviceDownloadMgr.DownloadCallback callback, boolean sync) {
        boolean rst = false;
        if (device == null || device.getRootDevice() == null) {
            return rst;
        }
        new NamedTask("setSuperDownloadEnable") {
            @Override
            public void execute() {
                SdkCore.getInstance().deviceMgr.superDownload(device.getRootDevice(), true);
            }
        }.submit();
        if (sync) {
            ThumbCacheManager deviceController = fileManager.getDeviceController(device.getRootDevice());
            if (deviceController != null) {
                deviceController.stopDownload();
            }
            if (device.isChild()) {
                if (device.getRootDevice().isRootWithChildren()) {
                    deviceController = fileManager.getDeviceController(device);
                } else {
                    deviceController = fileManager.getDeviceController(device.getFirstChild());
                }
                if (deviceController != null) {
                    deviceController.stopDownload();
                }
            }
        }
        // Top-level devices pause all download tasks before the download
        // starts.
        if (!device.hasParent()) {
            mediaCacheManager.downloadManager.stopTask(null);
        }
        DeviceDownloadMgr deviceDownloadMgr = mediaCacheManager.downloadManager.getTask(device.getRootDevice());
        if (deviceDownloadMgr != null) {
            deviceDownloadMgr.setCallback(callback);
            if (device.isChild()) {
                if (device.getRootDevice().isRootWithChildren()) {
                    deviceDownloadMgr = mediaCacheManager.downloadManager.getTask(device);
                } else {
                    deviceDownloadMgr = mediaCacheManager.downloadManager.getTask(device.getFirstChild());
                }
                if (deviceDownloadMgr != null) {
                    deviceDownloadMgr.setCallback(null);
                }
            }

            rst = true;
        }
        return rst;
    }

    /**
     * Disables super download in a background task and clears the root manager's callback. When
     * the root has super download enabled, the managers are destroyed, with a queue rebuild for
     * devices that are not children. Thumbnail downloading restarts for the root and, for a child,
     * its target.
     */
    public void stopSuperDownload() {
        if (device == null || device.getRootDevice() == null) {
            return;
        }
        new DeviceSuperDownloadTask("setSuperDownloadEnable", device.getRootDevice()).submit();
        DeviceDownloadMgr deviceDownloadMgr = mediaCacheManager.downloadManager.getTask(device.getRootDevice());
        if (deviceDownloadMgr != null) {
            deviceDownloadMgr.clearCallback();
        }
        if (device.getRootDevice().superDownloadEnabled && deviceDownloadMgr != null) {
            deviceDownloadMgr.destroy();
            if (device.isChild()) {
                if (device.getRootDevice().isRootWithChildren()) {
                    deviceDownloadMgr = mediaCacheManager.downloadManager.getTask(device);
                } else {
                    deviceDownloadMgr = mediaCacheManager.downloadManager.getTask(device.getFirstChild());
                }
                if (deviceDownloadMgr != null) {
                    deviceDownloadMgr.destroy();
                }
            } else {
                Logger.warn(TAG, "deviceDownloadMgr==null restart all");
                try {
                    mediaCacheManager.downloadManager.rebuildQueues(null);
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
        }
        ThumbCacheManager normalDownloadManager = fileManager.getDeviceController(device.getRootDevice());
        if (normalDownloadManager != null) {
            normalDownloadManager.startDownloadThumbs(device.getRootDevice());
        }
        if (device.isChild()) {
            Device target = device;
            if (device.getRootDevice().isRootWithChildren()) {
                normalDownloadManager = fileManager.getDeviceController(device);
            } else {
                normalDownloadManager = fileManager.getDeviceController(device.getFirstChild());
                target = device.getFirstChild();
            }
            if (normalDownloadManager != null) {
                normalDownloadManager.startDownloadThumbs(target);
            }
        }
    }

    /**
     * Background task that turns super download off for one device.
     */
    static class DeviceSuperDownloadTask extends NamedTask {
        private Device device;

        public DeviceSuperDownloadTask(String name, Device device) {
            super(name);
            this.device = device;
        }

        @Override
        public void execute() {
            SdkCore.getInstance().deviceMgr.superDownload(device, false);
        }

    }
}
