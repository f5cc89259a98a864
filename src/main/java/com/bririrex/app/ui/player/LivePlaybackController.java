/*
 * Drives a player screen that moves one camera's stream between live view and time-based playback,
 * using a time seekbar whose maximum position means live. The mode field (1 live, 2 playback)
 * decides the title, which controls are shown and how the seekbar moves. Drags post preview
 * messages to messageHandler. On release, seekTo runs switchPlaybackLive, which switches the
 * stream through PlaySwitcher on a BackgroundTask, then refreshes the controls and broadcasts the
 * new mode. Device events from liveMgr reach the controller through playbackListener. setCamera
 * must run before setupControls, which dereferences camera, and before any switch, which needs the
 * PlaySwitcher it creates.
 */
package com.bririrex.app.ui.player;

import android.content.Intent;
import android.net.TrafficStats;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.action.ActionInfo;
import com.bririrex.app.sdk.bz.cache.DeviceDownloadMgr;
import com.bririrex.app.sdk.bz.cache.model.FolderInfo;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.device.DeviceParamInfo;
import com.bririrex.app.sdk.bz.device2.VNetworkInfo;
import com.bririrex.app.sdk.bz.devmgr.DeviceManager;
import com.bririrex.app.sdk.bz.ddsport.sportfile.SportFileUtils;
import com.bririrex.app.sdk.bz.gps.model.GpsCounter;
import com.bririrex.app.sdk.bz.hardware.CapabilityListener;
import com.bririrex.app.sdk.bz.track.service.TrackService;
import com.bririrex.app.sdk.live.msg.event.LiveVideoService;
import com.bririrex.app.sdk.live.msg.event.PlayerEventListener;
import com.bririrex.app.sdk.live.msg.event.ThumbCacheManager;
import com.bririrex.app.sdk.live.msg.file.PlaybackFileInfo;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.player.AbsMediaPlayer;
import com.bririrex.app.sdk.transport.message.Response;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.Converter;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.CancelableTimer;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.task.BackgroundTask;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.AbsPlayerActivity;
import com.bririrex.app.ui.activity.AlbumThumbActivity;
import com.bririrex.app.ui.activity.AlbumThumbActivity2New;
import com.bririrex.app.ui.handlerview.ddsport.SportHelper;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerMgr;
import com.bririrex.app.ui.helper.DisplayUtils;
import com.bririrex.app.ui.widget.PopupHelper;
import com.bririrex.app.ui.widget.TimeSeekbar;
import com.bririrex.app.ui.widget.dialog.DownloadDialog;

import java.util.TimerTask;

import org.videolan.libvlc.EventHandler;

/**
 * Abstract: subclasses supply addListener, which the settings menu click calls with the device
 * whose params this controller reads.
 */
public abstract class LivePlaybackController extends PlayerMediaController {
	private static final String          TAG         = "LiveMediaCtrller";
	protected PopupWindow                popupWindow;
	protected RelativeLayout             titleBar;
	protected View                       leftControlBar;
	protected LinearLayout               rightControlBar;
	protected RelativeLayout             extraControlLayout;
	protected ImageView                  devResMenu;
	protected ImageView                  micMenu;
	public TrackService               trackService;
	public Device                     camera;
	protected PlaySwitcher               playbackDataController;
	/**
	 * Starts at -1. The first scheduleRefresh fills it from the device's curLiveMode, and later
	 * the switch task and applyPlayMode change it. isLiveStream treats every value other than 2,
	 * including -1, as live.
	 */
	public int                           mode        = -1;                       // 1.直播，2.回放
	public boolean                       playbackFlag=false;

	protected RelativeLayout             timeCurrentLayout;
	private TextView                     devResNumText;
	private TextView                     rxTextView;
	private ImageView                    settingMenu;
	/**
	 * Both are recreated on every stopShare call; dismissSeekPopups closes whichever one is
	 * showing.
	 */
	private PopupWindow                  imagePopup, infoPopup;                   // 进度条提示框
	/**
	 * Inflated once, on the first stopShare call, and measured with UNSPECIFIED specs so their
	 * measured sizes can be used for placement.
	 */
	private View                         imageView, infoView; 
	/**
	 * Navigation bar size from onStatusChanged; stopShare keeps popups this far from the screen
	 * edge.
	 */
	private int                          popupOffset;
	protected boolean                    landscape;
	/**
	 * Volatile because the timer thread nulls it when the controls are hidden, while
	 * applyVisibility cancels and clears it on the UI side.
	 */
	private volatile CancelableTimer     rxTimer;
	protected DeviceParamInfo deviceBase;
	/**
	 * Player position already credited to the seekbar in playback; 0 means no baseline yet, so the
	 * next onReady only records one.
	 */
	private long                         lastTickTime = 0;
	protected LiveVideoService           liveVideoService = SdkCore.getInstance().liveMgr;
	protected ThumbCacheManager              deviceTaskManager;
	protected DeviceManager              deviceManager = SdkCore.getInstance().deviceMgr;
	/**
	 * Progress of the last accepted switch. It is Integer.MAX_VALUE after a switch to live, which
	 * is why switchToPlaybackAt clamps it.
	 */
	protected int                        currentProgress   = 0;
	/**
	 * The next three fields hold the debug receive-rate sample. lastRxBytes 0 makes the next timer
	 * tick only record a baseline.
	 */
	private long                         lastRxBytes       = 0;
	private long                         lastRxTime        = 0;
	private String                       speedText         = "0KB/S";
	public long lastSeekTime;
	private boolean                      firstShow         = true;
	/**
	 * Device events for the camera's mode. Events 0, 3 and 2 are forwarded to messageHandler as
	 * what 15, 16 and 17 with the same payload. Event 1 carries a PlaybackFileInfo and moves the
	 * seekbar directly, on the caller's thread.
	 */
	private PlayerEventListener playbackListener = new PlayerEventListener() {
		@Override
		public void onEvent(int eventType, Object obj) {
			Logger.info(TAG, "eventType:" + eventType + ",obj:" + obj);
			if (eventType == 0) {
				Message message = Message.obtain();
				message.what = 15;
				message.obj =  obj;
				messageHandler.sendMessage(message);
			} else if (eventType == 3) {
				Message message = Message.obtain();
				message.what = 16;
				message.obj =  obj;
				messageHandler.sendMessage(message);
			} else if (eventType == 2) {
				Message message = Message.obtain();
				message.what = 17;
				message.obj =  obj;
				messageHandler.sendMessage(message);
			} else if (eventType == 1) {
				PlaybackFileInfo plist = (PlaybackFileInfo) obj;
				// seekToTime also clears lastTickTime, so playback ticking restarts from the new
				// file's position.
				seekToTime(plist.startTime);
			} 
		}
	};

	public LivePlaybackController(AbsActionbarActivity activity, AbsMediaPlayer mediaPlayer, View view) {
		super(activity, mediaPlayer, view);
	}

	@Override
	protected void handleExtraMessage(Message msg) {
		switch (msg.what) {
			case 69633:
				stopShare();
				break;

			case 8194:
				if (activity.isActivityResumed() && !activity.isFinishing())
					onCaptureProgress((Response) msg.obj);
				break;

			case 69634:
				timeCropSeekBar.setVisibility(View.VISIBLE);
				break;

			default:
				break;
		}
	}

	@Override
	protected void setupControls() {
		// Device choice used throughout: when the root has children, the camera itself is used;
		// otherwise its root is. loadDeviceInfo, scheduleRefresh, onClick and onAction apply the
		// same rule.
		if (camera.getRootDevice().isRootWithChildren()) {
			this.deviceBase = camera.params;
		} else {
			this.deviceBase = camera.getRootDevice().params;
		}
		this.trackService = SdkCore.getInstance().trackService;
		// With this true, the crop-bar swaps in the touch listener, onSeekStop, applyVisibility
		// and syncProgressMax all take effect.
		this.autoHideDisabled = true;

		// Removed again in release; its only active callback stops the player when an upload
		// starts.
		SdkCore.getInstance().phoneMgr.networkManager.addListener(deviceListener);

		// The seekbar starts at its maximum, which this controller treats as the live position.
		progressSeekBar.setProgress(progressSeekBar.getMax());
		progressSeekBar.setPadding(0, 0, 0, 0);
		progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				LivePlaybackController.this.onSeekStop(seekBar);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				LivePlaybackController.this.onSeekStart(seekBar);
			}

			@Override
			public void onProgressChanged(final SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags made while the controls are showing count. Each one resets
				// idleCount and posts message 2, with arg2 1 and arg1 as a time value:
				// Integer.MAX_VALUE at the maximum (live), otherwise the date of the progress, or
				// the current epoch seconds when that date maps to 0. For example, with a max of
				// 1000, a drag to 1000 sends Integer.MAX_VALUE.
				if (fromUser) {
					if (!isShowing()) {
						return;
					}					
					idleCount = 0;
					Message in = messageHandler.obtainMessage();
					in.what = 2;
					if (progress >= progressSeekBar.getMax()) {
						in.arg1 = Integer.MAX_VALUE;
					}else {
					    int timeCurrent = (int) ((TimeSeekbar) progressSeekBar).progressToDate(progress);
					    in.arg1 = timeCurrent==0? (int) (System.currentTimeMillis()/1000):timeCurrent;
					}
					in.arg2 = 1;
					messageHandler.sendMessage(in);
				}
			}
		});

		progressSeekBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On finger lift, the crop seekbar returns and the popups close. Returning false
				// lets the SeekBar still handle the touch itself.
				if (autoHideDisabled && null != timeCropSeekBar) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						timeCropSeekBar.setVisibility(View.VISIBLE);
						cropLayout.setVisibility(View.INVISIBLE);
						dismissSeekPopups();
						break;
					}
				}
				return false;
			}
		});

		rxTextView= (TextView) view.findViewById(R.id.rx_text);
		// The receive-rate text is visible only in debug builds, which are also the only builds
		// where onShow starts the timer that feeds it.
		if(GlobalConfig.debugBuild) {
			rxTextView.setVisibility(View.VISIBLE);
		}else {
			rxTextView.setVisibility(View.GONE);
		}
		seekTimeText = (TextView) view.findViewById(R.id.time_current);
		timeCurrentLayout = (RelativeLayout) view.findViewById(R.id.time_current_layout);
		deviceTaskManager = SdkCore.getInstance().liveMgr.getDeviceController(camera.getRootDevice());

		devResMenu = (ImageView) view.findViewById(R.id.menu_dev_res);
		if (GlobalConfig.usesLegacyAlbum()) {
			devResMenu.setBackgroundResource(0);
			devResMenu.setBackgroundResource(R.drawable.player_sel_dev_res_2new);
		}
		devResNumText = (TextView) view.findViewById(R.id.dev_res_num_text);
		devResMenu.setOnClickListener(this);

		rightControlBar = (LinearLayout) view.findViewById(R.id.control_bar_2k_playback_right);
		leftControlBar = view.findViewById(R.id.controlbar_left);

		settingMenu = (ImageView) view.findViewById(R.id.menu_player_setting);
		// When isBeltetixCar is true, the settings icon gets no click listener, so addListener is
		// never reached from it.
		if (!GlobalConfig.isBeltetixCar()) {
			settingMenu.setOnClickListener(this);
		}

		micMenu = (ImageView)view.findViewById(R.id.menu_player_mic);
		micMenu.setOnClickListener(this);
		titleBar = (RelativeLayout) view.findViewById(R.id.title_bar);
		loadDeviceInfo();
	}

	/**
	 * The background step looks up the device folder using the same device rule as setupControls.
	 * onPostExecute stores the result as the devResMenu tag, which onClick checks before opening
	 * the album.
	 */
	private void loadDeviceInfo() {
		new BackgroundTask() {
			@Override
			protected Object doInBackground(Object p) {
				FolderInfo folderInfo = SdkCore.getInstance().mediaCacheManager.getDeviceFolder(
						camera.getRootDevice().isRootWithChildren() ? camera : camera
						.getRootDevice());
				return folderInfo;
			}

			@Override
			protected void onPostExecute(Object result) {
				devResMenu.setTag(result);
			}
		};
	}

	/**
	 * Setting seeking makes onReady and scheduleRefresh stop moving the seekbar until onSwitchDone
	 * clears it. Pending 2 and 3 messages are dropped so that only this start position is posted.
	 * Unlike a drag, there is no maximum check here: arg1 always comes from progressToDate or the
	 * current time.
	 */
	public void onSeekStart(SeekBar seekBar) {
		int progress = progressSeekBar.getProgress();
		seeking = true;		
		idleCount = 0;
		messageHandler.removeMessages(3);
		messageHandler.removeMessages(2);
		Message startSeek = messageHandler.obtainMessage();
		startSeek.what = 2;
		int timeCurrent = (int) ((TimeSeekbar) progressSeekBar).progressToDate(progress);
		startSeek.arg1 = timeCurrent==0? (int) (System.currentTimeMillis()/1000):timeCurrent;
		startSeek.arg2 = 1;
		messageHandler.sendMessage(startSeek);
		dismissSeekPopups();
	}

	/**
	 * playTime -1 makes the switch derive its offset from the progress. The stopShare call at the
	 * end redraws the popups at the new thumb position.
	 */
	public void onSeekStop(SeekBar seekBar) {
		seekTo(seekBar.getProgress(), -1, true);

		if (autoHideDisabled && null != timeCropSeekBar) {
			timeCropSeekBar.setVisibility(View.VISIBLE);
			cropLayout.setVisibility(View.INVISIBLE);
			dismissSeekPopups();
		}
		Logger.info(TAG, "onStopTrackingTouchExt");
		stopShare();

	}

	/**
	 * Message 3 is removed and reposted so exactly one runs now. The stream changes only when the
	 * controls are showing and updateStream is true, so calls made while hidden update messages
	 * only. Message 1 is reposted the same way.
	 */
	protected void seekTo(int progress, long playTime, boolean updateStream) {
		messageHandler.removeMessages(3);
		messageHandler.sendEmptyMessage(3);
		if (isShowing() && updateStream){
		    switchPlaybackLive(progress, playTime);
        }
		messageHandler.removeMessages(1);
		messageHandler.sendEmptyMessage(1);
	}

	/**
	 * The previous camera's listener is unregistered by its mode key before the camera is
	 * replaced. Each non-null camera gets a new PlaySwitcher and the shared playbackListener.
	 * Passing null leaves the old switcher in place.
	 */
	public void setCamera(Device camera) {
		if (this.camera != null)
			SdkCore.getInstance().liveMgr.unregisterListener(this.camera.mode);

		this.camera = camera;
		if (camera != null) {
			this.playbackDataController = new PlaySwitcher(player, this.camera);
			SdkCore.getInstance().liveMgr.registerListener(camera.mode, playbackListener);
		}
	}
	
	@Override
	protected void onPlayerStateChanged(AbsMediaPlayer.PlayerState newState) {
		// This is the only place speedText reaches the view, so the debug rate updates on player
		// state changes, not on each timer tick.
		super.onPlayerStateChanged(newState);
		rxTextView.setText(speedText);
	}

	@Override
	public void registerHandler(EventHandler p) {
		super.registerHandler(p);
		if (null != playbackDataController)
			playbackDataController.clearCurrentUrl();
	}
	
	@Override
	protected void showTime(TextView txtView, long time, int progress) {
		Logger.info(TAG, "updateTextViewWithTimeFormat totalSecond :" + time);
		if (0 != time) {
			timeCurrentLayout.setVisibility(View.VISIBLE);
			if (time != 2147483647L && time != progressSeekBar.getMax()) {
			    txtView.setText(TimeUtils.formatDefault(Math.abs(time) * 1000, false));
			} else {
				txtView.setText(activity.getResources().getString(R.string.play_mode_live));
				progressSeekBar.setProgress(progressSeekBar.getMax());
			}

		}
	}
	
	/**
	 * The seekbar is repositioned only when the mode actually changes, so repeated calls don't
	 * undo a drag. Playback uses newMode.position as the date. With switchStream, live mode calls
	 * switchPlaybackLive with Integer.MAX_VALUE, which always reaches the live branch.
	 */
	public void applyPlayMode(PlayerEventListener.PlayMode newMode, boolean switchStream) {
		switch (newMode) {
		case live:
			if (this.mode != 1)
				progressSeekBar.setProgress(progressSeekBar.getMax());
			this.mode = 1;
			break;
		case playback:
			if(this.mode != 2)
			    progressSeekBar.setProgress(((TimeSeekbar) progressSeekBar).dateToProgress(newMode.position));
			this.mode = 2;
			break;
		default:
			break;
		}
		
		setTitleFromPath("");
		updateControlBar();
		
		if (switchStream) {
			if (this.mode == 1) {
				switchPlaybackLive(Integer.MAX_VALUE, -1);
			} else if (this.mode == 2) {
			}
		}
		refreshControls();
	}


	@Override
	protected void onReady() {
		if (seeking) {
			return;
		}		
		long newTime = player.getPosition();
	    long delay = 0;	

		if (mode == 2) {	
			if (lastTickTime != 0) {
				delay = newTime - lastTickTime;
				if (delay < 0 || delay > 30 * 1000) {// 时间不对，重新校正
					delay = 0;
					lastTickTime = newTime;
				}
			}else {
				lastTickTime = newTime;
			}
			if (delay / 1000 > 0) {				
				lastTickTime = newTime;	
				long progress = progressSeekBar.getProgress();
				progress = progress + delay / 1000;
				progressSeekBar.setProgress((int) progress);
				currentProgress = (int) progress;
			}
		} 
	}
	
	/**
	 * Clearing lastTickTime makes onReady take the next player position as its baseline instead of
	 * counting a jump.
	 */
	public void seekToTime(long pos) {
	    int progress = ((TimeSeekbar) progressSeekBar).dateToProgress(pos);
	    lastTickTime = 0;
	    progressSeekBar.setProgress(progress);
	}

	@Override
	protected void scheduleRefresh(boolean remote) {
		if (seeking) {
			messageHandler.sendEmptyMessageDelayed(3, refreshInterval);
		} else {
			Device device;
			if (camera.getRootDevice().isRootWithChildren()) {
				device = camera;
			} else {
				device = camera.getRootDevice();
			}
			if (null != device && -1 == mode) {
				mode = device.streamConfig.curLiveMode;
			}
			if (mode == 1) {
				progressSeekBar.setProgress(progressSeekBar.getMax());
			}
			refreshControls();

			messageHandler.sendEmptyMessageDelayed(3, refreshInterval);
		}
	}

	/**
	 * 从回放点切换到直播点
	 */
	public boolean switchToLiveIfPlayback() {
	    // Returns true only when a switch to live was started, that is, when the controller was in
	    // playback.
	    if (mode == 2) {
            switchPlaybackLive(progressSeekBar.getMax(), -1);
            return true;
        }else {
            return false;
        }
	}

    /**
     * 从直播点切换到回放点
     */
    public void switchToPlaybackAt(long playTime) {
        // Clamping to max - 1 keeps the progress below max, so doSwitch takes the playback branch
        // even when currentProgress holds Integer.MAX_VALUE after live. A playTime other than -1
        // overrides the date derived from progress. Nothing happens unless the activity is
        // resumed.
        if(activity.isActivityResumed()) switchPlaybackLive(Math.min(currentProgress, progressSeekBar.getMax() - 1), playTime);
    }

	/**
	 * onPreExecute disables the seekbar and records max and the progress date before the
	 * background step. Example: with max 1000, progress 1000 switches to live, while 999 with
	 * playTime -1 seeks playback to progressToDate(999). mode, currentProgress and the duration
	 * change only when the switcher reports success.
	 */
	public void switchPlaybackLive(final int progress, final long playTime) {
		Logger.info(TAG, "play back or live switch.");
		new BackgroundTask() {
			int maxProgress ;
			long playPoint;

			@Override
			protected void onPostExecute(Object result) {
				onSwitchDone((Boolean) result);
			}

			@Override
			protected Object doInBackground(Object p) {
				return doSwitch(p);
			}

		    @Override
		    protected void onPreExecute() {
		        progressSeekBar.setEnabled(false);
		        maxProgress = progressSeekBar.getMax();
		        playPoint = ((TimeSeekbar) progressSeekBar).progressToDate(progress);
		    }
			
			protected Boolean doSwitch(Object p) {
			    if (progress >= maxProgress) { // 设置直播
			        if(playbackDataController.switchToLive(mediaUrl)) {
	                    currentProgress = Integer.MAX_VALUE;
	                    setDuration(2147483647L, 0L);
	                    mode = 1;
			        }
                } else {
                    long fileOffset = playPoint;
                    if (-1 != playTime) {
                        fileOffset = playTime;
                    }
                    // The sport-overlay callback is attached only for model type 1 devices.
                    if (DeviceUtils.getModelType(camera.getRootDevice())==1) {
                        playbackDataController.setListener(seekResultCallback);
                    }
                    dismissSeekPopups();
                    Logger.info(TAG, "switch playback ----seekProgress----:"+progress+",switch to data:"+fileOffset);
                    // Passes the current mode so the switcher knows where it is coming from. A
                    // null point leaves mode and progress unchanged.
                    PlaySwitcher.PlaybackPoint offset = playbackDataController.seekPlayback(mode, fileOffset);
                    if (offset != null) {
                        currentProgress = progress;
                        setDuration(fileOffset, offset.offset);
                        mode = 2;
                    }
                }
				// Both branches return true, so the outcome is carried by mode, currentProgress
				// and setDuration.
				return true;
			}

			// Re-enables the seekbar, refreshes the title and broadcasts event 851970 with the
			// resulting play mode. Clearing seeking resumes onReady ticking and refreshes.
			protected void onSwitchDone(Boolean done) {
				if (mode == 1 && null != playerFrameLayout)
					playerFrameLayout.sportView.setVisibility(View.GONE);

				progressSeekBar.setEnabled(true);
			    if (!done) {
					Logger.error(TAG, "playSeekBar playbackLiveSwitch falied.");
				}else {
					setTitleFromPath(mediaName);
					liveVideoService.dispatch(851970,
							mode == 2 ? PlayerEventListener.PlayMode.playback : PlayerEventListener.PlayMode.live);
				}
				seeking= false;
				refreshControls();
				updateControlBar();
				DeviceDownloadMgr.DownloadCallback callback = null;
				boolean stopThumbCheck = false;
				stopOtherDownloads(callback, stopThumbCheck);
			}
		};
	}
	
	/**
	 * Acts only for a MiniOne camera with a top device while in playback. It submits a
	 * superDownload request for the top device and, if asked, stops thumbnail checks. A camera
	 * without a parent stops all download tasks via stopTask(null). The root's download task gets
	 * the given callback and a child's task gets none. Returns true only when the root has a
	 * download task.
	 */
	private boolean stopOtherDownloads(DeviceDownloadMgr.DownloadCallback mDownloadCallback, boolean stopThumbCheck){
		boolean stopped = false;
		if (null != camera && null!=camera.getTopDevice() && mode == 2 && DeviceUtils.isMiniOne(camera)){
			Logger.info(TAG, "device is miniOne and now playback, stop other resource download without thumb");
			NamedTask setAlbumDownloadEnable = new NamedTask("setSuperDownloadEnable"){
				@Override
				public void execute() {
					SdkCore.getInstance().deviceMgr.superDownload(camera.getTopDevice(),true);
				}
			};
			setAlbumDownloadEnable.submit();
			if(stopThumbCheck) {
				ThumbCacheManager topManager = SdkCore.getInstance().liveMgr.getDeviceController(camera.getTopDevice());
				if (null != topManager){//to stop thumb check
					topManager.stopDownload();
				}
				if (camera.isChild()){
					ThumbCacheManager taskManager;
					if (camera.getRootDevice().isRootWithChildren()){
						taskManager =SdkCore.getInstance().liveMgr.getDeviceController(camera);
					}else{
						taskManager =SdkCore.getInstance().liveMgr.getDeviceController(camera.getFirstChild());
					}
					if (null != taskManager){
						taskManager.stopDownload();
					}
				}

			}
			if(!camera.hasParent()){
				SdkCore.getInstance().mediaCacheManager.downloadManager.stopTask(null);
			}
			DeviceDownloadMgr downloadMgr = SdkCore.getInstance().mediaCacheManager.downloadManager.getTask(camera.getRootDevice());
			if (null != downloadMgr){
				downloadMgr.setCallback(mDownloadCallback);
				if (camera.isChild()){
					DeviceDownloadMgr childDownloadMgr;
					if (camera.getRootDevice().isRootWithChildren()){
						childDownloadMgr = SdkCore.getInstance().mediaCacheManager.downloadManager.getTask(camera);
					}else{
						childDownloadMgr = SdkCore.getInstance().mediaCacheManager.downloadManager.getTask(camera.getFirstChild());
					}
					if (null != childDownloadMgr){
						childDownloadMgr.setCallback(null);
					}
				}
				stopped = true;
			}
		}
		return stopped;
	}
	
	/** Re-applies the mode-dependent controls: the playback-only right bar and the seekbar range. */
	protected void refreshControls() {
		updateControlBar();
		syncProgressMax();
	}

	/**
	 * The right bar appears only in playback, and only for a model type A root that supports the
	 * small stream. extraControlLayout then follows isVideoCropEnabled.
	 */
	protected void updateControlBar() {
		if (camera.getRootDevice().isModelTypeA() && camera.getRootDevice().isSmallStreamSupported() && 
				mode == 2) {
			rightControlBar.setVisibility(View.VISIBLE);
			if (extraControlLayout != null)
				extraControlLayout.setVisibility(!GlobalConfig.isVideoCropEnabled() ? View.GONE : View.VISIBLE);
		} else {
			rightControlBar.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.menu_player_setting:			
			addListener(camera.getRootDevice().isRootWithChildren() ? camera : camera.getRootDevice());
			break;
			
		case R.id.menu_dev_res:
			Object tag = v.getTag();
			if (null != tag && tag instanceof FolderInfo) {
				FolderInfo folderInfo = (FolderInfo) tag;
				openAlbumThumb(folderInfo);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void setTitleFromPath(String title) {
	    super.setTitleFromPath(title);
	    String text;
	    if (GlobalConfig.isBeltetixCar()) {
            if (mode==2) {
                text = activity.getResources().getString(R.string.playback);
            }else {
                text = activity.getResources().getString(R.string.player_live);
            }
        } else {
            if (mode==2) {
                text = activity.getResources().getString(R.string.play_live_video_play_backing);
            }else {
                text = activity.getResources().getString(R.string.play_live_video_play_live);
            }	        
        }
	    titleText.setText(mediaName + " " + text);
	    if (playerFrameLayout != null && playerFrameLayout.titleView != null) {
	        playerFrameLayout.titleView.setText(mediaName + " " + text);
	    }
	    playPauseButton.setVisibility(mode==2?View.VISIBLE:View.GONE);
	}
	
	@Override
    protected boolean isPlayerReady() {
        return true;
    }
	
	/**
	 * Only a paused or playing player is touched: prepare is called, then the state is forced to
	 * PLAYER_STOP. Used on release and when the network listener reports an upload.
	 */
	public void stopHeartbeat() {
		if (null != player && (player.isPaused() || player.isPlaying())) {
			player.prepare();
			player.setState(AbsMediaPlayer.PlayerState.PLAYER_STOP);
		}
	}
	@Override
	public void onMenuReady() {
	    
	}
	
	@Override
	public void onShow() {
		super.onShow();
		if(GlobalConfig.debugBuild) {
			lastRxBytes = TrafficStats.getTotalRxBytes();
			lastRxTime  = System.currentTimeMillis();
			rxTimer = new CancelableTimer("rx_timer");
			rxTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					long rxBytes = TrafficStats.getTotalRxBytes();
					long currentTime = System.currentTimeMillis();
					if(0!=lastRxBytes) {
						long duration = (currentTime-lastRxTime);
						if(duration<=0) duration=2000;
						speedText = FileUtils.formatSize((rxBytes-lastRxBytes)*1000/duration)+"/S";
					}
					lastRxBytes = rxBytes;
					lastRxTime  = currentTime;
					CancelableTimer timer = rxTimer;
					if(!isShowing() && null != timer) {
						timer.cancel();
						if (rxTimer == timer) rxTimer = null;
					}
				}
			}, 500, 2000);
		}
		
		setTitleFromPath("");
	}
	
	@Override
    public void onShown() {
        super.onShown();
        if (this.firstShow) {
            this.firstShow = false;
            this.messageHandler.removeMessages(69633);
            this.messageHandler.sendEmptyMessageDelayed(69633, 1000);
        }else {
            this.stopShare();
        }
    }
	
	@Override
    public void applyVisibility(boolean show) {
        super.applyVisibility(show);
        if (rxTimer != null) {
            rxTimer.cancel();
            rxTimer = null;
            lastRxBytes       = 0;
            lastRxTime        = 0;
        }
        
        if(null != popupWindow) {
            popupWindow.dismiss();
            popupWindow =null;
        }
        if (this.autoHideDisabled && null != timeCropSeekBar) {
			syncProgressMax();
			timeCropSeekBar.setVisibility(View.INVISIBLE);
			cropLayout.setVisibility(View.VISIBLE);
			dismissSeekPopups();
		}
	}
	
	@Override
	public void release() {
	    super.release();
	    this.stopHeartbeat();
		if (null != camera)
			SdkCore.getInstance().liveMgr.unregisterListener(camera.mode);
		SdkCore.getInstance().phoneMgr.networkManager.removeListener(deviceListener);
	}

	/**
	 * The legacy album screen also receives the is_from_camerasfragment flag; both screens get the
	 * album id and its record name.
	 */
	protected void openAlbumThumb(FolderInfo folderInfo) {
		String title = SdkCore.getInstance().mediaCacheManager.getRecordName(folderInfo.albumId);
		Intent intent = new Intent();
		intent.putExtra("file_list_key", folderInfo.albumId);
		intent.putExtra("title_key", title);
		if (GlobalConfig.usesLegacyAlbum()) {
			intent.putExtra("is_from_camerasfragment", true);
			intent.setClass(activity, AlbumThumbActivity2New.class);
		} else {
			intent.setClass(activity, AlbumThumbActivity.class);
		}
		activity.startActivity(intent);
	}
	
	private void onCaptureProgress(Response resp) {
	    showCaptureDialog(resp);
    }
	
    /**
     * Dialog size depends on orientation. Portrait uses 93.6% of the width and 25% of the height,
     * so 1080x1920 gives 1010x480; landscape uses 50% by 40%. The download to the device's cache
     * directory starts only while the activity is resumed, and the finished file is shown as a
     * snapshot only if it still is.
     */
    protected void showCaptureDialog(Response resp) {
        String message = activity.getString(R.string.down_capture_progress_ing);
        DisplayMetrics outMetrics = DisplayUtils.getDisplayMetrics(activity);
        DownloadDialog dialog = new DownloadDialog(activity, 100, message);
        if (outMetrics.widthPixels < outMetrics.heightPixels) {
            dialog.setLayoutSize((int)(outMetrics.widthPixels*0.936), (int)(outMetrics.heightPixels*0.25));
        }else {
            dialog.setLayoutSize((int)(outMetrics.widthPixels*0.5), (int)(outMetrics.heightPixels*0.4));
        }
        dialog.setMax(100);
        dialog.callback = new DownloadDialog.OnCompleteListener() {
            @Override
            public void onComplete(String path) {
                if (activity.isActivityResumed() && !activity.isFinishing())
                    ((AbsPlayerActivity) activity).showSnapshot(path);
            }
        };
        if(((AbsPlayerActivity) activity).isActivityResumed() && !activity.isFinishing()){
            String cacheFilePath = StoreManager.getCacheDir((Device)resp.config, 0)
                    +FileUtils.getFileName( resp.data);
            dialog.download(resp.data, cacheFilePath, false, (Device)resp.config);
        }
    }
    

    /**
     * Only the upload callback does anything: an upload starting stops the player.
     */
    private CapabilityListener deviceListener =new CapabilityListener() {
		
		@Override
		public void onUploadStateChanged(boolean upload) {
			if (upload)
				stopHeartbeat();
		}
		
		@Override
		public void onDeviceSelected(Device device) {
		}

		@Override
		public void onDecodeResult(VNetworkInfo result) {
		}
	};
	
	@Override
	public boolean isLiveStream() {
		return mode != 2;
	}

	/**
	 * For the resource menu, the folder is looked up on the calling thread and stored as the tag.
	 * performClick then sends it through onClick, which opens the album.
	 */
	public void onAction(View v, ActionInfo action) {
		switch (v.getId()) {
		case R.id.media_switch_btn: {
			camera.getRootDevice().toggleMedia();
			break;
		}
		case R.id.menu_dev_res: {
			FolderInfo folderInfo = SdkCore.getInstance().mediaCacheManager.getDeviceFolder(
					camera.getRootDevice().isRootWithChildren() ? camera : camera.getRootDevice());
			devResMenu.setTag(folderInfo);
			devResMenu.performClick();
			break;
		}
		default:
			break;
		}
	}
	
    /**
     * Acts only when overseas is set and a player frame exists. It then returns true and posts the
     * overlay update to messageHandler; otherwise it returns false and does nothing.
     */
    private Converter seekResultCallback = new Converter() {
        @Override
        public Object convert(final Object value) {
            if (GlobalConfig.overseas && null != playerFrameLayout) {
                messageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        PlaySwitcher.PlaybackPoint point = (PlaySwitcher.PlaybackPoint) value;
                        int status = -1;
                        // The picture-video status is checked only for files whose parsed scale is
                        // 1; every other scale keeps status -1 and takes the disabling branch.
                        float sacle = PlaybackFileInfo.parseScale(FileUtils.getFileName(point.url));
                        if (sacle == 1f) {
                            status = SportHelper.getPictureVideoStatus(camera, point.url);
                        }
                        String fileName = SportFileUtils.buildSportFileKey(point.url);
                        // The overlay position is the file's start time taken from its name plus
                        // the offset the seek landed on.
                        long currentOffset = SportFileUtils.parseFileTime(fileName);
                        currentOffset += point.offset;
                        if (sportHandlerView == null)
                            sportHandlerView = new SportHandlerMgr(playerFrameLayout.sportView, null,
                                    player);
                        sportHandlerView.reset(currentOffset);
                        if (status == 7) {
                            playerFrameLayout.sportEnabled = true;
                            sportHandlerView.setShowTrack(false);
                            sportHandlerView.setSportType(1);
                            sportHandlerView.setFrameStep(10);
                            // Status 7 enables the overlay and runs preview analysis. Its callback
                            // hides the overlay when analysis did not finish, and returns
                            // playback-and-landscape using a non-short-circuit AND.
                            sportHandlerView.analyzePreview(camera, point.url, currentOffset, false, new Converter() {
                                @Override
                                public Object convert(Object value) {
                                    boolean analyzeFinish = (Boolean)value;
                                    if(!analyzeFinish)
                                        playerFrameLayout.sportView.setVisibility(View.GONE);
                                    playerFrameLayout.sportEnabled = (boolean)value;
                                    return !isLiveStream()&landscape;
                                }
                            });
                        } else {
                            if (null != sportHandlerView) {
                                sportHandlerView.setGpxEnabled(false);
                                playerFrameLayout.sportEnabled = false;
                                playerFrameLayout.sportView.setVisibility(View.GONE);
                            }
                        }
                    }
                });
                return true;
            }
            return false;

        }
    };
    
	/**
	 * Receives the device chosen by the root-with-children rule when the settings menu is clicked.
	 */
	protected abstract void addListener(Device dev);
	
	public void onHeartbeatTick(){
	}
	
	/**
	 * Places an image popup and an info popup over the seekbar thumb. Any open popups are
	 * dismissed first, and new ones are shown only while the controls are visible. screenW starts
	 * as the longer screen side. In landscape the sum trick swaps the two sides, so 1920x1080
	 * gives screenH 1920 and screenW 1080. Progress 500 of 1000 then puts x at 960.
	 */
	protected void stopShare() {
		if (null == infoView) {
			infoView = View.inflate(activity, R.layout.video_seekbar_popuview_info_right_layout, null);
			imageView = View.inflate(activity, R.layout.video_seekbar_popuview_img, null);
			int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			infoView.measure(unspecified, unspecified);
			imageView.measure(unspecified, unspecified);
		}

		dismissSeekPopups();
		if(isShowing()) {
			int location[] = new int[2];
			int locationImg[] = new int[2];
			DisplayMetrics outMetrics = DisplayUtils.getDisplayMetrics(activity);
			int infoViewHeight = (int)activity.getResources().getDimension(R.dimen.player_live_seekbar_popupview_info_height);
			int seekBarHeight = (int)activity.getResources().getDimension(R.dimen.player_live_seekbar_height);
			int gpsLayoutHeight = (int)activity.getResources().getDimension(R.dimen.player_live_vertical_gps_layout_height);
			int screenW = Math.max(outMetrics.widthPixels, outMetrics.heightPixels);
			int screenH = Math.min(outMetrics.widthPixels, outMetrics.heightPixels);
			if(landscape) {
				// 横屏时交换宽高
				int sum = screenW + screenH;
				screenH = sum - screenH;
				screenW = sum - screenH;
			}

			int x = (int) (screenH * ((float) progressSeekBar.getProgress() / progressSeekBar.getMax()));
			int offsetX = 0;
			int offsetY = screenW - seekBarHeight -imageView.getMeasuredHeight();
			if(!landscape)
				offsetY = screenW/2 -gpsLayoutHeight -seekBarHeight;
			locationImg[0] = x - imageView.getMeasuredWidth() / 2 + offsetX;
			location[0] = x - infoView.getMeasuredWidth() / 2 + offsetX;
			// In playback, the thumb position is scaled over the width minus seekBarHeight and
			// shifted right by it.
			if (mode == 2) {
				x = (int) ((screenH - seekBarHeight) * ((float) progressSeekBar.getProgress() / progressSeekBar.getMax()));
				locationImg[0] = x - imageView.getMeasuredWidth() / 2 + offsetX + seekBarHeight;
				location[0] = x - infoView.getMeasuredWidth() / 2 + offsetX + seekBarHeight;
			}

			// Left clamps snap a popup to 0 near the left edge; the right clamps keep it on
			// screen. In landscape they also leave popupOffset plus 10 px free.
			if(locationImg[0]< imageView.getMeasuredWidth()) {
				locationImg[0] = 0;
			}
			if (location[0] < infoView.getMeasuredWidth()/2) {
				location[0] = 0;
			}
			if (landscape) {
				if ((locationImg[0] + imageView.getMeasuredWidth()) > (screenH - popupOffset)) {
					locationImg[0] = screenH - imageView.getMeasuredWidth() - popupOffset-10;
				}
				if ((location[0] + infoView.getMeasuredWidth()) > (screenH - popupOffset)) {
					location[0] = screenH - infoView.getMeasuredWidth() - popupOffset-10;
				}
			} else {
				if ((locationImg[0] + imageView.getMeasuredWidth()) > screenH) {
					locationImg[0] = screenH - imageView.getMeasuredWidth();
				}
				if ((location[0] + infoView.getMeasuredWidth()) > screenH) {
					location[0] = screenH - infoView.getMeasuredWidth();
				}
			}
			// Portrait lifts the image by half the navigation bar size. The info popup always sits
			// infoViewHeight above the image.
			locationImg[1] = offsetY;
			if(!landscape)
				locationImg[1] = offsetY -popupOffset/2;
			location[1] = locationImg[1]-infoViewHeight;
			Logger.info(TAG, "locationImg=" + infoViewHeight + " " + location[0] + " " + location[1]);
			TextView info = (TextView) infoView.findViewById(R.id.text_info);
			// A failure to show either popup is logged, and the hint text is still set.
			try {
				imagePopup = new PopupHelper().showAtPoint(activity, progressSeekBar, imageView, locationImg);
				infoPopup = new PopupHelper().showAtPoint(activity, progressSeekBar, infoView, location);
			} catch (Exception e) {
				Logger.error(TAG, e);
			}
			if (mode == 2) {
				info.setText(R.string.play_live_seekbar_live_play_hint);
			} else {
				info.setText(R.string.play_live_seekbar_back_play_hint);
			}
		}
	}

	/**
	 * Null-safe, so it can run before stopShare has ever created the popups.
	 */
	public void dismissSeekPopups() {
		if (infoPopup != null && infoPopup.isShowing()) {
			infoPopup.dismiss();
		}

		if (null != imagePopup && imagePopup.isShowing()) {
			imagePopup.dismiss();
		}
	}

	@Override
	public void onStatusChanged(GpsCounter gpsCounter, boolean landscape) {
		super.onStatusChanged(gpsCounter, landscape);
		popupOffset = DisplayUtils.getNavigationBarSize(activity, landscape);
		this.landscape = landscape;
	}	

	/**
	 * Redraws the seek popups after 500 ms through message 69633, replacing any pending redraw.
	 */
	public void scheduleHide() {
		messageHandler.removeMessages(69633);
		messageHandler.sendEmptyMessageDelayed(69633, 500);
	}

	/**
	 * Only in live mode with autoHideDisabled: the crop seekbar's maximum is reset for the current
	 * orientation, and the thumb is pinned at max.
	 */
	public void syncProgressMax() {
		if ((mode == 1) && autoHideDisabled){
			timeCropSeekBar.setProgressMax(landscape);
			progressSeekBar.setProgress(progressSeekBar.getMax());
		}
	}
}
