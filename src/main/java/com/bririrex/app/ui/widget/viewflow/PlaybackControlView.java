/*
 * Binds the playback overlay's buttons, seek bar and hint label from a supplied layout and routes
 * their events. Clicks are dispatched by view id to three optional listener interfaces, and a
 * click is ignored while its listener is unset. The scheduleHide override keeps the seek bar in
 * step with the player and records the position that getCurrentPosition returns. Dragging the bar
 * sets osdEnabledFlag, which suspends that sync until the drag ends with a seek. Volume and
 * brightness deltas arrive through onPositionChanged and onDurationChanged, are clamped to 0–100
 * in inherited fields and shown in a hint label.
 */
package com.bririrex.app.ui.widget.viewflow;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.player.AbsMediaPlayer;
import com.bririrex.app.ui.player.OsdController;
import com.bririrex.app.ui.widget.VVideoView;

public class PlaybackControlView extends OsdController implements View.OnClickListener {
    private final static String TAG = PlaybackControlView.class.getSimpleName();
    private PlaybackListener playbackListener;
    private DownloadListener downloadListener;
    private MenuListener menuListener;
    //视频控制组件
    private ImageView lastVideoButton;
    private ImageView pauseButton;
    private ImageView nextVideoButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageView downloadButton;
    private ImageView backButton;
    private TextView videoTimeView;
    private ImageView moreMenuButton;
    private ImageView shareMenuButton;
    private TextView rateView;
    private TextView lightVolumeView;
    /**
     * Written only by scheduleHide, so it holds the value from the last refresh rather than a live
     * reading.
     */
    private long currentPosition;//当前播放的位置
    /**
     * Used for system services and, when brightness changes, cast to Activity, so brightness
     * adjustment requires an Activity here.
     */
    private Context context;

    /**
     * Every call from onClick passes null as the video view argument.
     */
    public interface PlaybackListener {
        void onLastVideoClick(View view, VVideoView mVideoView);
        void onPauseClick(View view, VVideoView mVideoView);
        void onNextVideoClick(View view, VVideoView mVideoView);
        void onBackClick(View view,VVideoView mVideoView);
    }

    public interface DownloadListener {
        void onDownloadClick();
    }

    public interface MenuListener {
        void onMoreMenuClick(View view);

        void onShareMenuClick(View view);
    }


    /**
     * The layout must already contain every id looked up in initViews, because bindListeners
     * dereferences each result without checks.
     */
    public PlaybackControlView(Context context, AbsMediaPlayer player, View view) {
        super(player,view);
        this.context = context;
        //初始化视图组件
        initViews(view);

    }

    private void initViews(View view) {
        backButton=(ImageView)view.findViewById(R.id.iv_back);
        lastVideoButton = (ImageView)view.findViewById(R.id.iv_last_video);
        pauseButton=(ImageView)view.findViewById(R.id.iv_pause_video);
        nextVideoButton = (ImageView)view.findViewById(R.id.iv_next_video);
        currentTimeView = (TextView)view.findViewById(R.id.tv_current_video_time);
        totalTimeView = (TextView)view.findViewById(R.id.tv_total_video_time);
        seekBar = (SeekBar)view.findViewById(R.id.time_seek_bar);
        downloadButton = (ImageView)view.findViewById(R.id.iv_download_playback);
        videoTimeView = (TextView)view.findViewById(R.id.tv_video_time);
        moreMenuButton = (ImageView)view.findViewById(R.id.iv_more_menu);
        shareMenuButton=(ImageView)view.findViewById(R.id.iv_share_menu);
        rateView=(TextView)view.findViewById(R.id.tv_rate);
        lightVolumeView= (TextView)view.findViewById(R.id.tv_light_volume_value);
        bindListeners();

    }

    private void bindListeners() {
        lastVideoButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        nextVideoButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        moreMenuButton.setOnClickListener(this);
        shareMenuButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Only user-driven changes while the overlay is showing reset the inherited
                // refreshCount; programmatic setProgress calls from scheduleHide leave it alone.
                if (fromUser && isShowing()) {
                    refreshCount = 0;
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Setting the flag makes the scheduleHide override skip its refresh, so the thumb
                // is not pulled back to the player position mid-drag.
                osdEnabledFlag = true;
                refreshCount = 0;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                // The base version is called directly because the override would do nothing while
                // osdEnabledFlag is still true; the flag is cleared only after the seek has been
                // issued.
                PlaybackControlView.super.scheduleHide();
                player.seekTo(progress);
                osdEnabledFlag = false;
            }
        });

    }

    /**
     * Runs only when no drag is in progress and a player exists. It first resizes the bar so its
     * max matches the duration, then moves the thumb and both time labels to the current position.
     */
    @Override
    public void scheduleHide() {
        if (!osdEnabledFlag && player != null) {
            super.scheduleHide();
            if (player.getDuration() != seekBar.getMax()) {
                seekBar.setMax((int) player.getDuration());
            }
            long time = player.getPosition();
            // Position is clamped to the duration, and while visibility is locked (see setPaused)
            // the bar and label show the full duration instead of the real position.
            if (time >= player.getDuration() || visibilityLocked) {
                time = player.getDuration();
            }
            currentPosition = time;
            seekBar.setProgress((int) time);
            currentTimeView.setText(formatTime(time));
            totalTimeView.setText(formatTime(player.getDuration()));
        }
    }

    @Override
    public void onClick(View view) {
        // Routing is by the clicked view's id, so only the seven views bound in bindListeners
        // reach a listener; any other id falls to default and is dropped.
        switch (view.getId()){
            case R.id.iv_back:
                if (playbackListener != null) {
                    playbackListener.onBackClick(view, null);
                }
                break;
            case R.id.iv_last_video:
                if (playbackListener != null) {
                    playbackListener.onLastVideoClick(view,null);
                }
                break;
            case R.id.iv_pause_video:
                if (playbackListener != null) {
                    playbackListener.onPauseClick(view,null);
                }
                break;
            case R.id.iv_next_video:
                if (playbackListener != null) {
                    playbackListener.onNextVideoClick(view,null);
                }
                break;
            case R.id.iv_download_playback:
                if (downloadListener != null) {
                    downloadListener.onDownloadClick();
                }
                break;
            case R.id.iv_more_menu:
                if (menuListener != null) {
                    menuListener.onMoreMenuClick(view);
                }
                break;
            case R.id.iv_share_menu:
                if (menuListener != null) {
                    menuListener.onShareMenuClick(view);
                }
                break;
            default:
                break;
        }

    }

    /**
     * @param visibility more and share menu visibility
     */
    public void setControlsVisibility(int visibility) {
        moreMenuButton.setVisibility(visibility);
        shareMenuButton.setVisibility(visibility);
    }

    /**
     * @param visibility rate view visibility
     */
    public void setRateVisibility(int visibility) {
        rateView.setVisibility(visibility);
    }

    /**
     * @param visibility download visibility
     */
    public void setDownloadVisibility(int visibility) {
        downloadButton.setVisibility(visibility);
    }

    public void setPauseIcon(int resId) {
        pauseButton.setImageResource(resId);
    }

    public void setVideoTime(String time) {
        videoTimeView.setText(time);
    }

    public void setRate(String size) {
        rateView.setText(size);
    }

    /**
     * Returns the position cached by the last scheduleHide refresh and has no other effect.
     */
    public long registerHandler() {
        return currentPosition;
    }


    /**
     * 格式化时间
     * @return string
     */
    private String formatTime(long time) {
        // Converts milliseconds to mm:ss and discards hours, e.g. 3725000 ms gives t=3725, s=5,
        // m=2, "02:05"; a negative time is shown as its absolute value.
        long t = Math.abs(time) / 1000;
        long s = t % 60;
        long m = (t / 60) % 60;
        return String.format("%02d:%02d", m, s);
    }


    @Override
    public void onPositionChanged(int volumeDelta) {
        // Treats fullState as a 0–100 volume level: fullState 95 with delta 10 gives 105, clamped
        // to 100. If clamping leaves the level unchanged, only the hint is shown and the stream is
        // not touched.
        int x = fullState + volumeDelta;
        if (x > 100)
            x = 100;
        else if (x < 0)
            x = 0;
        if (x == fullState) {
            showHint(context.getString(R.string.volume_hint) + x);
        } else {
            fullState = x;
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            final int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Scales the percentage to the stream's own range, e.g. max 15 at x=40 gives 15*40/100
            // = 6, using integer division.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max * x / 100, 0);
            showHint(context.getString(R.string.volume_hint) + x);
        }
    }

    @Override
    public void onDurationChanged(int brightnessDelta) {
        // Same clamping as the volume path but on visibleState, e.g. 3 with delta -10 becomes 0.
        int x = visibleState + brightnessDelta;
        if (x > 100)
            x = 100;
        else if (x < 0)
            x = 0;
        if (x == visibleState) {
            showHint(context.getString(R.string.player_brightness) + x);
        } else {
            visibleState = x;

            // The system setting uses 0–255, so x=50 is written as 50*255/100 = 127.
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
                    x * 255 / 100);
            WindowManager.LayoutParams wl = ((Activity) context).getWindow().getAttributes();

            float tmpFloat = (float) x / 100;
            // At x=0 the fraction is 0 and fails this check, so the window keeps its previous
            // brightness while the system setting is written as 0.
            if (tmpFloat > 0 && tmpFloat <= 1) {
                wl.screenBrightness = tmpFloat;
            }
            ((Activity) context).getWindow().setAttributes(wl);

            showHint(context.getString(R.string.player_brightness) + x);
        }
    }

    private void showHint(String msg) {
        lightVolumeView.setVisibility(View.VISIBLE);
        lightVolumeView.setText(msg);
        // Posts message code 4 to the inherited handler; the label made visible here is set back
        // to GONE in onAutoHideTimeout.
        handler.sendEmptyMessage(4);
    }

    @Override
    public void onAutoHideTimeout() {
        lightVolumeView.setVisibility(View.GONE);
    }


    public void setPlaybackListener(PlaybackListener playbackListener) {
        this.playbackListener = playbackListener;
    }


    public void setDownloadListener(DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    public void setMenuListener(MenuListener menuListener) {
        this.menuListener = menuListener;
    }

    /**
     * Delegates to registerHandler, which returns the cached currentPosition.
     */
    public long getCurrentPosition() {
        return registerHandler();
    }

    public void show() {
        showOsd();
    }

    public void hide() {
        hideOsd();
    }

    public void release() {
        unregisterHandler();
    }

    /** While paused the controls stay on screen. */
    public void setPaused(boolean paused) {
        // Locking visibility also makes scheduleHide report the full duration as the current
        // position.
        setVisibilityLocked(paused);
    }

    public void setSeekEnabled(boolean enabled) {
        // Disabling the bar blocks drags, so neither the seek on release nor the osdEnabledFlag
        // changes happen.
        seekBar.setEnabled(enabled);
    }
}
