/*
 * Plays one recorded video from a device's file list. It uses the cached local copy when that copy
 * is complete and streams from the device otherwise. The user can step to neighbouring entries,
 * download, share, filter, report or delete. onCreate sets up the views, then the listeners, then
 * reads the intent, which finds the device and file and starts playback. resolveLocalPath sets the
 * shared downloaded, filePath and fileDuration fields, which updateControls, the rate timer and
 * the menu actions read later. SDK callbacks are registered in registerListeners and removed in
 * releaseResources, and onStop saves the playback position that onResume restores.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cache.DeviceDownloadMgr;
import com.bririrex.app.sdk.bz.cache.model.ImageFile;
import com.bririrex.app.sdk.bz.cache.model.VideoFile;
import com.bririrex.app.sdk.bz.ddsport.sportfile.SportFileUtils;
import com.bririrex.app.sdk.bz.device3.CommandCallback;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.gps.model.JpegGpsInfo;
import com.bririrex.app.sdk.bz.hardware.CapabilityBase;
import com.bririrex.app.sdk.bz.hardware.CapabilityListener;
import com.bririrex.app.sdk.bz.hardware.PhoneManager;
import com.bririrex.app.sdk.bz.device2.VNetworkInfo;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.map.coord.MapUtils;
import com.bririrex.app.sdk.live.msg.file.DevFileInfo;
import com.bririrex.app.sdk.live.msg.event.PlayerEventListener;
import com.bririrex.app.sdk.live.msg.event.ThumbCacheManager;
import com.bririrex.app.sdk.bz.video.VideoOperateService;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.player.AbsMediaPlayer;
import com.bririrex.app.sdk.utils.CancelableTimer;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.ui.helper.DisplayUtils;
import com.bririrex.app.ui.helper.LoginGate;
import com.bririrex.app.ui.helper.ShareUtils;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.player.MediaCtrlLineLayouter;
import com.bririrex.app.ui.widget.PlaySurfaceView;
import com.bririrex.app.ui.widget.VVideoView;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.LoadingDialog;
import com.bririrex.app.ui.widget.dialog.TwoButtonDialog;
import com.bririrex.app.ui.widget.viewflow.PlaybackControlView;

import java.io.File;
import java.text.MessageFormat;
import java.util.List;
import java.util.TimerTask;

import org.videolan.libvlc.EventHandler;

/**
 * Implements onClick for the H.265 icon and the more-menu items, and CommandCallback for device
 * state and SDK messages.
 */
public class PlaybackDownFileActivity extends AbsActionbarActivity implements View.OnClickListener, CommandCallback {

    private static final String TAG = PlaybackDownFileActivity.class.getSimpleName();
    /**
     * Message code handled by handler; receiving it puts the controls into the paused,
     * pending-play state.
     */
    private static final int PLAYBACK_SLEEP_CLOSE_H265 = 0x109;
    /**
     * Video list of the device; findPlaybackFile reloads it on every call, so SDK changes to the
     * list show up at the next lookup.
     */
    private List<DevFileInfo> fileList;
    private PlaySurfaceView playSurfaceView;
    private EventHandler eventHandler;
    private PlaybackControlView controlView;
    private MediaCtrlLineLayouter controlLayout;
    private View controllerView;
    private PopupWindow moreMenuPopup;
    private ImageView h265WarnIcon;
    private TextView h265WarnText;
    private Device device;
    private DevFileInfo currentFile;
    private String coverUrl;
    /**
     * True when the current file is fully cached locally. Only resolveLocalPath sets it.
     * updateControls and startRateTimer read it to choose between the local controls and the
     * download button with the rate display.
     */
    private boolean downloaded;
    /**
     * Local path of the last file found complete in the cache, used by the share, filter, report
     * and delete actions; resolveLocalPath leaves it unchanged when a file is streamed.
     */
    private String filePath;
    /**
     * Duration from the cache record; the report path compares it with 5000 and 20 * 1000, so it
     * is read as milliseconds there.
     */
    private long fileDuration;
    private LoadingDialog loadingDialog;
    private ImageFile currentImage;
    /**
     * Set from the intent; the first step through onLastVideoClick clears it and dispatches event
     * 197892 once.
     */
    private boolean isNewest;
    private PopupWindow h265Popup;
    /**
     * Set when the user closes the warning popup through the icon. While it is true, showH265Warn
     * does nothing, and that includes the delayed show from updateWarningViews.
     */
    private boolean h265Dismissed = false;
    private CapabilityListener capabilityListener;
    /**
     * Set in onStop when the activity is only stopped, together with resumePosition; onResume
     * consumes the flag once.
     */
    private boolean resumeNeeded;
    private long resumePosition;
    /**
     * True while the controls show the paused state from setPlaybackPaused(true); the next load
     * click or pause click clears it.
     */
    private boolean playPending;
    private boolean launchingCrop;
    /**
     * Last formatted receive rate, written by the timer task and read in the runnable it posts to
     * the UI thread.
     */
    private String rateText;
    private CancelableTimer rateTimer;
    /**
     * Device-wide received byte count and the time of the previous timer sample; the difference to
     * the next sample gives the rate.
     */
    private long trafficRxBytes;
    private long lastSampleTime;

    /**
     * Also added to the libvlc EventHandler in registerListeners and removed in releaseResources;
     * only PLAYBACK_SLEEP_CLOSE_H265 is acted on, and other message codes fall through.
     */
    private WeakHandler<PlaybackDownFileActivity> handler = new WeakHandler<PlaybackDownFileActivity>(this) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PLAYBACK_SLEEP_CLOSE_H265: {
                    setPlaybackPaused(true);
                    break;
                }
            }
        }
    };

    /**
     * Surface callbacks that keep the control bar's pause icon in step with the player and toggle
     * the control bar on taps.
     */
    private  PlaySurfaceView.OnPlayClickListener surfaceClickListener = new PlaySurfaceView.OnPlayClickListener() {
        @Override
        public void onPauseClick(View v, PlaySurfaceView view) {
            AbsMediaPlayer vVideoView = playSurfaceView.getMediaPlayer();
            if (vVideoView != null) {
                if (vVideoView.isPlaying()) {
                    controlView.setPauseIcon(R.drawable.player_sel_slide_pause);
                }else{
                    controlView.setPauseIcon(R.drawable.player_sel_slide_play);
                }
            }

        }

        @Override
        public void onLoadClick(View v, PlaySurfaceView view) {

            AbsMediaPlayer vVideoView = playSurfaceView.getMediaPlayer();
            if (vVideoView != null) {
                if (vVideoView.isPlaying()) {
                    controlView.setPauseIcon(R.drawable.player_sel_slide_pause);
                } else if (playPending) {
                    controlView.setPauseIcon(R.drawable.player_sel_slide_pause);
                } else {
                    controlView.setPauseIcon(R.drawable.player_sel_slide_play);
                }
            }

            if (playPending) {
                playPending = false;
                controlView.setPaused(false);
                controlView.scheduleHide();
            }

        }

        @Override
        public void onSurfaceClick(View v, PlaySurfaceView view) {
            if (controlView.isShowing()) {
                controlView.hide();
            } else {
                controlView.show();
            }
            dismissMoreMenu();
        }
    };

    private PlaybackControlView.PlaybackListener playbackListener = new PlaybackControlView.PlaybackListener() {
        @Override
        public void onLastVideoClick(View v, VVideoView vVideoView) {
            DevFileInfo fileInfo;
            do {
                if (currentFile == null) {
                    Logger.info(TAG, "current playback file is null");
                    return;
                }

                // 查询下一个监控
                fileInfo = findPlaybackFile(currentFile.url, 8);
                if (fileInfo == null) {
                    ToastUtil.showLong(getString(R.string.playback_video_empty));
                    return;
                }

                if (isNewest) {
                    isNewest = false;
                    SdkCore.getInstance().mediaCacheManager.dispatch(197892, device);
                }

                currentFile = fileInfo;
                coverUrl = new VideoFile(currentFile.url, device).cacheImgUrl;
                // resolveLocalPath must run before updateControls, because it sets downloaded,
                // which decides the title label and which controls are shown.
                playUrl(resolveLocalPath(currentFile.url));
                updateControls();
                updateWarningViews();
                setPlaybackPaused(false);
            }while(false);
        }

        @Override
        public void onPauseClick(View v, VVideoView vVideoView) {
            AbsMediaPlayer abs = playSurfaceView.getMediaPlayer();
            if (abs != null) {
                if (abs.isPlaying()) {
                    abs.resume();
                    controlView.setPauseIcon(R.drawable.player_sel_slide_play);
                } else {
                    abs.pause();
                    controlView.setPauseIcon(R.drawable.player_sel_slide_pause);
                }
            }
            if (playPending) {
                setPlaybackPaused(false);
            }
        }

        @Override
        public void onNextVideoClick(View v, VVideoView vVideoView) {
            DevFileInfo fileInfo;
            do {
                if (currentFile == null) {
                    Logger.info(TAG, "current playback file is null");
                    return;
                }

                // 查询上一个监控
                fileInfo = findPlaybackFile(currentFile.url, 4);
                if (fileInfo == null) {
                    ToastUtil.showLong(getString(R.string.playback_video_empty));
                    return;
                }

                currentFile = fileInfo;
                coverUrl = new VideoFile(currentFile.url, device).cacheImgUrl;
                playUrl(resolveLocalPath(currentFile.url));
                updateControls();
                updateWarningViews();
                setPlaybackPaused(false);
            }while(false);
        }

        @Override
        public void onBackClick(View v, VVideoView vVideoView) {
            finish();
        }
    };

    private PlaybackControlView.DownloadListener downloadListener = new PlaybackControlView.DownloadListener() {
        // Hands the current file name, the device ids and the cover URL to
        // PlaybackCropDownActivity, then finishes this screen; with no current file the click does
        // nothing.
        @Override
        public void onDownloadClick() {
            if (currentFile != null) {
                launchingCrop = true;
                // 进入下载界面
                Intent intent = new Intent(PlaybackDownFileActivity.this, PlaybackCropDownActivity.class);
                intent.putExtra("extra_uuid", device.devUuid);
                intent.putExtra("extra_bssid", device.bssid);
                intent.putExtra("key_video_cover_url", coverUrl);
                intent.putExtra("key_playback_name", currentFile.url);
                startActivity(intent);
                finish();
            }
        }
    };

    private PlaybackControlView.MenuListener menuListener = new PlaybackControlView.MenuListener() {
        @Override
        public void onMoreMenuClick(View v) {
            if (moreMenuPopup != null && moreMenuPopup.isShowing()) {
                dismissMoreMenu();
            } else {
                showMoreMenu();
            }
        }

        @Override
        public void onShareMenuClick(View v) {
            ShareUtils.getInstance().shareWithDuration(PlaybackDownFileActivity.this, false, "",
                    Uri.parse(VideoFile.toFileUrl(filePath)), fileDuration, ShareUtils.TYPE_VIDEO);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_playback_down_file);
        getSupportActionBar().hide();
        initViews();
        registerListeners();
        readIntentData();
        updateControls();
        // Called with no callback and no blocking: it asks for super download in the background
        // and sets a null callback on the root download task.
        setDownloadEnabled(null, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Warnings are rebuilt on every resume, which also picks up a codec value stored by
        // onMessage in the meantime.
        updateWarningViews();
        if (resumeNeeded) {
            resumeNeeded = false;
            continuePlayVideo();
        }
    }

    /**
     * Runs after a stop and when the network listener reports a selected device. With a player and
     * a non-empty URL, it first calls seekToPause with argument 2 at resumePosition. It then asks
     * the surface to play the same URL from that position; playVideoAt runs even when the URL is
     * empty.
     */
    private void continuePlayVideo() {
        Logger.info(TAG, "continuePlayVideo play time = " + resumePosition);
        String url = playSurfaceView.getPlayingUrl();
        AbsMediaPlayer player = playSurfaceView.getMediaPlayer();
        if (player != null && !StringUtils.isEmpty(url)) {
            player.seekToPause(url, 2, resumePosition);
        }
        playSurfaceView.playVideoAt(url, resumePosition, null);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A finishing activity releases everything here; otherwise only the position is saved.
        // releaseResources can therefore run twice, here and in onDestroy. The eventHandler and
        // rateTimer steps null their fields, so the second pass skips them.
        if (isFinishing()) {
            releaseResources();
        } else {
            resumeNeeded = true;
            resumePosition = controlView.getCurrentPosition();
            Logger.info(TAG, "on Stop save current play time = " + resumePosition);
        }
    }

    @Override
    protected void onDestroy() {
        releaseResources();
        super.onDestroy();
    }

    private void initViews() {
        // The controller layout is inflated into the control line layout. PlaybackControlView
        // wraps the surface's media player and that layout, and setSimpleMediaCtrl links the
        // control back to the layout.
        playSurfaceView = (PlaySurfaceView) findViewById(R.id.play_surface_view);

        h265WarnIcon = (ImageView) findViewById(R.id.iv_playback_h265_warn);
        h265WarnText = (TextView) findViewById(R.id.tv_playback_h265);

        controlLayout = (MediaCtrlLineLayouter) findViewById(R.id.osd_control_view);
        controllerView = View.inflate(this, R.layout.playback_file_down_controller_layout, null);
        controlLayout.addView(controllerView);
        controlView = new PlaybackControlView(this, playSurfaceView.getMediaPlayer(), controlLayout);
        controlLayout.setSimpleMediaCtrl(controlView);

        DisplayUtils.applyImmersive(this, true);
    }

    /**
     * Finishes the activity when the device, its video list or the named file can't be found. Only
     * when all three exist are the surface options (hardware decode, pause support, no loop) set
     * and the file played from position 0.
     */
    private void readIntentData() {
        String uuid = getIntent().getStringExtra("extra_uuid");
        String bssid = getIntent().getStringExtra("extra_bssid");
        String name = getIntent().getStringExtra("key_playback_name");
        coverUrl = getIntent().getStringExtra("key_video_cover_url");
        isNewest = getIntent().getBooleanExtra("key_newest_playback_file", false);
        device = SdkCore.getInstance().deviceMgr.getDevByUuidAndBssid(uuid, bssid);
        Logger.info(TAG, "device uuid = " + uuid + ", bssid = " + bssid);

        if (device == null) {
            Logger.info(TAG, "device is null");
            finish();
            return;
        }
        // 构造文件列表
        fileList = SdkCore.getInstance().liveMgr.getDevVideoFiles(device);
        if (fileList == null || fileList.isEmpty()) {
            Logger.info(TAG, "device playback file is empty");
            finish();
            return;
        }

        // Direction 2 returns the entry whose url equals the intent's name.
        currentFile = findPlaybackFile(name, 2);
        if (currentFile == null) {
            ToastUtil.showLong(getString(R.string.playback_video_empty));
            Logger.info(TAG, "playback file is null");
            finish();
            return;
        }

        playSurfaceView.setPlayCacheBtnBackground(R.drawable.device_sel_play_btn);
        playSurfaceView.setHwDecodeMode(true);
        playSurfaceView.setSupportPause(true);
        playSurfaceView.setPlayLoop(false);

        playUrl(resolveLocalPath(currentFile.url));
    }

    /**
     * This maps a remote file name to something playable. If the file is whole in the device's cache
     * directory (no video file record for it, or its length reaches the record's fileSize), that
     * local path is returned. Otherwise, as while it is still downloading, the device URL built from
     * the name is returned. As a side effect it records whether the file is downloaded and, for
     * cached files, filePath and fileDuration. fileDuration keeps its old value when the video file
     * record is null.
     */
    private String resolveLocalPath(String remotePath) {
        // The remote name is appended to the cache directory as is, with no separator added
        // between them.
        String				 localDir			= StoreManager.getCacheDir(device, 1);
        String 				 localPath			= localDir + remotePath;

        File local = new File(localPath);
        VideoFile file = SdkCore.getInstance().mediaCacheManager.videoDao.findByPath(localPath);
        // A missing record counts as complete as long as the file exists. Example: a record
        // fileSize of 10,485,760 with a local length of 4,000,000 means the file is still
        // downloading, so the device URL is used. At 10,485,760 or more, the local path is used.
        if (local.exists() && (file == null || local.length() >= file.fileSize)) {
            downloaded = true;
            filePath = localPath;
            if(file!=null) fileDuration = file.duration;
        } else {
            downloaded = false;
            localPath = device.buildUrl(remotePath);
        }
        return localPath;
    }

    private void playUrl(String url) {
        // Always starts from position 0; resuming from a saved position goes through
        // continuePlayVideo instead.
        playSurfaceView.playVideoAt(url, 0, null);
    }

    // direction 2: the named file, 4: the entry before it, 8: the entry after it
    private DevFileInfo findPlaybackFile(String name, int direction) {
        // Returns the first entry whose url equals name and whose wanted neighbour exists, and
        // null otherwise. It also returns null for a missing or empty list or any other direction.
        // Example: list [a, b, c] with name a and direction 4 gives null, because i - 1 is -1.
        int i;

        // The list is reloaded on every call, which also replaces the fileList field.
        fileList = SdkCore.getInstance().liveMgr.getDevVideoFiles(device);
        if (fileList == null || fileList.isEmpty()) {
            return null;
        }

        for (i = 0; i < fileList.size(); i++) {
            String tmpName = fileList.get(i).url;
            if (direction == 2) {
                if (tmpName.equals(name)) {
                    Logger.info(TAG, "playback file name = " + tmpName);
                    return fileList.get(i);
                }
            } else if (direction == 4) {
                if (tmpName.equals(name) && i - 1 >= 0) {
                    Logger.info(TAG, "playback file name = " + tmpName);
                    return fileList.get(i - 1);
                }
            } else if (direction == 8) {
                if (tmpName.equals(name) && i + 1 < fileList.size()) {
                    Logger.info(TAG, "playback file name = " + tmpName);
                    return fileList.get(i + 1);
                }
            }
        }
        return null;
    }

    /**
     * Each registration here has a matching removal in releaseResources: device state listener,
     * message 53252, network listener, the EventHandler handler and the player listener keyed by
     * device.mode.
     */
    private void registerListeners() {
        // 关注底层播放状态变化消息
        playSurfaceView.setOnPlayClickListener(surfaceClickListener);
        controlView.setPlaybackListener(playbackListener);
        controlView.setDownloadListener(downloadListener);
        controlView.setMenuListener(menuListener);
        h265WarnIcon.setOnClickListener(this);
        eventHandler = EventHandler.getInstance();
        eventHandler.addHandler(handler);
        SdkCore.getInstance().deviceMgr.addDeviceStateListener(this);
        SdkCore.getInstance().liveMgr.register(53252, this);
        // Only onDeviceSelected acts. While the activity is not finishing, it resumes from
        // resumePosition, which holds the value saved at the last onStop, or 0 if none was saved.
        capabilityListener = new CapabilityListener() {
            @Override
            public void onDeviceSelected(Device device) {
                // 重连后恢复播放
                if (!isFinishing()) {
                    Logger.info(TAG, "onCameraWifiConnected initData");
                    continuePlayVideo();
                }
            }

            @Override
            public void onUploadStateChanged(boolean enabled) {
            }

            @Override
            public void onDecodeResult(VNetworkInfo info) {
            }
        };
        SdkCore.getInstance().phoneMgr.networkManager.addListener(capabilityListener);

        // readIntentData runs after this, so the device is looked up here by the same extras.
        device = SdkCore.getInstance().deviceMgr.getDevByUuidAndBssid(getIntent().getStringExtra("extra_uuid"),
                getIntent().getStringExtra("extra_bssid"));
        if (device != null) {
            // 关注列表刷新
            PlayerEventListener listener = new PlayerEventListener() {
                @Override
                public void onEvent(int event, Object msg) {
                    if (event == 0) {
                        Logger.info(TAG, "notify playback list refresh");
                        SdkCore.getInstance().mediaCacheManager.dispatch(197892, device);
                    }
                }
            };
            SdkCore.getInstance().liveMgr.registerListener(device.mode, listener);
        }
    }

    /**
     * Removes every SDK registration, stops the rate timer, releases the surface and control view,
     * and closes any open popups. The null checks cover fields that stay unset when setup ended
     * early.
     */
    private void releaseResources() {
        SdkCore.getInstance().deviceMgr.removeDeviceStateListener(this);
        SdkCore.getInstance().phoneMgr.networkManager.removeListener(capabilityListener);
        SdkCore.getInstance().liveMgr.unregister(53252, this);

        if (eventHandler != null) {
            eventHandler.removeHandler(handler);
            eventHandler = null;
        }

        if (rateTimer != null) {
            rateTimer.cancel();
            rateTimer = null;
        }

        if (playSurfaceView != null) {
            playSurfaceView.release();
        }

        if (controlView != null) {
            controlView.release();
        }

        if (device != null) {
            SdkCore.getInstance().liveMgr.unregisterListener(device.mode);
        }

        dismissH265Warn();
        dismissMoreMenu();
    }

    private void updateControls() {
        if (currentFile != null) {
            // The title joins the file time, parsed from the sport file key and formatted as
            // yyyy-MM-dd HH:mm:ss, with a cached or not-downloaded label through the
            // playback_title pattern.
            String timestamp = TimeUtils.formatTime(
                    SportFileUtils.parseFileTime(SportFileUtils.buildSportFileKey(currentFile.url)),
                    "yyyy-MM-dd HH:mm:ss", true);
            controlView.setVideoTime(MessageFormat.format(getString(R.string.playback_title),
                    timestamp, downloaded? getString(R.string.playback_recycle_video) : getString(R.string.playback_not_download)));
        }
        controlView.setSeekEnabled(true);
        // A downloaded file shows the playback controls. A streamed file instead shows the
        // download button and the receive rate, and closes a more menu left open for a downloaded one.
        controlView.setControlsVisibility(downloaded ? View.VISIBLE : View.GONE);
        if (!downloaded) dismissMoreMenu();
        controlView.setDownloadVisibility(downloaded ? View.GONE : View.VISIBLE);
        controlView.setRateVisibility(downloaded ? View.GONE : View.VISIBLE);
        controlView.scheduleHide();
        // Starts or stops the rate timer to match the downloaded value just applied to the
        // controls.
        startRateTimer();
    }

    /**
     * Keeps at most one timer. A downloaded file cancels it. A streamed file starts it only if
     * none is running, taking a first byte and time sample at that moment.
     */
    private void startRateTimer() {
        if (downloaded) {
            if (rateTimer != null) {
                rateTimer.cancel();
                rateTimer = null;
            }
        } else {
            if (rateTimer == null) {
                trafficRxBytes = TrafficStats.getTotalRxBytes();
                lastSampleTime = System.currentTimeMillis();
                rateTimer = new CancelableTimer("rate_timer");

                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        long totalBytes = TrafficStats.getTotalRxBytes();
                        long nowTime = System.currentTimeMillis();
                        // A previous sample of 0 yields no new rate, so rateText keeps its last
                        // value. Otherwise the rate is the bytes received per second since the
                        // last sample. Example: 400,000 bytes over 2,000 ms gives 400,000 * 1000 /
                        // 2000 = 200,000, which formatSize renders with /S appended. A zero
                        // interval is replaced by 2,000 ms, so the division never sees zero.
                        long duration = (trafficRxBytes == 0) ? 0 : nowTime - lastSampleTime;

                        if (trafficRxBytes != 0) {
                            long speed = (duration > 0 ? duration : 2000);
                            rateText = FileUtils.formatSize((totalBytes - trafficRxBytes) * 1000L / speed) + "/S";
                        }

                        trafficRxBytes = totalBytes;
                        lastSampleTime = nowTime;

                        // Views must be touched on the UI thread, so the rate is applied through
                        // runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                controlView.setRate(rateText);
                            }
                        });
                    }
                };

                // First sample after 500 ms, then every 2,000 ms, so the first rate covers roughly
                // half a second.
                rateTimer.schedule(task, 500L, 2000L);
            }
        }
    }

    /**
     * Both warnings need PhoneManager.decodeLevel equal to zeroLevel and a marked sport file. With
     * videoCodec 1, the icon is shown and the popup follows after 1 s if the activity is still
     * resumed. With any other codec, only the text is shown. Everything is hidden first, so no
     * warning from a previous file stays visible.
     */
    private void updateWarningViews() {
        h265WarnIcon.setVisibility(View.GONE);
        h265WarnText.setVisibility(View.GONE);
        dismissH265Warn();
        if (PhoneManager.decodeLevel == PhoneManager.zeroLevel
                && SportFileUtils.isMarkedSportFile(currentFile.url)
                && device.params.videoCodec == 1) {
            h265WarnIcon.setVisibility(View.VISIBLE);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isActivityResumed()) {
                        showH265Warn();
                    }
                }
            }, 1000L);
        } else if (PhoneManager.decodeLevel == PhoneManager.zeroLevel
                && SportFileUtils.isMarkedSportFile(currentFile.url)
                && device.params.videoCodec != 1) {
            h265WarnText.setVisibility(View.VISIBLE);
        } else {
            h265WarnIcon.setVisibility(View.GONE);
            h265WarnText.setVisibility(View.GONE);
            dismissH265Warn();
        }
    }

    /**
     * Keeps playPending, the control bar's paused flag and the icon in step; it does not pause or
     * start the player itself.
     */
    private void setPlaybackPaused(boolean paused) {
        if (paused) {
            playPending = true;
            controlView.setPaused(true);
            controlView.setPauseIcon(R.drawable.player_sel_slide_play);
        } else {
            playPending = false;
            controlView.setPaused(false);
            controlView.setPauseIcon(R.drawable.player_sel_slide_pause);
        }
    }

    /**
     * Any shown popup is closed first, so at most one is on screen. The view is measured
     * unspecified to get its natural width. The popup is placed with its right edge at the icon's
     * left edge and its top at the icon's top. Example: an icon at x 900 and a popup 600 px wide
     * put the popup at x 300.
     */
    private void showH265Warn() {
        dismissH265Warn();
        if (!h265Dismissed) {
            View common = View.inflate(this, R.layout.view_h265_warn_layout, null);
            common.setBackgroundResource(R.drawable.bg_h265_pop);
            TextView h265Setting = (TextView) common.findViewById(R.id.tv_h265_setting);
            h265Setting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissH265Warn();
                    // Opens device settings for this device with the key_setting_h265 and
                    // key_is_from_camera flags set.
                    Intent intent = new Intent(PlaybackDownFileActivity.this, DeviceSettingActivity.class);
                    intent.putExtra("key_setting_h265", true);
                    intent.putExtra("key_is_from_camera", true);
                    intent.putExtra("extra_uuid", device.devUuid);
                    intent.putExtra("extra_bssid", device.bssid);
                    startActivity(intent);
                }
            });

            common.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            common.measure(0, 0);
            h265WarnIcon.measure(0, 0);
            h265Popup = new PopupWindow(common, common.getMeasuredWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);

            int[] loc = new int[2];
            h265WarnIcon.getLocationOnScreen(loc);
            h265Popup.showAtLocation(h265WarnIcon, Gravity.NO_GRAVITY, loc[0] - h265Popup.getWidth(), loc[1]);
        }
    }

    /**
     * A new popup is built on each call and anchored below the more-menu icon at full height. The
     * transparent root catches taps outside the items and closes the menu. The report item is
     * hidden when sharing is not enabled or GlobalConfig.overseas is set.
     */
    private void showMoreMenu() {
        View menu = View.inflate(this, R.layout.player_local_more_menu_layout, null);
        menu.measure(0, 0);
        moreMenuPopup = new PopupWindow(menu, menu.getMeasuredWidth(), RelativeLayout.LayoutParams.MATCH_PARENT);
        moreMenuPopup.showAsDropDown(controllerView.findViewById(R.id.iv_more_menu));
        menu.setBackgroundColor(ContextCompat.getColor(this, R.color.comm_transparent_00));
        menu.findViewById(R.id.more_menu_filter_layout).setOnClickListener(this);
        menu.findViewById(R.id.more_menu_report_layout).setOnClickListener(this);
        menu.findViewById(R.id.more_menu_delete_layout).setOnClickListener(this);
        menu.findViewById(R.id.root).setOnClickListener(this);
        if (!GlobalConfig.isBeltetixShareEnabled() || GlobalConfig.overseas) {
            menu.findViewById(R.id.more_menu_report_layout).setVisibility(View.GONE);
        }
    }

    /**
     * The field is cleared only when the popup was showing; a popup closed some other way keeps
     * its reference until it is replaced.
     */
    private void dismissMoreMenu() {
        if (moreMenuPopup != null && moreMenuPopup.isShowing()) {
            moreMenuPopup.dismiss();
            moreMenuPopup = null;
        }
    }

    /**
     * Same rule as dismissMoreMenu: the reference is dropped only when the popup was showing.
     */
    private void dismissH265Warn() {
        if (h265Popup != null && h265Popup.isShowing()) {
            h265Popup.dismiss();
            h265Popup = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.root: {
                dismissMoreMenu();
                break;
            }
            case R.id.iv_playback_h265_warn: {
                // Tapping the icon toggles the popup. h265Dismissed records the user's choice, so
                // the delayed automatic popup stays hidden after a manual close.
                if (h265Popup != null && h265Popup.isShowing()) {
                    h265Dismissed = true;
                    dismissH265Warn();
                } else {
                    h265Dismissed = false;
                    showH265Warn();
                }
                break;
            }
            case R.id.more_menu_filter_layout: {
                dismissMoreMenu();
                openFilter();
                break;
            }
            case R.id.more_menu_report_layout: {
                dismissMoreMenu();
                openReport();
                break;
            }
            case R.id.more_menu_delete_layout: {
                dismissMoreMenu();
                confirmDelete();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Without sharing enabled, the crop screen opens at once with the cached file and its
     * duration. Otherwise it first passes the login gate, then a network check. checkSupport shows
     * one loading dialog, applyLevel and applyFlags close it, and only applyFlags with a true
     * result opens the crop screen.
     */
    private void openFilter() {
        if (!GlobalConfig.isBeltetixShareEnabled()) {
            Intent cropIntent = new Intent(this, ShareVideoCropActivity.class);
            cropIntent.putExtra("all_res_list", new String[] { filePath });
            cropIntent.putExtra("all_duration_list", new long[] { fileDuration });
            cropIntent.putExtra("is_from_playback", true);
            this.startActivity(cropIntent);
        } else {
            LoginGate.requireLogin(this, new LoginGate.LoginCallback() {
                @Override
                public void onResult(boolean succ) {
                    networkManager.checkNetworkAndConnect(new CapabilityBase() {
                        @Override
                        public boolean checkSupport(boolean async, boolean silent) {
                            if(loadingDialog == null) {
                                loadingDialog = LoadingDialog.create(getAppContext(), getString(R.string.comm_waiting));
                                loadingDialog.show();
                            }
                            return false;
                        }

                        @Override
                        public boolean isSupported() {
                            return false;
                        }

                        @Override
                        public void applyFlags(boolean result, boolean silent) {
                            if(loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }
                            if(result) {
                                Intent cropIntent = new Intent(PlaybackDownFileActivity.this, ShareVideoCropActivity.class);
                                cropIntent.putExtra("all_res_list", new String[]{filePath});
                                cropIntent.putExtra("all_duration_list", new long[]{fileDuration});
                                cropIntent.putExtra("is_from_playback", true);
                                PlaybackDownFileActivity.this.startActivity(cropIntent);
                            }
                        }

                        @Override
                        public void applyLevel(int level) {
                            if(loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Clips under 5000 ms, or with a thumbnail-style name, are refused with a toast; the rest pass
     * through the share login gate into prepareReport.
     */
    private void openReport() {
        if (fileDuration < 5000L) {
            ToastUtil.showShortRes(R.string.share_video_time_too_short);
        } else if(VideoFile.isThumbVideoName(filePath)){
            ToastUtil.showLongRes(R.string.report_select_video_is_smallstream);
        } else {
            ShareUtils.shareFromActivity(this, new LoginGate.LoginCallback() {
                @Override
                public void onResult(boolean succ) {
                    prepareReport();
                }
            });
        }
    }

    private void prepareReport() {
        String path = filePath.replace("file://", "");
        // Clips longer than 20,000 ms go to the crop screen to pick a part first. Example: 25,000
        // ms takes this branch, while 15,000 ms prepares report frames directly.
        if (fileDuration > 20 * 1000) {
            String[] paths = {path};
            Intent intent = new Intent(this, ShareVideoCropActivity.class);
            intent.putExtra("all_res_list", paths);
            intent.putExtra("all_duration_list", new long[]{fileDuration});
            intent.putExtra("is_from_SharingExposureSelectActivity", true);
            this.startActivity(intent);
        } else {
            currentImage = SdkCore.getInstance().mediaCacheManager.imageDao.findImageByPath(path, true);
            // A cached image for this path is kept only when it is marked hidden; otherwise the
            // first report image is extracted from the video.
            if(currentImage!=null && !currentImage.isHidden) currentImage = null;
            TaskExecutor.execute(new AsyncTask() {
                String resolution = null;
                @Override
                protected Object doInBackground(Object[] params) {
                    return computeResult(params);
                }

                @Override
                protected void onPostExecute(Object param) {
                    onPostResult((Integer)param);
                }

                // The first image is either the hidden image, copied and given its GPS EXIF data
                // again, or a frame extracted with argument 5. The second and third frames use
                // arguments 2 and 8, and each step dispatches its own device event. ret ends as
                // the last extraction result, or the value reached before an exception, which is
                // logged.
                protected Integer computeResult(Object... params) {
                    int ret = 0;
                    try {
                        resolution = VideoOperateService.getVideoResolution(filePath, "1920x1080");
                        if(currentImage != null) {
                            JpegGpsInfo jpegGpsInfo = MapUtils.readExifGps(currentImage.localUrl);
                            FileUtils.copyFile(currentImage.localUrl, ReportEditActivity.trafficEvtImagePath1, true);
                            MapUtils.writeExifGps(VApplication.getAppContext(), ReportEditActivity.trafficEvtImagePath1, jpegGpsInfo);
                        } else
                            ret = VideoOperateService.extractFrame(filePath, ReportEditActivity.trafficEvtImagePath1, resolution, 5);
                        SdkCore.getInstance().deviceMgr.dispatch(196612,null);

                        ret = VideoOperateService.extractFrame(filePath, ReportEditActivity.trafficEvtImagePath2, resolution, 2);
                        SdkCore.getInstance().deviceMgr.dispatch(196613,null);

                        ret = VideoOperateService.extractFrame(filePath, ReportEditActivity.trafficEvtImagePath3, resolution, 8);
                        SdkCore.getInstance().deviceMgr.dispatch(196614,null);
                    } catch (Exception e) {
                        Logger.error(TAG, e);
                    }
                    return ret;
                }

                // Hands the result to the base onPostExecute; nothing else reads it here.
                protected void onPostResult(Integer param) {
                    super.onPostExecute(param);
                }
            });
            // Runs right after the task is handed to TaskExecutor, so the report editor opens
            // without waiting for the frames to be written.
            openReportEdit();
        }
    }

    /**
     * Reads the resolution again on the calling thread and passes the video path, duration,
     * resolution and the three image paths to the report editor.
     */
    private void openReportEdit() {
        String resolution = VideoOperateService.getVideoResolution(filePath, "1920x1080");

        Intent intent = new Intent(this, ReportEditActivity.class);
        intent.putExtra("extra_src_video_path", filePath);
        intent.putExtra("extra_video_duration", fileDuration);
        intent.putExtra("extra_video_resolution", resolution);
        intent.putExtra("extra_src_image_path1", ReportEditActivity.trafficEvtImagePath1);
        intent.putExtra("extra_src_image_path2", ReportEditActivity.trafficEvtImagePath2);
        intent.putExtra("extra_src_image_path3", ReportEditActivity.trafficEvtImagePath3);
        startActivity(intent);
    }

    private void confirmDelete() {
        final String path = filePath.replace("file://", "");
        final TwoButtonDialog dialog = DialogFactory.createInfoDialog(this, getString(R.string.delete_video_confirm));
        dialog.cancelable = true;
        dialog.setConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (SdkCore.getInstance().mediaCacheManager.deleteImage(path)) {
                    ToastUtil.showShortRes(R.string.album_msg_all_file_deleted);
                    SdkCore.getInstance().mediaCacheManager.dispatch(197892,
                            device);
                    finish();
                } else {
                    ToastUtil.showShortRes(R.string.comm_file_del_failed);
                }
            }
        });
        dialog.show();
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        return device != null && device.devType == 1;
    }

    @Override
    public void onSuccess(Device dev) {
        if (isFinishing()) return;
        if (device != null && dev.devUuid.equalsIgnoreCase(device.devUuid)) {
            ToastUtil.showLong(MessageFormat.format(getString(R.string.device_msg_disconncet), dev.getDisplayHost()));
            finish();
        }
    }

    @Override
    public void onFailure(Device dev) {
    }

    @Override
    public boolean onMessage(int event, Object obj) {
        switch (event) {
            case 53252: {
                Logger.info(TAG, "receive notify h265 setting = " + obj);
                device.params.videoCodec = (Integer) obj;
                break;
            }
        }
        return false;
    }

    /**
     * Returns false without a device or a top device. It submits a named background task that
     * turns super download on for the top device. With needBlock, it also stops thumbnail caching
     * on the top device and on the child's controller. The root device's download task gets the
     * given callback, and a child's task loses its callback. The result is true only when the root
     * task exists.
     */
    private boolean setDownloadEnabled(DeviceDownloadMgr.DownloadCallback downloadCallback, boolean needBlock) {
        if (device == null || device.getTopDevice() == null)
            return false;

        new NamedTask("setSuperDownloadEnable") {
            @Override
            public void execute() {
                SdkCore.getInstance().deviceMgr.superDownload(device.getTopDevice(), true);
            }
        }.submit();

        if (needBlock) {
            ThumbCacheManager cacheMgr = SdkCore.getInstance().liveMgr.getDeviceController(device.getTopDevice());
            if (cacheMgr != null) {
                cacheMgr.stopDownload();
            }
            if (device.isChild()) {
                ThumbCacheManager childCache = null;
                // For a child device, the controller comes from the device itself when its root
                // has children, otherwise from the device's first child.
                if(device.getRootDevice().isRootWithChildren()) {
                    childCache = SdkCore.getInstance().liveMgr.getDeviceController(device);
                }else {
                    childCache = SdkCore.getInstance().liveMgr.getDeviceController(device.getFirstChild());
                }
                if(childCache!=null) {
                    childCache.stopDownload();
                }
            }
        }

        // Only a device without a parent calls stopTask(null) on the download manager.
        if (!device.hasParent()) {
            SdkCore.getInstance().mediaCacheManager.downloadManager.stopTask(null);
        }
        DeviceDownloadMgr dlMgr = SdkCore.getInstance().mediaCacheManager.downloadManager.getTask(device.getRootDevice());
        if (dlMgr != null) {
            dlMgr.setCallback(downloadCallback);
            if (device.isChild()) {
                DeviceDownloadMgr childDownloadMgr = null;
                // The child task is chosen by the same rule as the controller above and gets a
                // null callback, so only the root task reports to downloadCallback.
                if (device.getRootDevice().isRootWithChildren()) {
                    childDownloadMgr = SdkCore.getInstance().mediaCacheManager.downloadManager.getTask(device);
                } else {
                    childDownloadMgr = SdkCore.getInstance().mediaCacheManager.downloadManager.getTask(device.getFirstChild());
                }
                if (childDownloadMgr != null) {
                    childDownloadMgr.setCallback(null);
                }
            }
            return true;
        }

        return false;
    }
}
