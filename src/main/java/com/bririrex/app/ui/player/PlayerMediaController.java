/*
 * Drives a video player's on-screen controls: it wires the title, seek bar, play/pause, record and
 * snapshot views, and turns touches into player calls, volume and brightness changes, and
 * full-screen layout changes. Nearly all timed UI work goes through one handler, messageHandler.
 * That handler runs the progress refresh loop with auto-hide, the delayed hiding of hints, the
 * reactions to player events and a heartbeat that reports playback time. Subclasses supply
 * setupControls and handleExtraMessage and override the empty hooks such as onTimeChanged.
 * handleExtraMessage sees each message after the built-in handling.
 */
package com.bririrex.app.ui.player;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.gps.model.GpsCounter;
import com.bririrex.app.sdk.bz.hardware.PhoneManager;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.callback.Converter;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.player.AbsMediaPlayer;
import com.bririrex.app.sdk.player.AbsMediaPlayer.PlayerState;
import com.bririrex.app.sdk.player.PlayerCallback;
import com.bririrex.app.sdk.player.PlayerException;
import com.bririrex.app.sdk.settings.PreferenceHelper;
import com.bririrex.app.sdk.transport.config.TransportConstants;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.AbsPlayerActivity;
import com.bririrex.app.ui.helper.DisplayUtils;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerMgr;
import com.bririrex.app.ui.widget.dialog.BottomDialog;
import com.bririrex.app.ui.widget.seekbar.TimeCropSeekBar;

import org.videolan.libvlc.EventHandler;

/**
 * Abstract base for player control overlays; bindView calls setupControls, so a subclass can rely
 * on every view looked up here being bound before its own setup runs.
 */
public abstract class PlayerMediaController extends PlayerOverlayController implements
        View.OnClickListener{
    private final static String TAG = "VMediaController";
	protected Converter callback;

	/**
	 * Counts refresh ticks since the last user interaction; the refresh loop hides the controls
	 * once it passes 10, and any touch, click or onShow resets it to 0.
	 */
	protected int idleCount = 0;
	/**
	 * Last applied levels as percentages 0 to 100; -1 means not yet set through adjustVolume or
	 * adjustBrightness.
	 */
	private int brightness = -1, volume = -1;
	/**
	 * True while the user drags the seek bar; scheduleRefresh posts nothing while it is set, so
	 * progress refreshes do not fight the drag.
	 */
	protected boolean seeking = false;

	protected String mediaName = "";

	// 这个标记用于记录用户是否使用了暂停
	public boolean pausedByUser = false;
	/**
	 * Position most recently passed to player.seekTo when a drag ends.
	 */
	private long seekProgress = 0;
	/**
	 * Holds the msec argument of the last playUrl or playUrlAt call whose openFile succeeded; -1
	 * until then.
	 */
	public int playIndex = -1;
	public String mediaUrl;
	public boolean playLocked;
	public boolean autoHideDisabled = false;
	protected long timestamp;
	
	// UI组件
	public SportHandlerMgr sportHandlerView;
	protected TextView titleText;
	protected TextView seekTimeText;
	/** 播放的百分比 */
	protected SeekBar progressSeekBar;
	public ImageView fullScreenButton;

	protected ImageView playPauseButton;
	protected ImageView recordButton, snapshotButton;
	protected TextView timeText;
	private TextView hintText;
	private View titleBack;
	private View timeBatteryLayout;
	private ImageView chargingImage;
	private ImageView batteryLevelImage;
	private TextView batteryLevelText;
	protected View cropLayout;
	protected TimeCropSeekBar timeCropSeekBar;
	protected BottomDialog popupDialog;
	/**
	 * Player position that heartbeat ticks measure their offset from, set by startHeartbeat.
	 */
	private long playBaseTime;
	/**
	 * Ticks accepted since heartbeatSeconds last advanced; heartbeatSeconds gains one when this
	 * reaches refreshFrequency.
	 */
	private int heartbeatCount;
	/**
	 * Start value in seconds that onHeartbeatTick adds the elapsed offset to when it reports a
	 * time.
	 */
	private long heartbeatBaseSeconds;
	/**
	 * Video height divided by width, captured when playback starts; setFullScreen uses it to size
	 * the non-full-screen window.
	 */
	private float aspectRatio;
	protected PlayerFrameLayout playerFrameLayout;
	
	/**
	 * Delay in milliseconds between progress refresh messages (code 3).
	 */
	protected int refreshInterval = 500;

	// 持续时间。 live:int max;回放：心跳+1
	private long heartbeatSeconds = 0;
	protected int decoderType = TransportConstants.DEFAULT_DECODER_TYPE;
	/** 上一次处理的心跳序号 */
	private int lastTickIndex = 0;
	/** 卡数据刷新频率 */
	private int refreshFrequency = 1;
	/** 心跳消息间隔（毫秒） */
	private int heartbeatDelay = 30;

	/**
	 * Passes its arguments straight to the overlay base; bindView and the listeners are set up
	 * there, not here.
	 */
	public PlayerMediaController(AbsActionbarActivity activity, AbsMediaPlayer player,
			View view) {
		super(activity, player, view);
	}

	public void setCallback(Converter callback) {
		this.callback = callback;
	}

	/**
	 * Routes libvlc player events into messageHandler, where their codes are dispatched;
	 * unregisterHandler must be called with the same EventHandler to stop delivery.
	 */
	public void registerHandler(EventHandler event) {
		event.addHandler(messageHandler);
	}

	public void unregisterHandler(EventHandler event) {
		event.removeHandler(messageHandler);
	}


	protected int getPauseImageResource() {
		return R.drawable.player_sel_pause;
	}

	protected int getPlayImageResource() {
		return R.drawable.player_sel_play;
	}

    @Override
    protected void bindView(View v) {
        // The hint view must be bound before showHint or showHintWithUnit run, since both write to
        // it without a null check.
        hintText = view.findViewById(R.id.control_hint);

        titleText = view.findViewById(R.id.player_video_title);
        // 检查Intent中是否有指定播放Uri
        String uri = activity.getIntent().getDataString();
        // When the launching intent carries a data URI, its last path segment becomes the title.
        if (!StringUtils.isEmpty(uri)) {
            setTitleFromPath(uri);
        }

        titleBack = view.findViewById(R.id.title_back);
        titleBack.setOnClickListener(this);

        snapshotButton = view.findViewById(R.id.menu_snapshot);
        snapshotButton.setOnClickListener(this);

        progressSeekBar = view.findViewById(R.id.timeseek_bar);
        playPauseButton = view.findViewById(R.id.pause);
        playPauseButton.setOnClickListener(this);

        recordButton = view.findViewById(R.id.player_menu_rec);
        recordButton.setOnClickListener(this);
        // The tag starts as false so later code can read the button's recording state from it.
        recordButton.setTag(false);

        timeBatteryLayout = view.findViewById(R.id.time_battery_layout);
        chargingImage = view.findViewById(R.id.battery_charging_image);
        batteryLevelImage = view.findViewById(R.id.battery_level_image);
        batteryLevelText = view.findViewById(R.id.battery_level_text);
        timeText = view.findViewById(R.id.time_text);
        // Both setup steps come last because they use views bound above.
        setupSeekBar();
        setupControls();

    }
    public void onPlayerShow(){

    }

	/**
	 * The seek bar only previews times while dragging; the player is asked to seek once, when the
	 * finger lifts.
	 */
	private void setupSeekBar() {
		progressSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromuser) {
						// Only user drags made while the controls are visible post a code 2
						// message, which shows the dragged position in seekTimeText; programmatic
						// progress updates are ignored.
						if (fromuser && isShowing()) {
							idleCount = 0;
							Message msg = messageHandler.obtainMessage();
							msg.what = 2;
							msg.arg1 = progress;
							messageHandler.sendMessage(msg);
							if (sportHandlerView != null)
								sportHandlerView.pausePlayback();
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
						seeking = true;
						idleCount = 0;
						// Drops a queued preview so the one posted next shows the current thumb
						// position.
						messageHandler.removeMessages(2);
						Message msg = messageHandler.obtainMessage();
						msg.what = 2;
						msg.arg1 = progressSeekBar.getProgress();
						messageHandler.sendMessage(msg);
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
						int pos = seekBar.getProgress();
						// Replaces any pending refresh with one posted now, so the progress
						// display restarts right after the seek.
						messageHandler.removeMessages(3);
						messageHandler.sendEmptyMessage(3);
						player.seekTo(pos);
						seekProgress = pos;
						// Clearing the flag lets scheduleRefresh post refreshes again.
						seeking = false;
						if (sportHandlerView != null)
							sportHandlerView.resetProgress();
					}
					
				});
	}

	@Override
	public void onClick(View v) {
		// Any click counts as activity and restarts the auto-hide countdown.
		idleCount = 0;
		switch (v.getId()) {
		case R.id.title_back:

			finishActivity(false);
			break;

		case R.id.menu_snapshot:
			onSnapshot();
			break;

		case R.id.pause:
			togglePlayPause();
			break;
		case R.id.full_srceen_adater_img://全屏
			// The full-screen choice is kept in preferences. Each tap flips the stored flag and
			// applies the new value, and the same flag is read again each time playback starts.
			boolean appIsFlowControlFirst = (Boolean) PreferenceHelper
					.getValue("app_is_flow_control_first_tagboolean",
							false);
			PreferenceHelper.putValue("app_is_flow_control_first_tagboolean",
					!appIsFlowControlFirst);
			setFullScreen(!appIsFlowControlFirst);
			break;

		default:
			break;
		}
	}

	/**
	 * Disables the button until a player event or onPlayerStateChanged re-enables it, which blocks
	 * double taps. States other than playing and paused reopen mediaUrl with the decoder type set
	 * first.
	 */
	public void togglePlayPause() {
		if (isPlayerReady()) {
			playPauseButton.setEnabled(false);
			if (player.getState() == PlayerState.PLAYER_PLAYING) {
				player.resume();
				pausedByUser = true;
			} else if (player.getState() == PlayerState.PLAYER_PAUSE) {
				player.pause();
				pausedByUser = false;
			} else {
				try {
					player.setDefaultMode(decoderType);
					player.openFile(mediaUrl, getSeekStep());
				} catch (PlayerException e) {
					Logger.logException(TAG, e);
				}
				pausedByUser = false;
			}
		} else {
			// When isPlayerReady returns false, only a buffering toast is shown and the player is
			// not touched.
			ToastUtil.showShortRes(R.string.play_buffering);
		}
	}

	public void onVisibilityChanged(boolean showing) {
		
	}

	public void onHide() {
		
	}

	/**
	 * The button is re-enabled for each listed state. Prepared and playing show the pause image,
	 * while idle, paused, ended and error show the play image. Any other state leaves the button
	 * as it is.
	 */
	protected void onPlayerStateChanged(PlayerState playerState) {
		Log.v(TAG, "playerStatus:"+playerState);
		if (playerState == PlayerState.PLAYER_IDLE) {
			playPauseButton.setEnabled(true);
			playPauseButton.setImageResource(getPlayImageResource());
		} else if (playerState == PlayerState.PLAYER_PREPARED) {
			playPauseButton.setEnabled(true);
			playPauseButton.setImageResource(getPauseImageResource());
		} else if (playerState == PlayerState.PLAYER_PLAYING) {
			playPauseButton.setEnabled(true);
			playPauseButton.setImageResource(getPauseImageResource());
		} else if (playerState == PlayerState.PLAYER_PAUSE) {
			playPauseButton.setEnabled(true);
			playPauseButton.setImageResource(getPlayImageResource());
		} else if (playerState == PlayerState.PLAYER_END) {
			playPauseButton.setEnabled(true);
			playPauseButton.setImageResource(getPlayImageResource());
		} else if (playerState == PlayerState.PLAYER_ERR) {
			playPauseButton.setEnabled(true);
			playPauseButton.setImageResource(getPlayImageResource());
		} 
	}

	/**
	 * Shows the absolute value as minutes and seconds only. For example, 3,725,000 ms gives 3725
	 * s, which is 62 minutes and 5 seconds, and it displays as 02:05 because hours are not shown.
	 */
	protected void showTime(TextView view, long value, int maxValue) {
		value = Math.abs(value);
		long allSeconds = value / 1000;
		int seconds = (int) (allSeconds % 60);
		long allMins = allSeconds / 60;
		int mins = (int) (allMins % 60);
		long hour = allMins / 60;
		view.setText(String.format("%02d:%02d", mins, seconds));
	}

	/**
	 * Tries openFile once, and on PlayerException stops the player and retries a single time; the
	 * second failure is only logged. playIndex changes only on a successful open.
	 */
	public void playUrl(String url, int msec) {
		if (player != null) {
			mediaUrl = url;
			try {
				player.openFile(url, msec);
				playIndex = msec;
			} catch (PlayerException e) {
				Logger.logException(TAG, e);
				try {
					player.stop();
					player.openFile(url, msec);
					playIndex = msec;
				} catch (PlayerException e2) {
					Logger.logException(TAG, e2);
				}
			}
		}
	}
	/**
	 * Same one-retry pattern as playUrl, with an extra position argument passed to openFile.
	 */
	public void playUrlAt(String url, int msec,int position) {
		if (player != null) {
			mediaUrl = url;
			try {
				player.openFile(url, msec,position);
				playIndex = msec;
			} catch (PlayerException e) {
				Logger.logException(TAG, e);
				try {
					player.stop();
					player.openFile(url, msec,position);
					playIndex = msec;
				} catch (PlayerException e2) {
					Logger.logException(TAG, e2);
				}
			}
		}
	}

	/**
	 * Keeps the text after the last '/'. For example, "a/b/clip.mp4" becomes "clip.mp4", a path
	 * with no slash is used whole, and null gives an empty title.
	 */
	public void setTitleFromPath(String path) {
		if (path == null) {
			mediaName = "";
		} else {
			int pos = path.lastIndexOf('/');
			if (pos != -1) {
				mediaName = path.substring(pos + 1);
			} else {
				mediaName = path;
			}
		}
		titleText.setText(mediaName);
	}

	/**
	 * Works in percent clamped to 0 to 100 and then scales to the music stream's maximum. For
	 * example, volume 50 plus delta 10 gives 60, and with a stream maximum of 15 the stream is set
	 * to 15*60/100 = 9. When clamping leaves the value unchanged, only the hint is shown.
	 */
	public void adjustVolume(int delta) {
		int newVolume = volume + delta;
		newVolume = newVolume > 100 ? 100 : newVolume;
		newVolume = newVolume < 0 ? 0 : newVolume;
		if (newVolume == volume) {
		    if (GlobalConfig.isBeltetixCar()) {
		        showHintWithUnit(newVolume+"", activity.getString(R.string.volume_hint_car));
            } else {
                showHint(activity.getString(R.string.volume_hint) + newVolume);
            }
		} else {
			volume = newVolume;
			AudioManager audioManager = (AudioManager) activity
					.getSystemService(Context.AUDIO_SERVICE);
			int value = audioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			newVolume = value * volume / 100;
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume,
					0);
            if (GlobalConfig.isBeltetixCar()) {
                showHintWithUnit(volume+"", activity.getString(R.string.volume_hint_car));
            } else {
                showHint(activity.getString(R.string.volume_hint) + volume);
            }
		}
	}

	/**
	 * Clamps the percent to 0 to 100, writes it to the system setting scaled to 0 to 255 (60%
	 * gives 153), and sets the window brightness to percent/100.
	 */
	public void adjustBrightness(int delta) {
		int newBri = brightness + delta;
		newBri = newBri > 100 ? 100 : newBri;
		newBri = newBri < 0 ? 0 : newBri;
		if (newBri == brightness) {
		    if (GlobalConfig.isBeltetixCar()) {
		        showHintWithUnit(newBri+"", activity.getString(R.string.player_brightness_car));
		    } else {
                showHint(activity.getString(R.string.player_brightness)
                        + newBri);
            }
		} else {
			brightness = newBri;
			ContentResolver cResolver = activity.getContentResolver();
			Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, brightness * 255 / 100);
	        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
	        float f = brightness/100f;
	        // A value of 0 is written to the system setting, but the window attribute is left as
	        // it was because only values above 0 are applied.
	        if (0 < f && f <= 1) {
	            params.screenBrightness = f;
	        }
	        activity.getWindow().setAttributes(params);
	        if (GlobalConfig.isBeltetixCar()) {
	            showHintWithUnit(brightness+"", activity.getString(R.string.player_brightness_car));
            } else {
                showHint(activity.getString(R.string.player_brightness) + brightness);
            }
		}
	}

	protected void showHint(String info) {
		hintText.setText(info);
		hintText.setVisibility(View.VISIBLE);
		// Code 5 posts code 4 three seconds later, and code 4 hides the hint.
		messageHandler.sendEmptyMessage(5);
	}
	
	protected void showHintWithUnit(String info, String unit) {
        hintText.setText(info);
        hintText.setVisibility(View.VISIBLE);
        view.findViewById(R.id.control_hint_ly).setVisibility(View.VISIBLE);
        TextView unitText = view.findViewById(R.id.control_hint_unit);
        unitText.setText(unit);
        // This uses the same delayed hide as showHint. Message 4 hides the unit layout only when
        // isBeltetixCar is true.
        messageHandler.sendEmptyMessage(5);
    }

	/**
	 * Only posts the next refresh while playing and not dragging. The code 3 branch posts its own
	 * follow-up when the player is not playing.
	 */
	protected void scheduleRefresh(boolean isPlaying) {
		if (!seeking && isPlaying) {
			messageHandler.sendEmptyMessageDelayed(3,
					refreshInterval);
		}
	}

	
	@Override
	public void hide(boolean animate) {
		if (messageHandler != null) {
			// Stops the refresh loop while the controls are hidden; onShow restarts it.
			messageHandler.removeMessages(3);
		}
		super.hide(animate);
	}

	public void onSnapshot() {

	}

	public void onMenuReady() {
	}

	public void onStopped() {
	}

	public void switchDevice() {
		Logger.logInfo(TAG, "switchDev");
	}
	
	protected abstract void setupControls();
	
	public void setBatteryVisible(boolean visible){
		if(visible){
			timeBatteryLayout.setVisibility(View.VISIBLE);
		}else{
			timeBatteryLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Maps the battery percent to an icon: above 95 gives level 5, above 70 level 4, above 50
	 * level 3, above 25 level 2, above 5 level 1, otherwise level 0. When charging, 25% or less
	 * switches to the charging icons instead; for example, 20% while charging shows charging_1.
	 */
	public void updateBatteryAndTime(){
	    PhoneManager phoneMgr = SdkCore.getInstance().phoneMgr;
		int batterLevel = phoneMgr.statusMgr.getBatteryState().getPercent();
		
		int batteryImage = R.drawable.battery_level_0;
		if(batterLevel > 95){
			batteryImage = R.drawable.battery_level_5;
		}else if(batterLevel > 70){
			batteryImage = R.drawable.battery_level_4;
		}else if(batterLevel > 50){
			batteryImage = R.drawable.battery_level_3;
		}else if(batterLevel > 25){
			batteryImage = R.drawable.battery_level_2;
		}else if(batterLevel > 5){
			batteryImage = R.drawable.battery_level_1;
		}
		
		if (phoneMgr.statusMgr
				.getBatteryState().isCharging()) {
			chargingImage.setVisibility(View.VISIBLE);
			if(batterLevel <= 5){
				batteryImage = R.drawable.battery_charging_0;
			}else if(batterLevel <= 25){
				batteryImage = R.drawable.battery_charging_1;
			}
		} else {
			chargingImage.setVisibility(View.GONE);
		}
		
		batteryLevelImage.setImageResource(batteryImage);
		batteryLevelText.setText(batterLevel+"%");
		
		timeText.setText(TimeUtils.formatLongDate(System.currentTimeMillis(), true));
	}
	
	@Override
	public void onShow() {
		// Showing the controls resets the idle countdown and restarts progress refresh if the
		// player is playing.
		idleCount = 0;
		if (player.getState() == PlayerState.PLAYER_PLAYING) {
			scheduleRefresh(true);
		}
		updateBatteryAndTime();
	}

	@Override
	public void applyVisibility(boolean visible) {
		
	}
	
	public void setPlayerFrameLayout(PlayerFrameLayout playerFrameLayout) {
		this.playerFrameLayout = playerFrameLayout;
	}
	
	protected boolean isPlayerReady(){
		return true;
	}
	protected void onReady(){
		
	}
	public int getSeekStep(){
		return 2;
	}
	public boolean isLiveStream(){
		return true;
	}
	
	@Override
	public void release(){
		super.release();
		// Pending messages are dropped before stopHeartbeat, which also reports the final time
		// change (event 2).
		messageHandler.clearMessages();
		stopHeartbeat();
	}
	
	/**
	 * Resets the tick counters and picks the tick rate from the connected device. The rate is the
	 * larger of its GPS and G-sensor refresh times, or 1 when there is no device or the value is
	 * 0. A rate of 1 polls every 300 ms and higher rates poll every 30 ms. Event 0 reports the
	 * start time, then the heartbeat loop (code 4370) begins.
	 */
	private void startHeartbeat(long seconds, long baseTime) {
		lastTickIndex = 0;
		heartbeatSeconds = seconds;
		heartbeatBaseSeconds = seconds;
		playBaseTime = baseTime;
		heartbeatCount = 0;
		Logger.logInfo(TAG, "startHeartbeatTimer "+heartbeatSeconds+" "+TimeUtils.formatDefault(heartbeatSeconds*1000, false));
        Device device = SdkCore.getInstance().deviceMgr.getCurConnectDev();
        int count = device == null ? 1 : Math.max(device.getRootDevice().gpsRefreshTime,device.getRootDevice().gsensorRefreshTime);
        if (count == 0) {
            count = 1;
        }
        // 型号类型为1时不走心跳
        if (device != null && DeviceUtils.getDeviceType(device.model) == 1) {
            Logger.logInfo(TAG, "startHeartbeatTimer is sr data,ruturn");
        } else {
            refreshFrequency = device == null ? 1: count;
            heartbeatDelay = refreshFrequency == 1 ? 300 : 30;
            Logger.logInfo(TAG, "refreshCount:"+refreshFrequency);
            onTimeChanged(0, heartbeatSeconds * 1000);
            if (messageHandler != null) {
                messageHandler.sendEmptyMessageDelayed(4370, heartbeatDelay);
            }
        }
	}
	/**
	 * Splits each second into refreshFrequency slots and reports once per new slot. For example,
	 * at frequency 10 each slot is 100 ms, so an offset of 1234 ms is slot 12 and event 1 reports
	 * base*1000 + 1200. Every 10 accepted slots add one second to heartbeatSeconds.
	 */
	private void onHeartbeatTick() {
	    if (player != null) {
    	    long offsetTime = player.getPosition() - playBaseTime;
    	    int modifyCardOffset = 1000 / refreshFrequency;
    	    int currentTickIndex = (int) (offsetTime / modifyCardOffset);
    	    // After the first accepted tick, a jump of more than 5 slots is ignored and the slot
    	    // index never moves backward.
    	    if (lastTickIndex == 0 || currentTickIndex-lastTickIndex <=5) {
    	        if (currentTickIndex > lastTickIndex) {
    	            Logger.logInfo(TAG, "onPlayTimeChange:"+currentTickIndex+" "+lastTickIndex+" "+playBaseTime+" "+offsetTime);
    	            lastTickIndex = currentTickIndex;
    	            heartbeatCount++;
    	            onTimeChanged(1, heartbeatBaseSeconds*1000 + ((offsetTime/modifyCardOffset)*modifyCardOffset));
                    if (heartbeatCount == refreshFrequency) {
                        heartbeatSeconds += 1;
                        heartbeatCount = 0;
                    }
                }
            }
	    }
	}
	private void stopHeartbeat() {
		if (messageHandler != null) {
			messageHandler.removeMessages(4370);
		}
		// Declared long so that multiplying by 1000 below does not overflow int.
		long tt = Integer.MAX_VALUE;
		heartbeatSeconds = tt;
		onTimeChanged(2, tt * 1000);
	}
	/**
	 * A duration of Integer.MAX_VALUE seconds or more stands for an endless stream and stops the
	 * heartbeat; any smaller value restarts it from that base.
	 */
	public void setDuration(long seconds, long baseTime) {
		heartbeatSeconds = seconds;
		heartbeatBaseSeconds = seconds;
		if (seconds >= Integer.MAX_VALUE) {
			stopHeartbeat();
		} else {
			startHeartbeat(seconds, baseTime);
		}
	}
	/**
	 * Live streams report Integer.MAX_VALUE, the same value stopHeartbeat stores.
	 */
	public long getDurationSeconds() {
		if (isLiveStream()) {
			return Integer.MAX_VALUE;
		} else {
			return heartbeatSeconds;
		}
	}
	
	protected abstract void handleExtraMessage(Message msg);

	public void onTimeChanged(int eventType, long millis) {
		
	}

	public void onConfigChanged(Configuration newConfig) {
		
	}

	/**
	 * Routes external clicks. The snapshot id replays the snapshot button's click, and play_pause
	 * toggles playback unless playLocked is set.
	 */
	public void handleClick(View view, Converter userCallback) {
		switch (view.getId()) {
		case R.id.menu_snapshot:
			snapshotButton.performClick();
			break;
		case R.id.play_pause:
			if (!playLocked){
				togglePlayPause();
			}
			break;
		}
	}
	public void onStatusChanged(GpsCounter gpsCounter, boolean hasplayfinsh) {

	}

	/**
	 * Central dispatcher for timer codes (0, 2, 3, 4, 5, 268, 4370) and libvlc player events.
	 * After the switch, handleExtraMessage receives the same message, including codes not handled
	 * here.
	 */
	protected WeakHandler<PlayerMediaController> messageHandler = new WeakHandler<PlayerMediaController>(
			this) {
		@Override
		public void handleMessage(Message msg) {
			if (messageHandler != null) {
				switch (msg.what) {
					case 4370: // 心跳
						onHeartbeatTick();
						// The heartbeat re-posts itself after each tick, so it runs until code
						// 4370 is removed by stopHeartbeat or release.
						messageHandler.sendEmptyMessageDelayed(4370, heartbeatDelay);
						break;
				case 0:
					onPlayerStateChanged(player.getState());
					break;
				case 2:
					if (seekTimeText != null) {
						showTime(seekTimeText, msg.arg1, msg.arg2);
					}
					break;
				case EventHandler.MediaPlayerPaused:
					player.setState(PlayerState.PLAYER_PAUSE);
					playPauseButton.setImageResource(getPlayImageResource());
					playPauseButton.setEnabled(true);

					break;
				case EventHandler.MediaPlayerStopped:
					player.setState(PlayerState.PLAYER_STOP);
					playPauseButton.setImageResource(getPlayImageResource());
					playPauseButton.setEnabled(true);
					break;
				case EventHandler.MediaPlayerPlaying:
					player.setState(PlayerState.PLAYER_PLAYING);
					playPauseButton.setImageResource(getPauseImageResource());
					scheduleRefresh(true);
					playPauseButton.setEnabled(true);
					if(autoHideDisabled) {
						if (timeCropSeekBar != null && cropLayout != null) {
							timeCropSeekBar.setVisibility(View.INVISIBLE);
							cropLayout.setVisibility(View.VISIBLE);
						}
					}
					// When playback starts, the full-screen button is shown, the aspect ratio is
					// taken from the video size, and the saved full-screen choice is reapplied.
					if (PhoneManager.enabled) {
						if(fullScreenButton!=null){
							aspectRatio = (float) player.getVideoHeight() / player.getVideoWidth();
							fullScreenButton.setVisibility(View.VISIBLE);
							boolean appIsFlowControlFirst = (Boolean) PreferenceHelper
									.getValue("app_is_flow_control_first_tagboolean",
											false);
							fullScreenButton.setImageResource(appIsFlowControlFirst ? R.drawable.full_screen_close
									: R.drawable.full_screen_open);
							setFullScreen(appIsFlowControlFirst);
						}
					}
					break;
					case EventHandler.MediaPlayerEndReached: // 播放结束
						// A player that implements PlayerCallback handles the end itself.
						// Otherwise it is marked ended, prepared again, and the activity receives
						// event 0.
						if(player instanceof PlayerCallback){
							((PlayerCallback)player).onFinished();
						}else {
							Logger.logInfo(TAG,
									"EventHandler.MediaPlayerEndReached mpLib.setStatus(PLAYER_STATUS.PLAYER_END);");
							player.setState(PlayerState.PLAYER_END);
							playPauseButton.setImageResource(getPlayImageResource());
							Logger.logInfo(TAG, "play ended ,stop it again.");
							player.prepare();
							playPauseButton.setEnabled(true);
							((AbsPlayerActivity)activity).onSdkEvent(0, null);
						}
						break;
					case EventHandler.MediaPlayerEncounteredError: // 播放出错
						player.setState(PlayerState.PLAYER_ERR);
						playPauseButton.setImageResource(getPlayImageResource());
						playPauseButton.setEnabled(true);
						if(player instanceof PlayerCallback){
							Logger.logError(TAG,"EventHandler.MediaPlayerEncounteredError: singleFilePlayEnd");
							((PlayerCallback)player).onFinished();
						}
						
						break;
					case 268:
						onReady();
						break;
					case 4097: // 不支持播放

						Logger.logInfo(TAG, "case EventHandler.MediaPlayUnsupport:");
						if (player != null) {
							Logger.logInfo(TAG, "mpLib.getStatus()"
									+ player.getState());
							// Only a player already in the ended state is told it has finished.
							if (player.getState() == PlayerState.PLAYER_END) {
								if(player instanceof PlayerCallback){
									((PlayerCallback)player).onFinished();
								}
							}
						}

						break;
				case 5:
					messageHandler.sendEmptyMessageDelayed(4, 3 * 1000);
					break;
				case 4: // 隐藏提示
					if (hintText != null) {
						hintText.setVisibility(View.INVISIBLE);
					}
					if(GlobalConfig.isBeltetixCar()){
					    View controlLy =  view.findViewById(R.id.control_hint_ly);
				        controlLy.setVisibility(View.INVISIBLE);
					}
					break;
				case 3: // 刷新进度
					// Removes any duplicate refresh so only one loop runs. When the controls are
					// not showing, nothing is re-posted and the loop ends.
					messageHandler.removeMessages(3);
					idleCount++;
					if (isShowing()) {
						onPlayerStateChanged(player.getState());
						// With refreshInterval at 500 ms, the 11th idle tick, about 5.5 seconds,
						// hides the controls unless a popup holds them open.
						if (isEnabled() && idleCount > 10 && !isPopupShowing()) {
							Logger.logInfo(TAG, "mRefreshCount hide OSD.");
							PlayerMediaController.this.hide(false);
							idleCount = 0;
						}
						if (player.getState() == PlayerState.PLAYER_PLAYING) {
							scheduleRefresh(true);
						} else {
							messageHandler.sendEmptyMessageDelayed(
									3, refreshInterval);
						}
					}
					break;
				default:
					break;
				}
				handleExtraMessage(msg);
			}
		}
	};
	
	/**
	 * Delegates to the hosting AbsPlayerActivity, so the activity must be one.
	 */
	public void finishActivity( boolean isNeedUseSeek){
		((AbsPlayerActivity)activity).finishPlayer(false,isNeedUseSeek);
	}
	
	/**
	 * When hideWithCallback returns true, the activity finishes at once with result 102. Otherwise
	 * the converter finishes it when it receives true.
	 */
	public void exitPlayer(){
		if(hideWithCallback(true, new Converter() {
			@Override
			public Object convert(Object object) {
				boolean isAniFinished = (Boolean) object;
				if (isAniFinished) {
					PlayerMediaController.this.hide(true);
					activity.setResult(102);
					activity.finish();
				}
				return null;
			}
		})) {
			activity.setResult(102);
			activity.finish();
		}
	}

    /**
     * Only matters when autoHideDisabled is set. While the surface view or popup dialog is
     * showing, idleCount is capped at 11, so it stays just over the hide threshold without
     * growing.
     */
    protected boolean isPopupShowing()
    {
        boolean isPopupShowing = false;
        if(autoHideDisabled)
        {
            if(playerFrameLayout != null &&
                    playerFrameLayout.surfaceView != null && playerFrameLayout.surfaceView.isShowing())
            {
                idleCount = idleCount > 10 ? 11 : idleCount;
                isPopupShowing = true;
            }
            else if(popupDialog != null && popupDialog.isShowing())
            {
                idleCount = idleCount > 10 ? 11 : idleCount;
                isPopupShowing = true;
            }
        }

        return isPopupShowing;
    }

    /**
     * Full screen fills the display metrics. Otherwise the window is screen height times
     * aspectRatio wide and centered with equal side margins. For example, with 2340x1080, a 120 px
     * navigation bar and the 16/9 default, the width is 1920 and each margin is (2340-120-1920)/2
     * = 150.
     */
    protected void setFullScreen(boolean fullScreen) {
        if (playerFrameLayout == null) {
            Logger.logWarn(TAG, "setFullScreenAdater playerFrameLayout==null");
            return;
        }

        int navBarHeight = DisplayUtils.getNavigationBarSize((Context) activity, true);
        DisplayMetrics dm = DisplayUtils.getDisplayMetrics(activity);
        // Falls back to 16/9 when no ratio was captured yet.
        if(aspectRatio<=0){
            aspectRatio = 16f / 9f;
        }
        Logger.logInfo(TAG,"setFullScreenAdater isfull:"+fullScreen+" "+aspectRatio + " " +player.getVideoHeight()+" "+player.getVideoWidth());
        if (fullScreen) {
            fullScreenButton.setImageResource(R.drawable.full_screen_close);
            playerFrameLayout.surfaceView.fullScreen = true;
            player.setMargins(0, 0, 0, 0);
            player.setWindowWidth(dm.widthPixels);
            player.setWindowHeight(dm.heightPixels);
            player.start();
        } else {
            fullScreenButton.setImageResource(R.drawable.full_screen_open);
            playerFrameLayout.surfaceView.fullScreen = false;
            float x = (dm.widthPixels - navBarHeight - (dm.heightPixels * aspectRatio))/2;
            player.setMargins((int) x, 0, (int)x, 0);
            player.setWindowWidth((int) (dm.heightPixels * aspectRatio));
            player.setWindowHeight(dm.heightPixels);
            player.start();
        }
    }
}
