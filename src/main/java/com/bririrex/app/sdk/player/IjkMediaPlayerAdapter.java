/*
 * Wraps an IjkMediaPlayer behind the AbsMediaPlayer interface, keeping its own PlayerState in the
 * inherited state field and reporting progress and state changes through EventHandler callbacks.
 * openFile hands the path to a background NamedTask that creates or reuses the native player,
 * applies options, sets the data source and calls prepareAsync. Playback then begins from
 * onPrepared or onVideoSizeChanged, whichever finds both prepared state and known video size,
 * unless a pause was requested. Several overrides act differently from their names: pause starts
 * playback, resume pauses, prepare stops and releases, stop rebinds the surface, and open saves a
 * snapshot. Surface lifetime is followed through surfaceCallback2, and a destroyed surface tears
 * the player down.
 */
package com.bririrex.app.sdk.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bririrex.app.sdk.player.util.PlayerUtil;
import com.bririrex.app.sdk.utils.Converter;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;

import beltetix.tv.danmaku.ijk.media.player.IMediaPlayer;
import beltetix.tv.danmaku.ijk.media.player.IjkMediaPlayer;

import java.util.HashMap;

import org.videolan.libvlc.EventHandler;

/**
 * JK播放器
 */
public class IjkMediaPlayerAdapter extends AbsMediaPlayer {
    private static final String TAG = "IjkMediaPlayerLib";
    //等待通知时间
    private static long WAIT_TIMEOUT_MS = 100;
    /**
     * The native player; null until the first openMedia and again after release, so every use
     * either checks for null or goes through one of the can* guards.
     */
    private IjkMediaPlayer mediaPlayer;

    /**
     * Holder passed to setDisplay; set by stop() or surfaceCreated and cleared by prepare and
     * release, which also detach surfaceCallback2 from it.
     */
    protected SurfaceHolder surfaceHolder;
    
    /**
     * Set by onVideoSizeChanged, even for a zero size, and cleared by stop, prepare and release;
     * onPrepared starts playback only when this is already true.
     */
    protected boolean videoSizeKnown = false;
    
    //自动开启
    public boolean autoStartOnBuffer = false;
    //缓冲百分比，默认2%
    private int startBufferPercent = 2;
    //上次播放文件路径
    public String mediaPath = "";
    
    //绑定surface
    public boolean surfaceReady = false;
    //待执行的跳转位置
    public long pendingSeekTime = -1;
    
    //播放状态变化回调
    private Converter playerListener;

    //播放控制相关
    private boolean muted;
    /**
     * Remembered so onPrepared can apply it to a newly created or reset player.
     */
    private boolean looping;
    /**
     * Only a value above zero makes openMedia set max_cached_duration and switch off infinite
     * buffering.
     */
    private int maxCachedDuration;

    /**
     * When set, onErrorListener stops and releases the player before forwarding the error here
     * instead of posting event 4097.
     */
    private IMediaPlayer.OnErrorListener errorCallback;
    /**
     * When set, onCompletionListener stops and releases the player before forwarding, and skips
     * the looping restart and the end-reached event.
     */
    private IMediaPlayer.OnCompletionListener completionCallback;
    /**
     * Set by resume and cleared by pause, stop, prepare and release; the next prepared start
     * pauses instead of playing and then clears it.
     */
    private boolean pauseRequested;
    // 最后启动时间戳，毫秒
    private long lastStartTime;
    
    /**
     * No native player is created here; that waits for the first openMedia.
     */
    public IjkMediaPlayerAdapter(SurfaceView surfaceView, Context context) {
        super(surfaceView, context);
    }

    @Override
    public void setBufferStartPercent(int percent) {
        // Threshold compared against each onBufferingUpdate percent.
        startBufferPercent = percent;
        // Zero or negative leaves autoStartOnBuffer unchanged, so once enabled it stays enabled
        // through this method.
        if (percent > 0) {
            autoStartOnBuffer = true;
        }
    }
    
    public void setPlayerListener(Converter convert) {
        // Receives videoSizeKnown each time onPrepared runs.
        playerListener = convert;
    }

    @Override
    public void stop() {
        // Resets state to IDLE and clears the size and pause flags before rebinding the display.
        state = PlayerState.PLAYER_IDLE;
        videoSizeKnown = false;
        pauseRequested = false;
        
        if(mediaPlayer != null) {
            // Registers surfaceCallback2 so setDisplay happens once the surface is created later;
            // called from createPlayer and openMedia on each open.
            surfaceView.getHolder().addCallback(surfaceCallback2);
            // A surface that already exists will not fire surfaceCreated again, so it is bound
            // immediately here.
            if(isSurfaceValid()) {
                Logger.debug(TAG, "set display when init.");
                surfaceHolder = surfaceView.getHolder();
                mediaPlayer.setDisplay(surfaceHolder);//设置显示方式
            }
            // Reapplied because openMedia may have just reset the player.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
    }

    private void createPlayer() {
        Logger.debug(TAG, "init media player.");
        // Reached only from openMedia when no player exists.
        mediaPlayer = new IjkMediaPlayer();
        // Paired with native_profileEnd in release.
        mediaPlayer.native_profileBegin("libijkplayer.so");
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);//设置媒体流类型
        mediaPlayer.reset();

        // Binds the display and sets IDLE before the listeners are attached.
        stop();
        
        // 设置播放内核回调函数
        mediaPlayer.setOnVideoSizeChangedListener(onVideoSizeListener);
        mediaPlayer.setOnErrorListener(onErrorListener);
        mediaPlayer.setOnPreparedListener(onPreparedListener);
        mediaPlayer.setOnBufferingUpdateListener(onBufferingListener);
        mediaPlayer.setOnCompletionListener(onCompletionListener);
        mediaPlayer.setOnInfoListener(onInfoListener);
        mediaPlayer.setOnSeekCompleteListener(onSeekCompleteListener);
    }

    /**
     * 关闭或打开声音
     * @param isMute true：关闭； false：打开
     */
    @Override
    public void setMute(boolean isMute) {
        // The muted flag that openMedia reads is set through setMuted, not here.
        super.setMute(isMute);
    }
    
    @Override
    public synchronized int openFile(String path, int playType, boolean link) {
        Logger.debug(TAG, "setMediaPath:" + path);
        // A null or empty path returns -1 without touching the player.
        if(path == null || TextUtils.isEmpty(path)) {
            Logger.info(TAG, "setMediaPath is valid:" + path);
            return -1;
        }
        
        // Progress 0 here, then 5 and 10 in openMedia, marks the loading steps for a linked open.
        if(link) {
            postCacheProgress(0, 0);
        }
        // Runs asynchronously, so the 0 returned only means the task was submitted; failures
        // surface later as event 4097.
        startPlaying(path, link);
        return 0;
    }
    
    private void startPlaying(final String path, final boolean link) {
        new NamedTask("do playing") {
            @Override
            public void execute() {              
                try {
                    // Example: mediaPath "a", path "a" and a player whose data source is still "a"
                    // give rePlay false, so openMedia skips reset and just prepares again.
                    boolean rePlay = !path.equals(mediaPath);
                    if (!rePlay && mediaPlayer != null) {
                        rePlay = !mediaPath.equals(mediaPlayer.getDataSource());
                    }

                    openMedia(path, link, rePlay);
                } catch (Exception e) {
                    // Exceptions are logged and dropped; openMedia has its own handler for player
                    // failures.
                    Logger.warn(TAG, e);
                }
            }
        }.submit();
    }
    
    /**
     * Synchronized on the adapter, so it does not interleave with pause, resume, prepare or
     * release.
     */
    private synchronized void openMedia(String path, boolean link, boolean rePlay) {
        try {
            // 新建或重置过的播放器必须重新设置数据源
            boolean needDataSource = true;
            if(mediaPlayer == null) {
                createPlayer();
            } else {
                // Only a replay resets the player; otherwise the existing data source is kept.
                if(rePlay) {
                    mediaPlayer.reset();
                } else {
                    needDataSource = false;
                }
                // Rebinds the display and returns state to IDLE on the reused player.
                stop();
            }
            
            if(link) {
                postCacheProgress(5, 0);
            }
            try {
                // Options are set before setDataSource and prepareAsync so the coming prepare uses
                // them.
                if (hardDecode) {
                    mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-hevc", 1);
                    mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1);
                }
                mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT,"dns_cache_clear",1);

                if(maxCachedDuration > 0){
                    mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,"max_cached_duration",maxCachedDuration);
                    mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,"infbuf",0);
                    mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,"packet-buffering",1);
                }

                // Only the muted case touches volume; an unmuted open leaves the volume as it is.
                if (muted) {
                    mediaPlayer.setVolume(0, 0);
                }
                // Repeats the rePlay test so calls with rePlay false still load a new path, e.g.
                // seekToPause("b") while mediaPath is "a": needDataSource is false but the path
                // differs, so "b" is set.
                if (needDataSource || !path.equals(mediaPath) || !mediaPath.equals(mediaPlayer.getDataSource())) {
                    Logger.debug(TAG, "ijkPlayer.setDataSource");
                    mediaPath = path;
                    mediaPlayer.setDataSource(path);
                    state = PlayerState.PLAYER_INITED;
                }
                mediaPlayer.prepareAsync();
                state = PlayerState.PLAYER_PREPARING;
            } catch (IllegalStateException e) {
                Logger.info(TAG, "reset when IllegalStateException");
                mediaPlayer.reset();
                mediaPlayer.setDataSource(mediaPath);
                state = PlayerState.PLAYER_INITED;
                mediaPlayer.prepareAsync();
                state = PlayerState.PLAYER_PREPARING;
            }
            
            Logger.debug(TAG, "PLAYER_PREPARING,next  to start.");
            if(link) {
                postCacheProgress(10, 0);
            }
        } catch (Exception e) {
            Logger.warn(TAG, e);
            state = PlayerState.PLAYER_ERR;
            release(true);
            PlayerConfig.bufferLevel = 0;
            EventHandler.getInstance().callback(4097, null);
        }
    }
    
    @Override
    public synchronized int openFile(String path, int playType) {
        // Defaults link to true, so loading progress events are posted.
        return openFile(path, playType, true);
    }

    /**
     * Posts event 259 carrying cache_value and percent; onInfo passes -1 as percent at buffering
     * end.
     */
    private void postCacheProgress(int cache, int preload) {
        Bundle bundle = new Bundle();
        bundle.putInt("cache_value", cache);
        bundle.putInt("percent", preload);
        EventHandler.getInstance().callback(259, bundle);
    }
    
    /**
     * 获取文件总时长
     */
    @Override
    public long getDuration() {
        long duration = 0;
        // Returns 0 in IDLE, INITED, PREPARING, END and ERR, or with no player.
        if(canGetDuration()) {
            duration = mediaPlayer.getDuration();
        } else {
            Logger.debug(TAG, "can't get Duration curStatus:"+state);
        }
        return duration;
    }
    /**
     * 获取当前播放位置
     */
    @Override
    public long getPosition() {
        long position = 0;
        // Same states as canGetDuration; otherwise 0.
        if(canGetPosition()) {
            position = mediaPlayer.getCurrentPosition();
        }else{
            Logger.debug(TAG, "can't get Position curStatus:"+state);
        }
        return position;
    }
    /**
     * 进度条位置
     * @param time 进度条滚动的时间
     */
    @Override
    public void seekTo(long time) {
        // Negative times are ignored; zero is passed on.
        if(time < 0) {
            Logger.debug(TAG, "seek value invalid :" + time);
            return;
        }
        if(canSeek()) {
            Logger.debug(TAG, "set seekTo:" + time);
            // With scalable, the time is also kept so a later onPrepared seeks to it again.
            if(scalable) {
                pendingSeekTime = time;
            }
            mediaPlayer.seekTo(time);
        } else {
            // Stored for onPrepared, which applies only values above 0, so a pending 0 is dropped.
            pendingSeekTime = time;
            Logger.debug(TAG, "current is not allowed seekTo:" + pendingSeekTime + " " + state);
        }
    }

    @Override
    public void seekToPause(String url, int playType, long time) {
        Logger.debug(TAG, "seekToPause:url=" + url + ",playType=" + playType + ",seekTime=" + time+"");
        // Seeks now if possible, otherwise stores the time as pendingSeekTime.
        seekTo(time);
        if (!canSeek()) {
            // Opens on the calling thread without forcing a reset, so onPrepared can apply the
            // stored seek.
            openMedia(url, false, false);
        }
        // resume sets pauseRequested, so a freshly prepared player stops at the seek point instead
        // of playing.
        resume();
    }

    /**
     * 播放
     */
    @Override
    public synchronized void pause() {
        Logger.debug(TAG, "play");
        // This method starts playback; clearing pauseRequested cancels any pause queued by resume.
        pauseRequested = false;
        if (mediaPath != null && !TextUtils.isEmpty(mediaPath)) {
            if (mediaPlayer == null) {
                Logger.debug(TAG, "ijkPlayer == null when play");
            } else {
                // Starts at once when prepared, paused, playing or ended; otherwise reopens
                // mediaPath in the background with link false, so no progress events are posted.
                if (canStart()) {
                    Logger.debug(TAG, "play start");
                    mediaPlayer.start();
                    state = PlayerState.PLAYER_PLAYING;
                    lastStartTime = System.currentTimeMillis();
                    EventHandler.getInstance().callback(EventHandler.MediaPlayerPlaying, null);
                } else {
                    startPlaying(mediaPath, false);
                }
            }
        } else {
            Logger.debug(TAG, "videoPath is invalid when play");
        }
    }

    @Override
    public synchronized void resume() {
        // Flag is set before the check so a player still preparing pauses as soon as onPrepared
        // runs.
        pauseRequested = true;
        if (isPlayingState()) {
            Logger.debug(TAG, "pause");
            mediaPlayer.pause();
            state = PlayerState.PLAYER_PAUSE;
            EventHandler.getInstance().callback(EventHandler.MediaPlayerPaused, null);
        }
    }
    
    @Override
    public synchronized void prepare() {
        Logger.debug(TAG, "stop,cur status:"+state);
        // STOP is short-lived: release at the end sets END.
        state = PlayerState.PLAYER_STOP;
        videoSizeKnown = false;
        pauseRequested = false;
        videoHeight = videoWidth = 0;
        
        if(mediaPlayer != null) {
            //停止播放
            mediaPlayer.stop();
        }
        // Detaches the callback before release; release repeats this only when the holder is still
        // set.
        if(surfaceHolder != null) {
            surfaceHolder.removeCallback(surfaceCallback2);
            surfaceHolder = null;
        }
        release(true);
    }

    @Override
    public void release() {
        Logger.debug(TAG, "destory");
        this.release(true);
    }

    @Override
    public boolean isPlaying() {
        // Only moves state up to PLAYING when the native player reports playing; never sets any
        // other state.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            Logger.debug(TAG, "isPlaying");
            state = PlayerState.PLAYER_PLAYING;
        }
        return state == PlayerState.PLAYER_PLAYING;
    }

    @Override
    public boolean isPaused() {
        return state == PlayerState.PLAYER_PAUSE;
    }

    @Override
    public boolean open(String vpath) {
        Logger.warn(TAG, "Snapshot:" + vpath + ",surfaceview:" + surfaceView + ",VideoWidth:" + getVideoHeight()+ ",VideoHeight:" + getVideoWidth());
        // Saves a JPEG snapshot to vpath; needs a surface view and both video sizes above zero.
        if (surfaceView == null || getVideoHeight() <= 0 || getVideoWidth() <= 0) {
            return false;
        }
        
        Bitmap bmp = null;
        // getRate() returns the player's video decoder value; 2 picks the retriever path, any
        // other value the surface path.
        if (getRate()== 2) {
            bmp = captureFrameByRetriever();
        } else if (getRate() == 1) {
            bmp = captureFrameBySurface();
        } else {
            bmp = captureFrameBySurface();
        }

        if (bmp == null) {
            Logger.debug(TAG, "Snapshot get Bitmap faild!");
            return false;
        }
        Logger.warn(TAG, "Snapshot return");
        return PlayerUtil.saveBitmapAsJpeg(bmp, vpath);
    }

    private Bitmap captureFrameBySurface() {
        // Native getCurrentFrame copies the current frame into this ARGB_8888 bitmap; a false
        // result or an exception gives null.
        Bitmap bmp = Bitmap.createBitmap(getVideoHeight(), getVideoWidth(), Bitmap.Config.ARGB_8888);
        if (bmp == null) {
            Logger.debug(TAG, "Snapshot getBitmapBySorf createBitmap faild!");
            return null;
        }
        try { 
            boolean rt = mediaPlayer.getCurrentFrame(bmp);
            if (rt == false) {
                Logger.debug(TAG, "Snapshot getBitmapBySorf getCurrentFrame faild!");
                return null;
            } 
        } catch (Exception e) {
            Logger.debug(TAG, "Snapshot getBitmapBySorf getCurrentFrame Exception!");
            return null;
        }
        Logger.debug(TAG, "Snapshot getBitmapBySorf ");
        return bmp;
    }

    private Bitmap captureFrameByRetriever() {
        Bitmap bmp = null;
        // MediaMetadataRetriever requires API 10, and the headers overload of setDataSource
        // requires API 14.
        if (Build.VERSION.SDK_INT >= 10) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                if (Build.VERSION.SDK_INT >= 14) {
                    retriever.setDataSource(mediaPath, new HashMap<String, String>());
                } else {
                    retriever.setDataSource(mediaPath);
                }
                // getFrameAtTime takes microseconds, so the millisecond position is scaled: 2500
                // ms becomes 2500000.
                Long time = mediaPlayer.getCurrentPosition() * 1000L;
                Logger.debug(TAG, "Snapshot getBitmapByHard " + time + " " + mediaPath);
                bmp = retriever.getFrameAtTime(time);
            } catch (IllegalArgumentException ex) {
                Logger.debug(TAG, ex.toString());
            } catch (RuntimeException ex) {
                Logger.debug(TAG, ex.toString());
            } finally {
                try {
                    // Runs in finally so the retriever is released after success and after either
                    // caught exception.
                    retriever.release();
                } catch (Exception ex) {
                    // Ignore failures while cleaning up.
                    Logger.debug(TAG, ex.toString());
                }
            }
        }
        return bmp;
    }
    private boolean canSeek() {
        // Seeking is allowed only after prepare has completed.
        return mediaPlayer != null &&
               (state == PlayerState.PLAYER_PREPARED ||
                state == PlayerState.PLAYER_PLAYING ||
                state == PlayerState.PLAYER_PAUSE ||
                state == PlayerState.PLAYER_PLAYBACK_END);
    }
    private boolean canGetDuration() {
        // Adds STOP to the seekable states.
        return mediaPlayer != null &&
               (state == PlayerState.PLAYER_PREPARED ||
                state == PlayerState.PLAYER_PLAYING ||
                state == PlayerState.PLAYER_PAUSE||
                state == PlayerState.PLAYER_STOP||
                state == PlayerState.PLAYER_PLAYBACK_END);
    }
    private boolean canGetPosition() {
        return mediaPlayer != null &&
               (state == PlayerState.PLAYER_PREPARED ||
                state == PlayerState.PLAYER_PLAYING ||
                state == PlayerState.PLAYER_PAUSE ||
                state == PlayerState.PLAYER_STOP ||
                state == PlayerState.PLAYER_PLAYBACK_END);
    }
    /**
     * PLAYING is included, so pause() on a playing player calls start again.
     */
    private boolean canStart() {
        return mediaPlayer != null &&
               (state == PlayerState.PLAYER_PREPARED ||
               state == PlayerState.PLAYER_PAUSE ||
               state == PlayerState.PLAYER_PLAYING ||
               state == PlayerState.PLAYER_PLAYBACK_END);
    }
    private boolean isPlayingState() {
        return mediaPlayer != null && state == PlayerState.PLAYER_PLAYING;
    }
    /**
     * Anything but IDLE, END or ERR counts as active.
     */
    private boolean isActive() {
        return mediaPlayer != null &&
                state != PlayerState.PLAYER_IDLE &&
                state != PlayerState.PLAYER_END &&
                state != PlayerState.PLAYER_ERR;
    }

    @Override
    public void setLooping(boolean loop) {
        // When inactive the value is only stored, and onPrepared applies it.
        if (isActive()) {
            mediaPlayer.setLooping(loop);
        }
        looping = loop;
    }
    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        completionCallback = listener;
    }
    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        errorCallback = listener;
    }

    @Override
    public void setMuted(boolean muted) {
        // Takes effect at the next openMedia, not on the current playback.
        this.muted = muted;
    }

    @Override
    public int getRate() {
        // Returns 0 without a player.
        int r = 0;
        if (mediaPlayer != null) {
             r = mediaPlayer.getVideoDecoder();
        }
        return r;
    }

    @Override
    public float getSpeedFactor() {
        // Reports the player's video output frames per second, 0 without a player.
        float r = 0;
        if (mediaPlayer != null) {
            r = mediaPlayer.getVideoOutputFramesPerSecond();
        }
        return r;
    }

    @Override
    public float getVolume() {
        // Reports the player's video decode frames per second, 0 without a player.
        float r = 0;
        if (mediaPlayer != null) {
            r = mediaPlayer.getVideoDecodeFramesPerSecond();
        }
        return r;    }

    /**
     * 异常回调
     */
    IMediaPlayer.OnErrorListener onErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            // State becomes ERR before either branch stops or releases the player.
            Logger.error(TAG, "player err:" + what+",extra:"+extra);
            state = PlayerState.PLAYER_ERR;
            if (errorCallback != null) {
                // prepare stops and releases the player, so the external listener receives a
                // released player.
                prepare();
                errorCallback.onError(mp, what, extra);
            } else {
                release(true);
                Logger.error(TAG, "player err:" + what+",extra:"+extra);
                PlayerConfig.bufferLevel = 0;
                EventHandler.getInstance().callback(4097, null);
            }
            return false;
        }
    };
    
    /***
     * 播放器准备好
     */
    IMediaPlayer.OnPreparedListener onPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            Logger.debug(TAG, "player onPrepared seekTo:" + pendingSeekTime);
            // Queued pending seeks only above 0 are applied, then cleared to -1 so they run once.
            state = PlayerState.PLAYER_PREPARED;
            if(pendingSeekTime > 0) {
                Logger.debug(TAG, "play seekTo:"+pendingSeekTime);
                mediaPlayer.seekTo(pendingSeekTime);
                pendingSeekTime = -1;
            }
            // Applies the stored looping flag, which may have been set while the player was
            // inactive.
            mediaPlayer.setLooping(looping);
            Logger.debug(TAG, "isCanStart:" + canStart() + ",isVideoSizeKnown:" + videoSizeKnown + ",isPauseInitiative:" + pauseRequested);
            
            if(playerListener != null) {
                playerListener.convert(videoSizeKnown);
            }
            // Without a known size nothing starts here; onVideoSizeChanged starts or pauses the
            // player when the size arrives.
            if(canStart() && videoSizeKnown) {
                if (pauseRequested) {
                    Logger.debug(TAG, "player pause...");
                    mediaPlayer.pause();
                    state = PlayerState.PLAYER_PAUSE;
                    pauseRequested = false;
                    EventHandler.getInstance().callback(EventHandler.MediaPlayerPaused, null);
                } else {
                    Logger.debug(TAG, "player start...");
                    mediaPlayer.start();
                    state = PlayerState.PLAYER_PLAYING;
                    lastStartTime = System.currentTimeMillis();
                    EventHandler.getInstance().callback(EventHandler.MediaPlayerPlaying, null);
                }
            }
        }
    };
    
    /**
     * 进度条缓冲百分比更新，自动暂停播放
     */
    IMediaPlayer.OnBufferingUpdateListener onBufferingListener = new IMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
        	//percent为当前缓存进度，0-100;
            if(percent >= startBufferPercent) {
                // At or above the threshold progress is reported as complete, and with auto-start
                // a stopped player starts unless the user paused it.
                postCacheProgress(100, percent);
                if(autoStartOnBuffer && mp != null && !mp.isPlaying() && state != PlayerState.PLAYER_PAUSE) {
                    mp.start();
                }
            } else {
                // Example: threshold 2 and percent 1 while playing reports 1 and, with auto-start
                // on, pauses until the percent reaches 2.
                if(mp != null && mp.isPlaying()) {
                    postCacheProgress(percent, percent);
                    if(autoStartOnBuffer) {
                        mp.pause();
                    }
                }
            }
            Logger.debug(TAG, "player --onBufferingUpdate--curPercent:" + percent + " isplay:" + mp.isPlaying() + " " + autoStartOnBuffer + " percent2Start:" + startBufferPercent);
        }
    };
    /**
     * 播放时候分辨率改变  绑定播放
     */
    IMediaPlayer.OnVideoSizeChangedListener onVideoSizeListener = new IMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den) {
            // Zero sizes are only logged, yet videoSizeKnown is still set below so playback is not
            // held back.
            if(width == 0 || height == 0) {
                Logger.error(TAG, "player invalid video width(" + width + ") or height(" + height + ")");
            } else {
                Logger.debug(TAG, "player vvideo width(" + width + ") or height(" + height + ")");
                videoHeight = width;
                videoWidth = height;
                visibleWidth = width;
                visibleHeight = height;
            }
            videoSizeKnown = true;
            
            start();
            
            Logger.debug(TAG, "isCanStart:"+canStart()+",isVideoSizeKnown:"+videoSizeKnown+",isPauseInitiative"+pauseRequested);
            // From PREPARED it starts or pauses as onPrepared would; from PLAYING it restarts a
            // stalled player once more than WAIT_TIMEOUT_MS has passed since the last start.
            if(canStart()) {
                if(state == PlayerState.PLAYER_PREPARED) {
                    if (pauseRequested) {
                        Logger.debug(TAG, "player pause...");
                        mediaPlayer.pause();
                        state = PlayerState.PLAYER_PAUSE;
                        pauseRequested = false;
                        EventHandler.getInstance().callback(EventHandler.MediaPlayerPaused, null);
                    } else{
                        Logger.debug(TAG, "player start...");
                        mediaPlayer.start();
                        lastStartTime = System.currentTimeMillis();
                        state = PlayerState.PLAYER_PLAYING;
                        EventHandler.getInstance().callback(EventHandler.MediaPlayerPlaying, null);
                    }
                } else if (state == PlayerState.PLAYER_PLAYING && lastStartTime > 0
                                && !mediaPlayer.isPlaying()
                                && System.currentTimeMillis() - lastStartTime > WAIT_TIMEOUT_MS) {
                    // Zeroing lastStartTime stops further retries until another start sets it,
                    // e.g. start at t and a size change at t+150 ms while stopped gives 150 > 100,
                    // one restart.
                    lastStartTime = 0;
                    Logger.debug(TAG, "player start when wait too long");
                    mediaPlayer.start();
                }
            }
        }
    };
    
    /***
     * 播放完毕
     */
    private IMediaPlayer.OnCompletionListener onCompletionListener = new IMediaPlayer.OnCompletionListener(){
        @Override
        public void onCompletion(IMediaPlayer mp) {
            state = PlayerState.PLAYER_PLAYBACK_END;
            Logger.debug(TAG, "player --onCompletioned--");
            // With an external completion listener, the player is stopped and released first, so
            // the listener receives the finished player after that release.
            if (completionCallback != null) {
                // prepare stops and releases the player before the external listener gets it.
                prepare();
                completionCallback.onCompletion(mp);
            } else {
                // With no external listener a looping player restarts, and the end-reached event
                // below is still posted.
                if (mediaPlayer.isLooping()) {
                    mediaPlayer.start();
                    state = PlayerState.PLAYER_PLAYING;
                    lastStartTime = System.currentTimeMillis();
                }

                //切换到下一个视频
                Bundle bundle = new Bundle();
                // The event carries the finished path converted by FileUtils.toUrl.
                String url = FileUtils.toUrl(mediaPath);
                bundle.putString("url", url);
                Logger.debug(TAG, "the url is end ,switch next,cur is:" + url);
                EventHandler.getInstance().callback(EventHandler.MediaPlayerEndReached, bundle);
            }
        }

    };
    
    /**
     * 播放视频信息回调处理，用于处理一些网络及显示的情况，OnInfoListener 
     */
    private IMediaPlayer.OnInfoListener onInfoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer arg0, int arg1, int arg2) {
        	Logger.info(TAG, "onInfo:what:"+arg1 + ",extra:"+arg2);
            // Buffering start is only logged; the matching end restarts the player.
            if (arg1 == IjkMediaPlayer.MEDIA_INFO_BUFFERING_START) {
                //缓冲开始
                Logger.info(TAG, "media buffering start.......");
            } else if (arg1 == IjkMediaPlayer.MEDIA_INFO_BUFFERING_END) {
                //缓冲完成
                postCacheProgress(100, -1);
                Logger.info(TAG, "media buffering end.......");

                // State still says PLAYING but the native player stopped while buffering, so it is
                // started again.
                if(state == PlayerState.PLAYER_PLAYING && !mediaPlayer.isPlaying()){
                    //缓冲有加载过程，药添加start
                    Logger.debug(TAG, "on buffering Complete do start");
                    mediaPlayer.start();
                    lastStartTime = System.currentTimeMillis();
                }
            } else if(arg1 == IjkMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START){
                //视频开始整备中
                Logger.info(TAG, "media video out.......");
                // Rendering start posts event 274 with no data.
                EventHandler.getInstance().callback(274, null);
            }
            return false;
        }
    };

    private IMediaPlayer.OnSeekCompleteListener onSeekCompleteListener = new IMediaPlayer.OnSeekCompleteListener(){

        @Override
        public void onSeekComplete(IMediaPlayer iMediaPlayer) {
            Logger.debug(TAG,"onSeekComplete");
            //缓冲有加载过程，药添加start
            if(state == PlayerState.PLAYER_PLAYING && !mediaPlayer.isPlaying()){
                Logger.debug(TAG, "onSeekComplete do start");
                mediaPlayer.start();
                lastStartTime = System.currentTimeMillis();
            }
        }
    };
    
    /***
     * surface回调
     */
    protected final SurfaceHolder.Callback surfaceCallback2 = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Logger.debug(TAG, "--surfaceChanged--:width-"+width +",height-"+height+",format:"+format);
        }
        @Override
        public void surfaceCreated(SurfaceHolder holder) {

            // With no player yet, the display is bound later by stop() during openMedia.
            Logger.debug(TAG, "--surfaceCreated--,is hold valid:"+holder.getSurface().isValid());
            surfaceReady = true;
            surfaceHolder = holder;
            if(mediaPlayer != null) {
                Logger.debug(TAG, "set display when surfaceCreated.");
                mediaPlayer.setDisplay(surfaceHolder);
            }
        }
        @Override
        public void surfaceDestroyed(SurfaceHolder arg0) {
            Logger.debug(TAG, "--surfaceDestroyed--");
            // Losing the surface stops and releases the whole player; playback must be opened
            // again.
            surfaceReady = false;
            prepare();
        }
    };

    private boolean isSurfaceValid() {
        // Fails while the surface is still being created or is not valid; success also sets
        // surfaceReady.
        if (surfaceView == null || surfaceView.getHolder() == null ||
                surfaceView.getHolder().isCreating() ||
                !surfaceView.getHolder().getSurface().isValid()){
            return false;
        }
        surfaceReady = true;
        return true;
    }

    @SuppressLint("NewApi")
    private synchronized void release(boolean clearTargetState){
        Logger.debug(TAG, "release:"+clearTargetState);
        if(surfaceHolder != null) {
            surfaceHolder.removeCallback(surfaceCallback2);
            surfaceHolder = null;
        }
        if (mediaPlayer != null) {
            try {
                // Errors from native profiling end or release are logged, and the player is
                // dropped anyway.
                mediaPlayer.native_profileEnd();
                mediaPlayer.release();
            } catch (Exception e) {
                Logger.warn(TAG, e);
            }
            mediaPlayer = null;
        }
        // END means no player exists; the next openMedia creates a new one.
        state = PlayerState.PLAYER_END;
        videoSizeKnown = false;
        pauseRequested = false;
        videoHeight = videoWidth = 0;
    }

}
