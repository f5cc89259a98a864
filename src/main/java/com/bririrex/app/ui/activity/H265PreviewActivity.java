/*
 * Plays a fixed H.265 sample file from the video store directory in a PlaySurfaceView sized to a
 * 16:9 box, with a seek bar and elapsed and total time labels. onCreate sizes the views, starts
 * playback at zero, attaches the click, seek and player-event listeners, then calls
 * updateProgress, which reschedules itself every second through message 2 on the weak UI handler.
 * The end-reached player event stops those refreshes and sets a flag so that a later pause click
 * restarts them. onStop and onResume save and restore the position, and releasePlayer detaches the
 * event handler, clears pending messages and releases the surface.
 */
package com.bririrex.app.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.player.AbsMediaPlayer;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.ui.fragment.SettingDeviceAdvancedFragment;
import com.bririrex.app.ui.statusbar.StatusBarUtil;
import com.bririrex.app.ui.widget.PlaySurfaceView;

import org.videolan.libvlc.EventHandler;

public class H265PreviewActivity extends AbsActionbarActivity {
    private final static String logTag = H265PreviewActivity.class.getSimpleName();
    private EventHandler           eventHandler;

    private PlaySurfaceView        playSurfaceView;
    private TextView               currentTimeView, totalTimeView;
    private SeekBar timeSeekBar;
    /**
     * True while the user drags the seek bar; updateProgress then skips scheduling the next
     * refresh, so the thumb is not moved under the finger.
     */
    private boolean  isSeeking;

    /**
     * Set in onStop so that onResume restores playback only after a real stop, not on the first
     * resume that follows onCreate.
     */
    private boolean isStopped;
    /**
     * Last position written by updateProgress, in the same units as duration; onResume restarts
     * playback from it.
     */
    private long        currentPlayTime;
    /**
     * Stays zero until updateProgress reads a positive duration from the player, and is re-read on
     * every refresh while it is zero or less.
     */
    private long duration  = 0;
    private String outputPath;
    /**
     * Set true here only when the end-reached event arrives, marking the refresh loop as stopped.
     */
    private boolean isPrepared;
    private WeakHandler<H265PreviewActivity> uiHandler = new WeakHandler<H265PreviewActivity>(this) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // periodic progress refresh
                case 2: {
                    updateProgress();
                    break;
                }
                // player event delivered through EventHandler
                case EventHandler.MediaPlayerEndReached: {
                    isPrepared = true;
                    // Dropping message 2 ends the once-a-second loop, and the bar and total label
                    // are pinned to the full duration.
                    uiHandler.removeMessages(2);
                    timeSeekBar.setProgress((int) duration);
                    totalTimeView.setText(formatTime(duration));
                    break;
                }
            }
        }
    };

    private PlaySurfaceView.OnPlayClickListener playClickListener = new PlaySurfaceView.OnPlayClickListener() {
        @Override
        public void onSurfaceClick(View v, PlaySurfaceView pView) {
        }

        @Override
        public void onPauseClick(View v, PlaySurfaceView pView) {
            // 设置后, 重新播放
            if (isPrepared) {
                isPrepared = false;
                updateProgress();
            }
        }

        @Override
        public void onLoadClick(View v, PlaySurfaceView pView) {
        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            Logger.log(logTag, "onStartTrackingTouch");
            isSeeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            Logger.log(logTag, "onStopTrackingTouch");
            isSeeking = false;
            AbsMediaPlayer mediaPlayer = playSurfaceView.getMediaPlayer();
            if (mediaPlayer != null) {
                // Progress uses the same units as the player because setMax was given the player's
                // duration.
                mediaPlayer.seekTo(seekBar.getProgress());
                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
            }
            // isSeeking is now false, so this call schedules the next refresh again; it first
            // removes any pending message 2, so only one loop runs.
            updateProgress();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Logger.log(logTag, "onProgressChanged");
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_h265_preview);
        getSupportActionBar().setTitle(R.string.h265_preview_title);
        getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(this, android.R.color.black));
        StatusBarUtil.setStatusBarColor(this, getResources().getColor(android.R.color.black));
        // Same path every time, so the screen always shows this one file.
        outputPath = StoreManager.videoDefaultDir + "h265.mp4";
        // Must run first: it looks up the views that every later step and listener dereferences.
        saveRunningTime();
        checkAppInitialized();
        startVerifyPhoneActivity();
        updateProgress();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isStopped) {
            Logger.log(logTag, "on Resume current play time = " + currentPlayTime);
            isStopped = false;
            String playingUrl = playSurfaceView.getPlayingUrl();
            AbsMediaPlayer mediaPlayer = playSurfaceView.getMediaPlayer();
            if(mediaPlayer != null && !StringUtils.isEmpty(playingUrl)) {
                // Restores the saved position for the URL that was playing before the stop, then
                // playback is restarted from that same time.
                mediaPlayer.seekToPause(playingUrl, 2, currentPlayTime);
            }
            playSurfaceView.playVideoAt(playingUrl, currentPlayTime, null);
            // Restarts the refresh loop through the handler instead of calling updateProgress
            // directly.
            uiHandler.sendEmptyMessage(2);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStopped = true;
        Logger.log(logTag, "on Stop save current play time = " + currentPlayTime);
        // The player is kept across a plain stop so onResume can continue; it is released here
        // only when the activity is finishing.
        if(isFinishing()){
            releasePlayer();
        }
    }

    @Override
    protected void onDestroy() {
        // Can run after onStop already released; eventHandler is nulled there, so removeHandler
        // happens at most once.
        releasePlayer();
        super.onDestroy();
    }


    private void saveRunningTime() {
        playSurfaceView = (PlaySurfaceView) findViewById(R.id.play_surface_view);
        currentTimeView = (TextView) findViewById(R.id.tv_h265_current_time);
        totalTimeView = (TextView) findViewById(R.id.tv_h265_total_time);
        timeSeekBar = (SeekBar) findViewById(R.id.time_seek_bar);
        RelativeLayout surfaceLayout = (RelativeLayout) findViewById(R.id.rl_surface_layout);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Uses the shorter screen side so the box fits in either orientation; for example, 1080
        // gives a height of 1080*9/16 = 607.
        int ww = Math.min(dm.widthPixels, dm.heightPixels);
        int hh = ww * 9 / 16;
        RelativeLayout.LayoutParams temp = (RelativeLayout.LayoutParams) playSurfaceView.getLayoutParams();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) surfaceLayout.getLayoutParams();
        temp.height = hh;
        temp.width = ww;
        params.height = hh;
        playSurfaceView.setLayoutParams(temp);
        surfaceLayout.setLayoutParams(params);
        playSurfaceView.setSurfaceViewSize(ww, hh);
    }
    private void checkAppInitialized() {
        playSurfaceView.setHwDecodeMode(true);
        playSurfaceView.setSupportPause(true);
        playSurfaceView.setPlayLoop(false);

        playSurfaceView.playVideoAt(outputPath, 0L, null);
    }

    private void startVerifyPhoneActivity() {
        playSurfaceView.setOnPlayClickListener(playClickListener);
        timeSeekBar.setOnSeekBarChangeListener(seekBarListener);

        // Registers uiHandler so player events such as MediaPlayerEndReached reach handleMessage.
        eventHandler = EventHandler.getInstance();
        eventHandler.addHandler(uiHandler);

        findViewById(R.id.btn_open_h265).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAdvancedSettings();
            }
        });
    }

    private void releasePlayer() {
        if (eventHandler != null) {
            eventHandler.removeHandler(uiHandler);
            eventHandler = null;
        }
        if (uiHandler != null) {
            uiHandler.clearMessages();
        }
        if(playSurfaceView != null){
            playSurfaceView.release();
        }
    }

    private void openAdvancedSettings() {
        Intent intent = new Intent(this, SettingDeviceAdvancedFragment.class);
        intent.putExtra("key_open_h265", true);
        // The caller receives RESULT_CANCELED together with the key_open_h265 extra set to true,
        // then this screen closes.
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    private void updateProgress() {
        // Clears any queued refresh first, so repeated calls never stack several one-second
        // chains.
        uiHandler.removeMessages(2);
        AbsMediaPlayer mediaPlayer = playSurfaceView.getMediaPlayer();

        if(duration<=0){
            duration = mediaPlayer.getDuration();
            timeSeekBar.setMax((int) duration);
            totalTimeView.setText(formatTime(duration));
        }
        long currentTime = mediaPlayer.getPosition();
        // Clamps a position at or past the end to the player's reported duration, so the bar never
        // runs beyond its max.
        if (currentTime >= duration) {
            currentTime = mediaPlayer.getDuration();
        }
        currentPlayTime = currentTime;
        timeSeekBar.setProgress((int) currentTime);
        currentTimeView.setText(formatTime(currentTime));
        // The loop continues only while no drag is in progress; onStopTrackingTouch resumes it.
        if(!isSeeking){
            uiHandler.sendEmptyMessageDelayed(2, 1000);
        }
    }

    /**
     * 转换时间
     */
    private String formatTime(long currentTime) {
        // Input is milliseconds, and hours are dropped: 3725000 gives 3725 s, second 5, minute 62
        // % 60 = 2, so "02:05". Negative values format like their absolute value.
        long minuter = Math.abs(currentTime) / 1000;
        int second = (int) (minuter % 60);
        minuter /= 60;
        int minute = (int) (minuter % 60);
        return String.format("%02d:%02d", minute, second);
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        // This preview needs no connected device, so the base activity does not require one.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
