/*
 * Streams a video file from a connected camera through a caching player, shows the download while
 * it plays, and then saves the received part as a local video that can be replayed, shared,
 * reported or deleted. onCreate builds the views, registers listeners and starts the download; a
 * one-second handler tick (message 32) then drives the download UI until the user or an automatic
 * check asks the player to stop at the downloaded length. The player's DownloadListener reports
 * bytes and completion, and saveDownloadedVideo renames the file, records it and switches the
 * screen to local playback, where message 64 polls the position every 500 ms. The shared field
 * playState moves from 2 (downloading) to 4 (failed) or 8 (saved or leaving), and most branches
 * depend on it.
 */
package com.bririrex.app.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cache.DeviceDownloadMgr;
import com.bririrex.app.sdk.bz.cache.model.ImageFile;
import com.bririrex.app.sdk.bz.cache.model.VideoFile;
import com.bririrex.app.sdk.bz.device3.CommandCallback;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.gps.model.JpegGpsInfo;
import com.bririrex.app.sdk.bz.hardware.PhoneManager;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.map.coord.MapUtils;
import com.bririrex.app.sdk.live.msg.event.ThumbCacheManager;
import com.bririrex.app.sdk.live.msg.file.DevFileInfo;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.bz.ddsport.sportfile.SportFileUtils;
import com.bririrex.app.sdk.bz.video.VideoOperateService;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.player.AbsMediaPlayer;
import com.bririrex.app.sdk.player.cache.BasePlayer;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.ThreadUtil;
import com.bririrex.app.ui.helper.DisplayUtils;
import com.bririrex.app.ui.helper.LoginGate;
import com.bririrex.app.ui.helper.ShareUtils;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.PlaySurfaceView;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.LoadingDialog;
import com.bririrex.app.ui.widget.dialog.TwoButtonDialog;

import java.io.File;
import java.text.MessageFormat;
import java.util.List;

import org.videolan.libvlc.EventHandler;

/**
 * 功能： 播放并下载截取视频界面
 */
public class PlaybackCropDownActivity extends AbsActionbarActivity implements View.OnClickListener, CommandCallback {
    /**
     * Tag used for every log line of this screen, and also by the static getCropVideoTargetName.
     */
    private final static String logTag = PlaybackCropDownActivity.class.getSimpleName();

    private PlaySurfaceView	       playSurfaceView;
    private TextView			   cancelButton;
    private TextView			   titleText;
    private TextView               shareMenuButton;
    private TextView               reportMenuButton;
    private TextView               deleteMenuButton;
    private TextView               finishButton;
    private TextView               finishTipsText;
    private TextView               h265SettingText;
    private View                   h265SettingLayout;
    private TextView               downProgressText;
    private TextView               downSpeedText;
    private TextView               currentTimeText;
    private TextView               totalTimeText;
    private ImageView              downloadingLight;
    private ProgressBar            downloadProgressBar;
    private SeekBar                timeSeekBar;
    private EventHandler	       eventHandler;
    private View                   downloadedMenu;
    private LoadingDialog          progressDialog;
    private Device		           device;
    private DevFileInfo 		   playbackFile;
    private ImageFile              imageFile;
    /**
     * Receives both the messages this class posts to itself (16, 32, 64, 128, 515) and the
     * messages 260, 261, 265 and 274, which no code in this class sends; it is also registered
     * with EventHandler in initListener.
     */
    private WeakHandler<PlaybackCropDownActivity>   handler = new WeakHandler<PlaybackCropDownActivity>(this) {
    	@Override
    	public void handleMessage(Message msg) {
            // Once playState is 4 (download error or failed rename), the next message of any kind
            // closes the screen, so later ticks never touch a broken player.
            if(playState == 4) {
                finish();
                return;
            }
    		switch(msg.what) {
                // The once-a-second download tick; refreshDownloadUi posts the next one, so a
                // single send keeps it going.
                case 32:
                    refreshDownloadUi();
                    break;
                // Playback position poll, used only for local playback after saving.
                case 64:
                    updatePlaybackProgress();
                    break;
                case EventHandler.MediaPlayerPlaying:
                case 274:
                    // After saving, starts position polling; before saving, it fills mediaDuration
                    // on the first arrival and re-prepares the player on later arrivals for
                    // downloading playback.
                    if(playState == 8) {
                        handler.sendEmptyMessage(64);
                    }
                    if(playState != 8) {
                        if(mediaDuration == 0) {
                            mediaDuration = playSurfaceView.getMediaPlayer().getDuration();
                        } else if(isDownloadingPlayback()) {
                            playSurfaceView.getMediaPlayer().prepare();
                        }
                    }
                    // Only 274 also schedules a cover refresh 200 ms later through message 515.
                    if(msg.what == 274) {
                        handler.sendEmptyMessageDelayed(515, 200);
                    }
                    break;
                case EventHandler.MediaPlayerPaused:
                    // Pauses position polling after saving; the poll restarts on the next 260/274
                    // or after a seek.
                    if(playState == 8) {
                        handler.removeMessages(64);
                    }
                    break;
                case EventHandler.MediaPlayerEndReached:
                    handler.removeMessages(64);
                    // Stops polling and, for saved files, snaps the seek bar and time label to the
                    // full length, because the last poll may have stopped short of the end.
                    if(playState == 8) {
                        timeSeekBar.setProgress((int)(totalDuration/1000));
                        currentTimeText.setText(formatTime(totalDuration));
                    }
                    break;
                case 515:
                    setCoverImage(coverUrl, false);
                    break;
                case 16:
                	// Sent by checkFinishEnable once at least 5 seconds are downloaded, making the
                	// finish button usable.
                	finishButton.setEnabled(true);
                	finishButton.setClickable(true);
                    finishButton.setBackgroundResource(R.drawable.playback_finish_download_sel);
                    break;
                case 128:
                	// Sent when the automatic full-and-stalled check fires; it goes down the same
                	// save path as the finish button, but with cropPending left false.
                	showSaveProgressDialog();
                	break;
            default:
                break;
            }
    	}
    };
    /**
     * Set in onStop and used by onResume to restart local playback only after the screen actually
     * stopped.
     */
    private boolean              needRestorePlay;
    /**
     * Last polled playback position in ms, the point onResume resumes from.
     */
    private long			     savedPlayTime;
    /**
     * True only after the finish button is pressed; it makes the saved file get a duration suffix
     * and is cleared by the save thread.
     */
    private boolean              cropPending;
    /**
     * Length in ms of the saved local file, read after saving or lazily from the player; drives
     * the seek bar, sharing and the report length checks.
     */
    private long                 totalDuration;
    private String               localPath;
    /**
     * 2 while downloading, 4 after a download or save failure, 8 once the data is complete, the
     * file is saved, or the user confirmed leaving.
     */
    private int                  playState = 2;
    private String               coverUrl;
    private boolean 	         seeking;
    /**
     * Duration in ms reported by the player for the remote stream; 0 means not yet known and makes
     * the next tick ask the player again.
     */
    private long                 mediaDuration = 0;
    private long                 totalBytes;
    private long                 downloadedBytes;
    /**
     * Byte count at the previous tick; the difference from downloadedBytes is the per-tick speed
     * shown as a per-second rate.
     */
    private long                 lastDownloadedBytes;
    /**
     * Cycles between -1, 0 and 1 so the downloading light alternates each tick.
     */
    private int                  lightBlinkCount;
    private int                  downloadSeconds;
    /**
     * These counters hold the two halves of the automatic save trigger: progress at 98% or more
     * for 10 ticks and zero speed for 10 ticks; shouldShowSaveComp lets the trigger fire only
     * once.
     */
    private int                  progressHighCount = 0;
    private boolean              progressHighed = false;
    private int                  lastZeroCount = 0;
    private boolean              lastZeroed = false;
    private boolean              shouldShowSaveComp = false;
    private BasePlayer.DownloadListener proxyDownListener;

    /**
     * Handles the system broadcast sent when the Home key closes system dialogs.
     */
    private final BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
        final String reasonKey = "reason";
        final String homeKeyValue = "homekey";
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(reasonKey);
                if (reason != null) {
                    if (reason.equals(homeKeyValue)) {
                        Log.v(logTag, "homeReceiver on down ok");
                        // Before saving, leaving through Home closes the screen; after saving, it
                        // only stops playback and position polling so onResume can restart it.
                        if(playState != 8) {
                            finish();
                        } else if(playSurfaceView!=null){
                            playSurfaceView.stopPlayback();
                            handler.removeMessages(64);
                        }
                    }
                }
            }
        }

    };
    /**
     * Installed on the device download manager by attachDownloadListener; only the stop-complete
     * callback does work.
     */
    private DeviceDownloadMgr.DownloadCallback downloadListener = new DeviceDownloadMgr.DownloadCallback() {
    	@Override
    	public void onVideoFinished() {
    		Logger.debug(logTag, "onVideoDownloadStop");
    	}
    	
    	@Override
    	public void onImageFinished() {
    		Logger.debug(logTag, "onImageDownloadStop");
    	}

    	@Override
    	public void onRoundFinished() {
    		Logger.debug(logTag, "onDownloadStopComplete");
    		// Waits 100 ms after the device reports its own downloads stopped, then starts the
    		// proxied stream, whose listener reports bytes back here.
    		ThreadUtil.sleep(100);
    		playVideo(getDeviceUrl(playbackFile.url), proxyDownListener);
    	}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initListener runs before initData because initData may call startDownload, which needs
        // proxyDownListener, and because it registers the receiver that onDestroy unregisters even
        // when initData closes the screen early.
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_playback_crop_down);
        getSupportActionBar().hide();
        initView();
        initListener();
        initData();
        if(!isFinishing()) {
            setCoverImage(coverUrl, true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updatePlaybackControls();
        // Local playback is restarted only when the screen was stopped and the file is already
        // saved; the download itself is never resumed here.
        if(needRestorePlay && playState == 8) {
            Logger.debug(logTag, "on Resume current play time = "+savedPlayTime);
            needRestorePlay = false;
            String path = playSurfaceView.getPlayingUrl();
            AbsMediaPlayer player = playSurfaceView.getMediaPlayer();
            if (null != player && !StringUtils.isEmpty(path)) {
                // Gives the player the saved position before playVideoAt so playback continues
                // where the poll last recorded it.
                player.seekToPause(path, 2, savedPlayTime);
            }
            BasePlayer.DownloadListener listener = playSurfaceView.getProxyDownListener();
            playVideoAt(path, savedPlayTime, listener);
            handler.sendEmptyMessage(64);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Released here only when finishing; onDestroy calls releasePlayer again, so the release
        // steps run twice on a normal exit.
        needRestorePlay = true;
        Logger.debug(logTag, "on Stop save current play time = "+savedPlayTime);
        if (isFinishing()) {
            releasePlayer();
        }
    }

    @Override
    protected void onDestroy() {
        releasePlayer();
        unregisterReceiver(homeKeyReceiver);
        super.onDestroy();
    }

    private void initView() {
        cancelButton = (TextView) findViewById(R.id.btn_download_cancel);
        titleText = (TextView) findViewById(R.id.tv_download_title);
        h265SettingLayout = findViewById(R.id.ll_h265_setting);
        h265SettingText = (TextView) findViewById(R.id.tv_h265_setting);
        playSurfaceView = (PlaySurfaceView) findViewById(R.id.play_surface_view);
        currentTimeText = (TextView) findViewById(R.id.tv_down_current_time);
        downloadProgressBar = (ProgressBar) findViewById(R.id.down_progress);
        timeSeekBar = (SeekBar) findViewById(R.id.time_seek_bar);
        totalTimeText = (TextView) findViewById(R.id.tv_down_total_time);
        downloadingLight = (ImageView) findViewById(R.id.iv_downloading_light);
        downProgressText = (TextView) findViewById(R.id.tv_down_progress);
        downSpeedText = (TextView) findViewById(R.id.tv_down_speed);
        finishButton = (TextView) findViewById(R.id.btn_finish_download);
        finishTipsText = (TextView) findViewById(R.id.tv_finish_down_tips);
        downloadedMenu = findViewById(R.id.ll_downloaded_menu);
        shareMenuButton = (TextView) findViewById(R.id.btn_share_menu);
        reportMenuButton = (TextView) findViewById(R.id.btn_report_menu);
        deleteMenuButton = (TextView) findViewById(R.id.btn_delete_menu);

        // 设置容器16:9
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Sizes the player to 16:9 using the shorter screen side; for 1080x1920 the view becomes
        // 1080 wide and 1080*9/16 = 607 high (integer division).
        int wight = Math.min(metrics.widthPixels, metrics.heightPixels);
        int height = wight * 9 / 16;
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)playSurfaceView.getLayoutParams();
        layoutParams.height = height;
        layoutParams.width = wight;
        layoutParams.gravity=Gravity.CENTER;
        playSurfaceView.setLayoutParams(layoutParams);
        DisplayUtils.setKeepScreenOn(this, true);
        // The report entry is hidden when reporting is disabled or hidden by the global config.
        if(!GlobalConfig.isReportEnabled() || GlobalConfig.reportHidden) {
            reportMenuButton.setVisibility(View.GONE);
        }
    }

    private void initData() {
        // The device is looked up by the uuid and bssid extras, and the file by exact name in the
        // device's playback list; any missing piece or a disconnected device closes the screen.
        String uuid = getIntent().getStringExtra("extra_uuid");
        String bssid = getIntent().getStringExtra("extra_bssid");
        String fileName = getIntent().getStringExtra("key_playback_name");
        coverUrl = getIntent().getStringExtra("key_video_cover_url");
        device = SdkCore.getInstance().deviceMgr.getDevByUuidAndBssid(uuid, bssid);
        Logger.debug(logTag, "device uuid = "+uuid+", bssid = "+bssid);
        if(device==null) {
            Logger.debug(logTag, "device is null");
            finish();
            return;
        } else if(!device.isConnected){
            ToastUtil.showLong(MessageFormat.format(getString(R.string.device_msg_disconncet), device.getDisplayHost()));
            finish();
            return;
        }
        playbackFile = findPlaybackFile(fileName);
        if(playbackFile==null) {
            Logger.debug(logTag, "playback file is null");
            finish();
            return;
        }
        // 当文件大小太小时，删除文件
        File f = new File(StoreManager.getCacheDir(device, 1) + fileName);
        // A cached copy under 1000 bytes is deleted before the new download starts.
        if (f.exists() && (f.length() < 1000)) {
            Logger.debug(logTag, "the crop video file length small " + f.length() + ", delete file = " + f.delete());
        }
        // Downloading playback hides the cache-wait layout and shows the crop title during the
        // download.
        if(isDownloadingPlayback()) {
            playSurfaceView.setCacheWaitLayout(false);
            titleText.setText(getString(R.string.playback_crop_down_title));
        }
    	// The finish button stays disabled until checkFinishEnable sees at least 5 downloaded
    	// seconds.
    	finishButton.setEnabled(false);
        finishButton.setClickable(false);
        playSurfaceView.setHwDecodeMode(true);
        playSurfaceView.setPlayLoop(false);
    	startDownload();
    }

    private void initListener() {
        h265SettingText.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);
        shareMenuButton.setOnClickListener(this);
        reportMenuButton.setOnClickListener(this);
        deleteMenuButton.setOnClickListener(this);
        timeSeekBar.setOnSeekBarChangeListener(seekBarListener);
        
        eventHandler = EventHandler.getInstance();
        eventHandler.addHandler(handler);
        // Registers this activity for device state changes and for playback message 53252;
        // releasePlayer removes both registrations.
        SdkCore.getInstance().deviceMgr.addDeviceStateListener((CommandCallback) this);
        SdkCore.getInstance().liveMgr.register(53252, this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homeKeyReceiver, filter);

        // Receives download events from the caching player for the remote stream; all updates from
        // here are read by the next handler tick, not pushed to the UI.
        proxyDownListener = new BasePlayer.DownloadListener() {
            @Override
            public void onError(String url) {
                Logger.debug(logTag, "onDownError = "+url);
                // Marks failure so the next handler message closes the screen.
                playState = 4;
                ToastUtil.showLongRes(R.string.play_live_crop_down_video_error);
            }

            @Override
            public void onStart(String url, long bytes) {
                Logger.debug(logTag, "onStart = "+bytes+" "+url);
                // Total size used as the divisor for every progress and duration calculation.
                totalBytes = bytes;
            }

            @Override
            public void onProgress(String url, long downloadBytes) {
                downloadedBytes = downloadBytes;
                // With global download enabled, 5 MiB is taken off the reported count: 12 MiB of
                // 20 MiB shows as 7 MiB, and anything up to 5 MiB shows as 0.
                if(device != null && DeviceUtils.isGlobalDownloadEnabled(device)) {
                    if(downloadedBytes <= 5*1024*1024) downloadedBytes = 0;
                    if(downloadedBytes < totalBytes && downloadedBytes > 5*1024*1024) {
                        downloadedBytes -= 5*1024*1024;
                    }
                }
                // A count past the total is clamped to the total and marks the data as complete
                // (state 8).
                if(downloadedBytes > totalBytes) {
                    downloadedBytes = totalBytes;
                    playState = 8;
                }
            }

            @Override
            public void onFinish(String destPath, String srcPath, boolean isBackup) {
                Logger.debug(logTag, "onFinish = "+destPath);
                // Saves only while still in state 2, so nothing is saved after an error, after the
                // count went past the total, or after the user confirmed leaving; the second
                // argument is the file that must exist and is renamed.
                if(playState == 2) saveDownloadedVideo(destPath, srcPath);
            }

            @Override
            public void onCancel(String url) {

            }
        };
    }

    // 停止播放器
    private void releasePlayer() {
    	// Removes every registration made in initListener, frees the player view and handler, then
    	// gives the device its normal download work back.
    	SdkCore.getInstance().deviceMgr.removeDeviceStateListener(this);
    	SdkCore.getInstance().liveMgr.unregister(53252, this);
    	if(eventHandler!=null) {
            eventHandler.removeHandler(handler);
            eventHandler = null;
        }
        if(playSurfaceView!=null) playSurfaceView.release();
        if(handler!=null) handler.clearMessages();
        restoreDownloadState();
    }

    /**
     * Pauses the camera's background work so this stream gets the link: enables super download in
     * a background task, pauses thumbnail caches, drops the scan listener and puts this screen's
     * callback on the main device's download manager. Returns true only when that manager exists;
     * startDownload then waits for onRoundFinished, otherwise it plays at once.
     */
    private boolean attachDownloadListener(DeviceDownloadMgr.DownloadCallback listener, boolean enablePhoneMgr) {
		if(device!=null && device.getRootDevice()!=null) {
			new NamedTask("setSuperDownloadEnable") {
				@Override
				public void execute() {
					SdkCore.getInstance().deviceMgr.setSuperDownload(device.getRootDevice(), true);
					return;
				}
			}.submit();
	    	
	    	//暂停手机IPC文件缓存
			if(enablePhoneMgr) {
				// Pauses the connected device's thumbnail cache and, with a sub device, also the
				// sibling's: the device itself when the main device is associated, otherwise the
				// sub device.
				ThumbCacheManager thumbMgr = SdkCore.getInstance().liveMgr.getDeviceController(device.getRootDevice());
				if (thumbMgr != null) {
					thumbMgr.stopDownload();
				}
				if(device.isDualCam()) {
					if(device.getMainDev().isAssociated()) {
						thumbMgr = SdkCore.getInstance().liveMgr.getDeviceController(device);
					} else {
						thumbMgr = SdkCore.getInstance().liveMgr.getDeviceController(device.getSlaveDev());
					}
					if(thumbMgr!=null) thumbMgr.stopDownload();
				}
			}
			
			//移除扫描缓存文件列表监听器
	    	if(!device.hasParent()) {
                SdkCore.getInstance().mediaCacheManager.downloadManager.stopTask(null);
	    	}

	    	//移除旧下载器，添加新下载器
	    	DeviceDownloadMgr mgr = SdkCore.getInstance().mediaCacheManager.downloadManager.getTask(device.getMainDev());
	    	if (mgr != null) {
	    		// The main manager gets this screen's callback, and the sibling manager chosen
	    		// like the thumbnail cache gets none.
	    		mgr.setCallback(listener);
	            if(device.isDualCam()) {
	                if(device.getMainDev().isAssociated()) {
	                    mgr = SdkCore.getInstance().mediaCacheManager.downloadManager.getTask(device);
	                } else {
	                    mgr = SdkCore.getInstance().mediaCacheManager.downloadManager.getTask(device.getSlaveDev());
	                }
	                if(mgr!=null) mgr.setCallback((DeviceDownloadMgr.DownloadCallback) null);
	            }
	    		return true;
	    	} else {
	    		return false;
	    	}
		}
		return false;
	}

    /**
     * Undoes attachDownloadListener for the main device: disables super download, removes the
     * callback and resumes thumbnail caches.
     */
    private void restoreDownloadState() {
        if(device!=null && device.getMainDev()!=null) {
            new NamedTask("setSuperDownloadEnable") {
                @Override
                public void execute() {
                    SdkCore.getInstance().deviceMgr.setSuperDownload(device.getMainDev(), false);
                    return;
                }
            }.submit();

            DeviceDownloadMgr mgr = SdkCore.getInstance().mediaCacheManager.downloadManager.getTask(device.getMainDev());
            if(mgr!=null) mgr.clearCallback();

            // Download managers are restarted only for auto-download devices; with a sub device
            // the sibling manager is restarted too, and without one restartAll is called, with any
            // exception logged.
            if (device.getMainDev().superDownloadEnabled && mgr != null) {
                mgr.destroy();
                if(device.isDualCam()) {
                    if(device.getMainDev().isAssociated()) {
                        mgr = SdkCore.getInstance().mediaCacheManager.downloadManager.getTask(device);
                    } else {
                        mgr = SdkCore.getInstance().mediaCacheManager.downloadManager.getTask(device.getSlaveDev());
                    }
                    if(mgr!=null) mgr.destroy();
                } else {
                    Logger.warn(logTag, "deviceDownloadMgr==null restart all");
                    try {
                        SdkCore.getInstance().mediaCacheManager.downloadManager.rebuildQueues(null);
                    } catch (Exception e) {
                        Logger.error(logTag, e);
                    }
                }
            }

            //恢复手机IPC文件缓存
            ThumbCacheManager thumbMgr = SdkCore.getInstance().liveMgr.getDeviceController(device.getMainDev());
            if(thumbMgr!=null) thumbMgr.startDownloadThumbs(device.getMainDev());
            if(device.isDualCam()) {
                if(device.getMainDev().isAssociated()) {
                    thumbMgr = SdkCore.getInstance().liveMgr.getDeviceController(device);
                    if(thumbMgr!=null) thumbMgr.startDownloadThumbs(device);
                } else {
                    thumbMgr = SdkCore.getInstance().liveMgr.getDeviceController(device.getSlaveDev());
                    if(thumbMgr!=null) thumbMgr.startDownloadThumbs(device.getSlaveDev());
                }
            }
        }
    }

    private String getDeviceUrl(@NonNull String fileName) {
        return device.buildUrl(fileName);
    }

    private void playVideo(String url, BasePlayer.DownloadListener listener){
        playVideoAt(url, 0, listener);
    }

    /**
     * During downloading playback in state 2 the stream starts from the beginning with pause
     * disabled and timeMs is ignored; otherwise it starts at timeMs with pause allowed.
     */
    private void playVideoAt(String url, long timeMs, BasePlayer.DownloadListener listener){
        if(isDownloadingPlayback() && playState == 2) {
            playSurfaceView.setSupportPause(false);
            playSurfaceView.playVideo(url, listener);
        } else {
            playSurfaceView.setSupportPause(true);
            playSurfaceView.playVideoAt(url, timeMs, listener);
        }
    }

    /**
     * Linear search by exact name; null for an empty or null list or when nothing matches.
     */
    private DevFileInfo findPlaybackFile(@NonNull String fileName) {
        List<DevFileInfo> cacheFiles = SdkCore.getInstance().liveMgr.getDevVideoFiles(device);
        if(cacheFiles!=null && !cacheFiles.isEmpty()) {
            for (DevFileInfo devFile : cacheFiles) {
                if(devFile.url.equals(fileName)) {
                    return devFile;
                }
            }
        }
        return null;
    }

    /**保存截取的视频，并通知界面更新文件信息*/
    private void saveDownloadedVideo(final String srcFile,final String destFile) {
        File downloadFile = new File(destFile);
        if (!downloadFile.exists()) {
            return;
        }
        SdkCore.getInstance().statisticMgr.recordInfo(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_DOWNLOAD_VIDEO_END));
        new Thread(new NamedTask("onFinishDown---save") {
            @Override
            public void execute() {
                try {
                    String filename = FileUtils.getFileName(srcFile);
                    // Only a save started by the finish button gets the duration suffix, using
                    // downloadSeconds from the last tick.
                    if(cropPending) {
                        // 裁剪的需要时间后缀
                        filename = getCropVideoTargetName(srcFile, downloadSeconds);
                    }
                    cropPending = false;
                    VideoFile df = new VideoFile(filename, device);
                    File dstFile = new File(df.localUrl);
                    // Tries the rename up to four times in total, sleeping 200 ms between tries.
                    boolean isSucced = (new File(destFile)).renameTo(dstFile);
                    for(int i=0; !isSucced && i<3; i++) {
                        ThreadUtil.sleep(200);
                        isSucced = (new File(destFile)).renameTo(dstFile);
                    }
                    // On success the duration is read from the saved file, the record is inserted
                    // or updated by path, the path is scanned and message 197892 tells the
                    // device's listeners the local files changed.
                    if(isSucced) {
                        totalDuration = VideoOperateService.getVideoDuration(df.localUrl);
                        df.isHidden = true;
                        df.duration = totalDuration;
                        localPath = df.localUrl;
                        // State 8 is set on this worker thread before the UI switch is posted.
                        playState = 8;
                        if(SdkCore.getInstance().mediaCacheManager.videoDao.findByPath(df.localUrl)==null) {
                            SdkCore.getInstance().mediaCacheManager.videoDao.insert(df);
                        } else {
                            SdkCore.getInstance().mediaCacheManager.videoDao.update(df);
                        }
                        VideoFile[] fa = new VideoFile[]{df};
                        SdkCore.getInstance().mediaCacheManager.videoDao.scanFiles(new String[]{fa[0].localUrl});
                        SdkCore.getInstance().mediaCacheManager.dispatch(197892, device);
                        
                        // UI work is posted to the main thread: the loading dialog, if shown, is
                        // closed and then the screen switches to local playback.
                        SdkCore.getInstance().handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(progressDialog!=null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }
                                onDownloadComplete();
                            }
                        });
                        
                        Logger.debug(logTag, "download local url = "+localPath);
                    } else {
                        Logger.debug(logTag, "file copy failed");
                        playState = 4;
                        ToastUtil.showLongRes(R.string.play_live_crop_down_video_error);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**获取加入时长后缀的下载的视频名字*/
    public static String getCropVideoTargetName(String srcFile, long seconds) {
        Logger.debug(logTag, "getCropVideoTargetName input:" + srcFile);
        String filename = FileUtils.getFileName(srcFile);
        boolean isSport = SportFileUtils.isMarkedSportFile(filename);
        if(isSport) {
            filename = SportFileUtils.stripSportFileSuffix(filename);
        }
        filename = FileUtils.removeExtension(filename);
        int lastIndexat = filename.lastIndexOf("_");
        String output;
        if(lastIndexat == -1) {
            output = FileUtils.getFileName(srcFile);
        } else {
            // 文件可能已包含时间后缀
            String lastStr = filename.substring(lastIndexat+1);
            boolean isNumberic = StringUtils.isNumeric(lastStr);
            if(!isNumberic) filename = filename.substring(0, lastIndexat);
            lastIndexat = filename.lastIndexOf("_");
            if(lastIndexat == -1) {
                output = FileUtils.getFileName(srcFile);
            } else {
                lastStr = filename.substring(lastIndexat + 1);
                String orgName = filename.substring(0, lastIndexat);
                isNumberic = StringUtils.isNumeric(lastStr);
                if (!isNumberic) {
                    output = FileUtils.getFileName(srcFile);
                } else {
                    if(isSport) {
                        output = orgName + "_" + seconds + "_H." + FileUtils.getExtension(srcFile);
                    } else {
                        output = orgName + "_" + seconds + "." + FileUtils.getExtension(srcFile);
                    }
                }
            }
        }
        return output;
    }
    
    /**
     * Runs once a second while downloading; the next tick is queued first, and lastDownloadedBytes
     * is updated last because the speed step reads the old value.
     */
    private void refreshDownloadUi() {
		handler.removeMessages(32);
        handler.sendEmptyMessageDelayed(32, 1000);
		updateProgress();
		updateDownloadTime();
		updateDownloadSpeed();
		updatePlayTime();
		toggleDownloadingLight();
		checkFinishEnable();
		lastDownloadedBytes = downloadedBytes;
    }

    /**更新下载进度和播放进度*/
    private void updateProgress(){
    	AbsMediaPlayer player = playSurfaceView.getMediaPlayer();
    	// The secondary bar shows download percent and the main bar play percent; 15 MB of 60 MB
    	// gives 25.
    	float downFraction = (float)downloadedBytes / totalBytes;
		long currTime = player.getPosition();
		long totalTime = player.getDuration();
        int progress = (int)(downFraction*100);
		int currPos = (int)((float)currTime/totalTime * 100);
        downloadProgressBar.setSecondaryProgress(progress);
        downloadProgressBar.setProgress(currPos);
    	Logger.debug(logTag, "download progress = "+progress+", current play progress = "+currPos);
        showWriteSettingsPrompt(progress);
    }

    private void showWriteSettingsPrompt(int progress) {
        // Counts consecutive ticks at 98% or more; after 10 it marks progress as full and, if
        // speed has also been zero for 10 ticks, triggers the one-time automatic save.
        if(progress >= 98) {
            progressHighCount = progressHighCount + 1;
            if(progressHighCount >= 10) {
                // 进度刚进入满的状态得连续10秒满
                progressHighCount = 0;
                progressHighed = true;
                if(lastZeroed && !shouldShowSaveComp) {
                    shouldShowSaveComp = true;
                    handler.sendEmptyMessage(128);
                }
            }
        } else {
            progressHighed = false;
            progressHighCount = 0;
        }
    }
    
    private void toggleDownloadingLight(){
        lightBlinkCount++;
        // The count runs 0 to 1 (hidden, reset to -1), then 0 (shown), so the light alternates
        // every tick.
        if(lightBlinkCount>=1){
        	downloadingLight.setVisibility(ImageView.INVISIBLE);
        	lightBlinkCount=-1;
        } else {
        	downloadingLight.setVisibility(ImageView.VISIBLE);
        }
    }

    private void updateDownloadTime(){
        if(mediaDuration == 0) {
            mediaDuration = playSurfaceView.getMediaPlayer().getDuration();
        }
    	// Estimates downloaded seconds from the byte fraction of the stream length: 30 MB of 60 MB
    	// with a 120000 ms stream gives 60 seconds, shown as 01:00.
    	downloadSeconds = (int)((float)downloadedBytes / totalBytes * mediaDuration/1000);
    	String timestamp = formatTime(downloadSeconds*1000);
    	downProgressText.setText(MessageFormat.format(getString(R.string.playback_download_duration), timestamp));
    }

    private void updateDownloadSpeed(){
    	// The byte difference since the last tick is shown as a per-second speed because ticks are
    	// one second apart.
    	String progress = FileUtils.formatSize(downloadedBytes - lastDownloadedBytes)+"/S";
        downSpeedText.setText(progress);
        trackDownloadSpeed(downloadedBytes - lastDownloadedBytes);
    }

    private void trackDownloadSpeed(long downSpeed) {
        // Counts consecutive ticks with no new bytes; after 10 it marks the stall and, if progress
        // is already marked full, triggers the same one-time save as showWriteSettingsPrompt.
        if(downSpeed <= 0) {
            lastZeroCount = lastZeroCount + 1;
            if(lastZeroCount >= 10) {
                // 速度连续10秒为0
                progressHighCount = 0;
                lastZeroed = true;
                if(progressHighed && !shouldShowSaveComp) {
                    shouldShowSaveComp = true;
                    handler.sendEmptyMessage(128);
                }
            }
        } else {
            lastZeroed = false;
            lastZeroCount = 0;
        }
    }

    private void updatePlayTime() {
        AbsMediaPlayer player = playSurfaceView.getMediaPlayer();
        // While downloading a sport file the current time stays 00:00 and only the known stream
        // length is shown; otherwise the player position and duration are used.
        if(isDownloadingPlayback() && playState == 2) {
            currentTimeText.setText(formatTime(0));
            if (player != null && mediaDuration != 0) {
                totalTimeText.setText(formatTime(mediaDuration));
                Logger.debug(logTag, "updateDownloadingTime:" + formatTime(player.getDuration()));
            }
        } else if(player != null) {
            currentTimeText.setText(formatTime(player.getPosition()));
            totalTimeText.setText(formatTime(player.getDuration()));
        }
    }
    
    private void checkFinishEnable() {
    	// Fires only while the button is still disabled, so message 16 is sent once when 5 seconds
    	// are reached.
    	if(downloadSeconds >= 5 && !finishButton.isEnabled() && !finishButton.isClickable()){
            Logger.debug(logTag, "downTimeLength = " + downloadSeconds + ", button is clickable");
            handler.sendEmptyMessage(16);
    	}
    }

    private void updatePlaybackProgress(){
        // Clears pending polls so one chain runs at a time; the next poll is queued 500 ms later
        // unless the user is dragging the seek bar.
        handler.removeMessages(64);
        AbsMediaPlayer player = playSurfaceView.getMediaPlayer();
        // totalDuration is read from the player only when not yet known, and the seek bar maximum
        // is in whole seconds.
        if(totalDuration<=0) {
            totalDuration = player.getDuration();
            timeSeekBar.setMax((int)(totalDuration/1000));
            totalTimeText.setText(formatTime(totalDuration));
        }
        long currentTimeMs = player.getPosition();
        // The position is clamped to the length before being stored for onResume.
        if(currentTimeMs>=totalDuration) {
            currentTimeMs = totalDuration;
        }
        savedPlayTime = currentTimeMs;
        timeSeekBar.setProgress((int)(currentTimeMs/1000));
        currentTimeText.setText(formatTime(currentTimeMs));
        if(!seeking) handler.sendEmptyMessageDelayed(64, 500);
    }

    private void resetSeekBar() {
        timeSeekBar.setMax((int)(totalDuration/1000));
        timeSeekBar.setProgress(0);
        currentTimeText.setText(formatTime(0));
        totalTimeText.setText(formatTime(totalDuration));
    }


    private void updatePlaybackControls() {
        // After saving, the view allows pausing and shows its cache-wait layout, and the title is
        // hidden.
        if(playState == 8) {
            playSurfaceView.setCacheWaitLayout(true);
            playSurfaceView.setSupportPause(true);
            titleText.setVisibility(View.GONE);
        }
        // The H.265 settings link is shown after saving only for downloading playback when
        // h265Mode is 1; in other cases its visibility is left as it was.
        if (isDownloadingPlayback() && device.params.videoCodec != 1 && playState == 8) {
            h265SettingLayout.setVisibility(View.GONE);
        } else if(isDownloadingPlayback() && device.params.videoCodec == 1 && playState == 8) {
            h265SettingLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setCoverImage(String coverPath,boolean force) {
        // Applied when forced (at start-up), for files that are not downloading playback, or after
        // saving.
        if(!StringUtils.isEmpty(coverPath)
                && (force || !isDownloadingPlayback()|| playState == 8)) {
            String realPath = coverPath;
            File coverFile = new File(coverPath);
            // When no local cover file exists, the device's HTTP thumbnail is used, named from the
            // base file name plus _T.jpg.
            if(!coverFile.exists()) {
                realPath = "http://" + device.host + "/" + FileUtils.getBaseName(playbackFile.url) + "_T.jpg";
            }
            playSurfaceView.setPlaybackCover(realPath, force);
            Logger.debug(logTag, "cover path = " + coverPath + "\nreal path = " + realPath);
        }
    }

    private boolean isDownloadingPlayback() {
        // True only for sport files when the phone's decode level equals zeroLevel; this picks
        // playback without seeking or pausing while downloading.
        return SportFileUtils.isMarkedSportFile(playbackFile.url) && PhoneManager.decodeLevel == PhoneManager.zeroLevel;
    }

    private void startDownload() {
        // With too little storage, nothing starts: no stream, no tick.
        if(!SdkCore.getInstance().phoneMgr.storeManager.checkStorageSpace()) {
            ToastUtil.showShortRes(R.string.play_live_file_exit_down_storage_doorsill_hint);
            return;
        }
        SdkCore.getInstance().statisticMgr.recordInfo(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_DOWNLOAD_VIDEO_START));
    	boolean result = attachDownloadListener(downloadListener, true);
    	if(!result) {
            playVideo(getDeviceUrl(playbackFile.url), proxyDownListener);
    	}
        // Starts the once-a-second download tick.
        handler.sendEmptyMessage(32);
    }

    /**
     * Stops download ticks and the finish-button message, starts position polling after 1 s, swaps
     * the download controls for the seek bar and menu, and plays the saved local file.
     */
    private void onDownloadComplete() {
        handler.removeMessages(16);
        handler.removeMessages(32);
        handler.sendEmptyMessageDelayed(64, 1000);
        downloadingLight.setVisibility(View.GONE);
        downProgressText.setVisibility(View.GONE);
        downSpeedText.setVisibility(View.GONE);
        finishButton.setVisibility(View.GONE);
        finishTipsText.setVisibility(View.GONE);
        downloadProgressBar.setVisibility(View.GONE);
        timeSeekBar.setVisibility(View.VISIBLE);
        downloadedMenu.setVisibility(View.VISIBLE);
        resetSeekBar();
        updatePlaybackControls();
        cancelButton.setText(getString(R.string.comm_close));
        setCoverImage(coverUrl, false);
        playVideo(localPath,null);
    }
       
    private void showSaveProgressDialog(){
    	// The loading dialog is created once, with a timeout of 60, and is closed by the save
    	// thread's UI step.
    	if(progressDialog==null){
    		progressDialog = LoadingDialog.create(this, getString(R.string.play_live_save_crop_video));
	        progressDialog.setTimeout(60);
    	}
        try {
            SdkCore.getInstance().statisticMgr.recordInfo(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_DOWNLOAD_VIDEO_END));
            // Tells the player to stop the download at the downloaded length in ms; the player's
            // onFinish then starts the save.
            playSurfaceView.stopDownload(downloadSeconds * 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String formatTime(long ms){
		// Formats ms as mm:ss from the absolute value; 65000 ms gives 01:05.
		long videoTimeSeconds = Math.abs(ms) / 1000;
	    long minutes = (videoTimeSeconds / 60);
	    long seconds = (videoTimeSeconds % 60);
	    String formattedTime = String.format("%02d:%02d", minutes%60, seconds);
	    return formattedTime;
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
	        case R.id.tv_h265_setting:
                Intent intent = new Intent(this, DeviceSettingActivity.class);
                intent.putExtra("key_setting_h265", true);
                intent.putExtra("key_is_from_camera", true);
                intent.putExtra("extra_uuid", device.devUuid);
                intent.putExtra("extra_bssid", device.bssid);
                startActivity(intent);
	        	break;
	        case R.id.btn_download_cancel:
	        	confirmExit();
	        	break;
	        case R.id.btn_finish_download:
	            // Marks this save as user-cropped so the saved name gets the duration suffix.
	            cropPending = true;
	        	showSaveProgressDialog();
	        	break;
	        case R.id.btn_share_menu:
	        	shareVideo();
	        	break;
	        case R.id.btn_report_menu:
	            reportVideo();
	        	break;
	        case R.id.btn_delete_menu:
	        	deleteVideo();
	        	break;
		}
	}

	@Override
	public void onBackPressed() {
		confirmExit();
	}

	private void confirmExit() {
		// When localPath is already recorded in the database the screen closes without asking.
		if(SdkCore.getInstance().mediaCacheManager.videoDao.findByPath(localPath)!=null) {
			finish();
			return;
		}
		final TwoButtonDialog dialog = DialogFactory.createInfoDialog(this, getString(R.string.play_live_file_exit_down));
        dialog.setConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting state 8 before finishing makes a later onFinish skip the save and makes
                // the Home key and device callbacks treat the screen as saved.
                playState = 8;
                dialog.dismiss();
                finish();
            }
        });
        dialog.cancelable = true;
		dialog.show();
	}
    
    private void shareVideo() {
        SdkCore.getInstance().statisticMgr.recordInfo(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_EDIT_SHARE_NUM));
        playSurfaceView.stopPlayback();
        Uri uri = Uri.parse(VideoFile.toFileUrl(localPath));
        ShareUtils.getInstance().shareWithDuration(this, false, "", uri, totalDuration, ShareUtils.TYPE_VIDEO);
    }

    private void reportVideo(){
    	// Videos under 5000 ms and thumbnail-stream videos are rejected before playback is
    	// stopped.
    	if(totalDuration < 5000) {
    		ToastUtil.showShortRes(R.string.share_video_time_too_short);
            return;
    	}
        if(VideoFile.isThumbVideoName(localPath)) {
            ToastUtil.showLongRes(R.string.report_select_video_is_smallstream);
            return;
        }
        playSurfaceView.stopPlayback();
        // openVideoEditor runs from the login result whether or not the user logged in.
        ShareUtils.shareFromActivity(this, new LoginGate.LoginCallback() {
            @Override
            public void onResult(boolean isLogined) {
                PlaybackCropDownActivity.this.openVideoEditor();
            }
        });
    }

    private void openVideoEditor() {
        String path = localPath.replace("file://","");

        // Videos over 20 seconds go to the crop screen with their path and duration; shorter ones
        // go straight to the report editor.
        if(totalDuration > 20*1000) {
            String[] videos = new String[1];
            videos[0] = path;
            Intent intent = new Intent(this, ShareVideoCropActivity.class);
            intent.putExtra("all_res_list", videos);
            long[] ls = new long[]{totalDuration};
            intent.putExtra("all_duration_list",ls);
            intent.putExtra("is_from_SharingExposureSelectActivity", true);
            startActivity(intent);
        } else {
            // A matching image is used only when it is fully downloaded; otherwise the first
            // report image is taken from the video at 5.0.
            imageFile = SdkCore.getInstance().mediaCacheManager.imageDao.findByAttachVideoName(path, true);
            if(imageFile==null || !imageFile.isHidden) {
                imageFile = null;
            }
            TaskExecutor.execute(new AsyncTask() {
                String resolution = null;

                @Override
                protected Object doInBackground(Object[] params) {
                    int ret = 0;
                    try {
                        resolution = VideoOperateService.getVideoResolution(localPath, "1920x1080");
                        if(imageFile!=null) {
                            JpegGpsInfo gpsInfo = MapUtils.readExifGps(imageFile.localUrl);
                            FileUtils.copyFile(imageFile.localUrl, ReportEditActivity.trafficEvtImagePath1, true);
                            MapUtils.writeExifGps(VApplication.getAppContext(), ReportEditActivity.trafficEvtImagePath1, gpsInfo);
                        } else {
                            ret = VideoOperateService.extractFrame(localPath, ReportEditActivity.trafficEvtImagePath1, resolution, 5.0F);
                        }
                        SdkCore.getInstance().trafficMgr.dispatch(196612, null);
                        ret = VideoOperateService.extractFrame(localPath, ReportEditActivity.trafficEvtImagePath2, resolution, 2.0F);
                        SdkCore.getInstance().trafficMgr.dispatch(196613, null);
                        ret = VideoOperateService.extractFrame(localPath, ReportEditActivity.trafficEvtImagePath3, resolution, 8.0F);
                        SdkCore.getInstance().trafficMgr.dispatch(196614, null);
                    } catch (Exception e) {
                        Logger.error(logTag, e);
                    }

                    return ret;
                }

                @Override
                protected void onPostExecute(Object ret) {
                    super.onPostExecute(ret);
                }
            });

            // Opens the report editor right after submitting the task, without waiting for the
            // images.
            openReportEdit();
        }
    }

    /**
     * 进入举报界面
     */
    private void openReportEdit() {
        String videoResolution = VideoOperateService.getVideoResolution(localPath, "1920x1080");
        Intent intent = new Intent(this, ReportEditActivity.class);
        intent.putExtra("extra_src_video_path", localPath);
        intent.putExtra("extra_video_duration", totalDuration);
        intent.putExtra("extra_video_resolution", videoResolution);
        intent.putExtra("extra_src_image_path1", ReportEditActivity.trafficEvtImagePath1);
        intent.putExtra("extra_src_image_path2", ReportEditActivity.trafficEvtImagePath2);
        intent.putExtra("extra_src_image_path3", ReportEditActivity.trafficEvtImagePath3);
        startActivity(intent);
    }

    private void deleteVideo(){
    	final String filePath = localPath.replace("file://", "");
    	final TwoButtonDialog dialog = DialogFactory.createInfoDialog(this, getString(R.string.delete_video_confirm));
    	dialog.cancelable = true;
    	dialog.setConfirmClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				playSurfaceView.stopPlayback();
		        // Share and report are disabled during the delete and enabled again only if it
		        // fails; on success the file list change is announced and the screen closes.
		        shareMenuButton.setClickable(false);
		        reportMenuButton.setClickable(false);
				if (SdkCore.getInstance().mediaCacheManager.deleteImage(filePath)) {
			        ToastUtil.showShortRes(R.string.album_msg_all_file_deleted);
                    SdkCore.getInstance().mediaCacheManager.dispatch(197892, device);
			        PlaybackCropDownActivity.this.finish();
				} else {
				    shareMenuButton.setClickable(true);
	                reportMenuButton.setClickable(true);
					ToastUtil.showShortRes(R.string.comm_file_del_failed);
				}
			}

		});
    	dialog.show();
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            Logger.debug(logTag, "onStopTrackingTouch");
            seeking = false;
            AbsMediaPlayer player = playSurfaceView.getMediaPlayer();
            if(player!=null) {
                // Progress is in whole seconds, so the seek goes to a whole-second position in ms;
                // playback resumes if paused and polling restarts.
                long newproPos = seekBar.getProgress();
                player.seekTo(newproPos*1000);
                if(!player.isPlaying()) player.resume();
                handler.sendEmptyMessageDelayed(64, 500);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            Logger.debug(logTag, "onStartTrackingTouch");
            // Stops the poll from rescheduling itself while the user drags.
            seeking = true;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
        }
    };
    
    @Override
	protected boolean isDeviceConnectionRequired() {
		// This screen checks the device connection itself in initData and onSuccess.
		return false;
	}

    @Override
    public void onSuccess(Device d) {
        // A state callback for this device (matched by uuid, ignoring case) closes the screen with
        // the disconnect message unless the file is already saved.
        if(playState != 8 && !isFinishing() && device!=null && d.devUuid.equalsIgnoreCase(device.devUuid)) {
            ToastUtil.showLong(MessageFormat.format(getString(R.string.device_msg_disconncet), d.getDisplayHost()));
            finish();
        }
    }

    @Override
    public void onFailure(Device d) {

    }

    @Override
    public boolean onMessage(int what, Object obj) {
        switch (what) {
            // Stores the H.265 mode sent with message 53252, read by updatePlaybackControls; obj
            // is cast to Integer and false is always returned.
            case 53252:
                Logger.debug(logTag, "receive notify h265 setting = " + obj );
                device.params.videoCodec = (Integer) obj;
                break;
            default:
                break;
        }
        return false;
    }
}
