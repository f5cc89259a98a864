/*
 * Drives an IjkMediaPlayer behind the AbsMediaPlayer interface and reports progress and state as
 * EventHandler callbacks. openFile passes the path to startPlaying, which submits a NamedTask that
 * runs doPrepare to create or reset the native player, set options, set the data source and call
 * prepareAsync. The prepared and video-size listeners then start or pause playback once the player
 * is prepared and the video size is known. The shared state field, videoSizeKnown and pausedByUser
 * coordinate these listeners. release(boolean) tears everything down to PLAYER_END, and the next
 * doPrepare builds a fresh player; note that pause() starts playback, resume() pauses it, stop()
 * binds display and audio, and prepare() stops and releases.
 */
package com.bririrex.app.sdk.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.decoder.CacheBitmap;
import com.bririrex.app.sdk.utils.decoder.DecodeInfo;
import com.bririrex.app.sdk.utils.decoder.DecodeListener;

import beltetix.tv.danmaku.ijk.media.player.IMediaPlayer;
import beltetix.tv.danmaku.ijk.media.player.IjkMediaPlayer;

import org.videolan.libvlc.EventHandler;

/**
 * Also implements DecodeListener, whose frame-size and picture callbacks update the sizes and the
 * first-frame state separately from the native player's listeners.
 */
public class RtspIjkPlayer extends AbsMediaPlayer implements DecodeListener {
    /**
     * Milliseconds a started player may stay not-playing before onVideoSizeChanged calls start
     * again; a start at time t followed by a size event at t+150 with the player idle triggers one
     * retry.
     */
    private static long waitTimeout = 100L;
    /**
     * When true, onBufferingUpdate pauses playback below bufferThreshold and restarts it at or
     * above; being static, it applies to every instance at once.
     */
    public static boolean pauseOnBuffering = false;
    private IjkMediaPlayer mediaPlayer;
    /**
     * Wall-clock time of the latest start; 0 means the stall retry in onVideoSizeChanged has
     * already been used for that start.
     */
    private long lastStartTime;

    /** is Video Size Known */
    protected boolean videoSizeKnown = false;
    /**
     * Buffering percent at or above which the buffer is reported as full, that is as 100.
     */
    private int bufferThreshold = 2;
    /**
     * Only onPicture sets this and nothing clears it, so the first-frame event fires at most once
     * per instance.
     */
    private boolean firstFrameReceived = false;

    /**
     * Set by resume(); when the player becomes ready, a true value makes it pause instead of
     * start, after which the flag is cleared.
     */
    private boolean pausedByUser;
    private IMediaPlayer.OnErrorListener externalErrorListener;

    /**
     * Path last given to setDataSource. New paths and the player's own data source are compared
     * against it to decide whether a reset is needed.
     */
    public String mediaPath = "";

    protected SurfaceHolder surfaceHolder;
    public boolean surfaceCreated = false;

    /**
     * Seek target applied once the player is prepared; only values above 0 are used, and it is set
     * back to -1 afterwards.
     */
    public long seekPosition = -1L;

    public RtspIjkPlayer(SurfaceView surface, Context context) {
        super(surface, context);
    }

    @Override
    public void stop() {
        // Clears the playback flags. When a player exists, it registers the surface callback and
        // attaches the surface at once if it is already valid, because surfaceCreated only reports
        // surfaces created after registration.
        state = PlayerState.PLAYER_IDLE;
        videoSizeKnown = false;
        pausedByUser = false;
        if (mediaPlayer != null) {
            surfaceView.getHolder().addCallback(surfaceCallback4);
            if (isSurfaceReady()) {
                Logger.debug("RtspIjkPlayerLib", "set display when init.");
                surfaceHolder = surfaceView.getHolder();
                mediaPlayer.setDisplay(surfaceHolder);
            }

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
    }

    /**
     * Creates the native player, resets it, runs stop() to bind display and audio, and registers
     * each listener of this class. Any exception is only logged.
     */
    private void initMediaPlayer() {
        Logger.debug("RtspIjkPlayerLib", "init media player.");
        try {
            mediaPlayer = new IjkMediaPlayer();

            IjkMediaPlayer.native_profileBegin("libijkplayer.so");

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            mediaPlayer.reset();
            stop();
            mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
            mediaPlayer.setOnErrorListener(ijkErrorListener);
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnInfoListener(infoListener);
            mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
        } catch (Exception e) {
            Logger.error("RtspIjkPlayerLib", "initMediaplayer:" + e.toString());
        }
    }

    /**
     * Marks the error, then either hands off to the external listener or, without one, rebuilds
     * playback of the same path through refresh.
     */
    IMediaPlayer.OnErrorListener ijkErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            Logger.error("RtspIjkPlayerLib", "player err:" + what + ",extra:" + extra);
            state = PlayerState.PLAYER_ERR;
            if (externalErrorListener != null) {
                // prepare() stops and releases the player before the external listener runs, so
                // the mp it receives is already released.
                prepare();
                externalErrorListener.onError(mp, what, extra);
            } else {
                // release inside refresh nulls mediaPlayer, so the following doPrepare builds a
                // new player.
                refresh(mediaPath, 0);
            }
            return false;
        }
    };

    /**
     * Runs when prepareAsync finishes. It applies any pending seek, then starts or pauses only if
     * the video size is already known; otherwise onVideoSizeChanged makes that decision later.
     */
    IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            Logger.debug("RtspIjkPlayerLib", "player onPrepared seekTo:" + seekPosition);
            state = PlayerState.PLAYER_PREPARED;
            if (seekPosition > 0L) {
                Logger.debug("RtspIjkPlayerLib", "play seekTo:" + seekPosition);
                mediaPlayer.seekTo(seekPosition);
                seekPosition = -1L;
            }

            Logger.debug("RtspIjkPlayerLib", "isCanStart:" + isCanStart() + ",isVideoSizeKnown:" + videoSizeKnown + ",isPauseInitiative:" + pausedByUser);
            // Both events must have arrived, so whichever of this listener and onVideoSizeChanged
            // comes second performs the start or pause.
            if (isCanStart() && videoSizeKnown) {
                if (pausedByUser) {
                    Logger.debug("RtspIjkPlayerLib", "player pause...");
                    mediaPlayer.pause();
                    state = PlayerState.PLAYER_PAUSE;
                    pausedByUser = false;

                    EventHandler.getInstance().callback(EventHandler.MediaPlayerPaused, null);
                } else {
                    Logger.debug("RtspIjkPlayerLib", "player start...");
                    mediaPlayer.start();
                    state = PlayerState.PLAYER_PLAYING;
                    lastStartTime = System.currentTimeMillis();
                    EventHandler.getInstance().callback(EventHandler.MediaPlayerPlaying, null);
                }
            }
        }
    };

    /**
     * With threshold 2, percent 5 reports 100 and, if pauseOnBuffering is set, restarts a stopped
     * player. Percent 1 while playing reports 1 and pauses when pauseOnBuffering is set. Percent 1
     * while not playing reports nothing.
     */
    IMediaPlayer.OnBufferingUpdateListener bufferingListener = new IMediaPlayer.OnBufferingUpdateListener() {

        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            if (percent >= bufferThreshold) {
                sendCacheValue(100);
                if (pauseOnBuffering && mp != null && !mp.isPlaying()) {
                    mp.start();
                }
            } else if (mp != null && mp.isPlaying()) {
                sendCacheValue(percent);
                if (pauseOnBuffering){
                    mp.pause();
                }
            }

            Logger.debug("RtspIjkPlayerLib", "player --onBufferingUpdate--" + percent + " isplay:"+mp.isPlaying()+" "+pauseOnBuffering);
        }
    };

    /**
     * Records the size, marks it known even when width or height is zero, then finishes the
     * deferred start or pause if the player is prepared. In PLAYER_PLAYING it instead restarts a
     * player that has not begun playing within waitTimeout.
     */
    IMediaPlayer.OnVideoSizeChangedListener videoSizeListener = new IMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen) {
            if (width == 0 || height == 0) {
                Logger.error("RtspIjkPlayerLib", "player invalid video width(" + width + ") or height(" + height + ")");
            } else {
                Logger.debug("RtspIjkPlayerLib", "player vvideo width(" + width + ") or height(" + height + ")");
                // The width is stored in videoHeight and the height in videoWidth, the same
                // crossing used in onFrameSize.
                videoHeight = width;
                videoWidth = height;

                visibleWidth = width;
                visibleHeight = height;
            }

            videoSizeKnown = true;

            start();
            Logger.debug("RtspIjkPlayerLib", "isCanStart:" + isCanStart() + ",isVideoSizeKnown:" + videoSizeKnown + ",isPauseInitiative"
                    + pausedByUser);

            if (isCanStart()) {
                if (state == PlayerState.PLAYER_PREPARED) {
                    if (pausedByUser) {
                        Logger.debug("RtspIjkPlayerLib", "player pause...");
                        mediaPlayer.pause();
                        state = PlayerState.PLAYER_PAUSE;
                        pausedByUser = false;

                        EventHandler.getInstance().callback(EventHandler.MediaPlayerPaused, null);
                    } else {
                        Logger.debug("RtspIjkPlayerLib", "player start...");
                        mediaPlayer.start();
                        lastStartTime = System.currentTimeMillis();
                        state = PlayerState.PLAYER_PLAYING;

                        EventHandler.getInstance().callback(EventHandler.MediaPlayerPlaying, null);
                    }
                } else if (state == PlayerState.PLAYER_PLAYING) {
                    // 启动后长时间未进入播放时重新启动
                    if (lastStartTime > 0L && !mediaPlayer.isPlaying()
                            && System.currentTimeMillis() - lastStartTime > waitTimeout) {
                        // Clearing lastStartTime limits this retry to once for each recorded
                        // start.
                        lastStartTime = 0L;
                        Logger.debug("RtspIjkPlayerLib", "player start when wait too long");
                        mediaPlayer.start();
                    }
                }
            }

        }
    };

    /**
     * At end of stream the same path is reopened through refresh, so playback starts over on the
     * current source.
     */
    private IMediaPlayer.OnCompletionListener completionListener = new IMediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(IMediaPlayer mp) {
            state = PlayerState.PLAYER_PLAYBACK_END;
            Logger.debug("RtspIjkPlayerLib", "player --onCompletioned--");

            refresh(mediaPath, 0);
        }
    };

    /**
     * Handles the buffering-start (701) and buffering-end (702) codes named in its logs, plus code
     * 3, logged as video output and forwarded as event 274.
     */
    private IMediaPlayer.OnInfoListener infoListener = new IMediaPlayer.OnInfoListener() {

        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            Logger.info("RtspIjkPlayerLib", "onInfo:what:" + what + ",extra:" + extra);
            if (what == 701) {
                Logger.info("RtspIjkPlayerLib", "media buffering start.......");
            } else if (what == 702) {
                sendCacheValue(100);
                Logger.info("RtspIjkPlayerLib", "media buffering end.......");
                // At buffering end, a player whose state says playing but which the native side
                // has stopped is started again.
                if (state == PlayerState.PLAYER_PLAYING && !mediaPlayer.isPlaying()) {
                    Logger.debug("RtspIjkPlayerLib", "on buffering Complete do start");
                    mediaPlayer.start();
                    lastStartTime = System.currentTimeMillis();
                }
            } else if (what == 3) {
                Logger.info("RtspIjkPlayerLib", "media video out.......");
                EventHandler.getInstance().callback(274, null);
            }
            return false;
        }
    };

    /**
     * After any seek completes, the current path is opened again through the full openFile and
     * startPlaying route.
     */
    private IMediaPlayer.OnSeekCompleteListener seekCompleteListener = new IMediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(IMediaPlayer mp) {
            Logger.debug("RtspIjkPlayerLib", "onSeekComplete");
            try {
                Logger.debug("RtspIjkPlayerLib", "player --onCompletioned--loop:" + mediaPlayer.isLooping());
                openFile(mediaPath, 0);
            } catch (PlayerException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Keeps surfaceHolder in step with the view. On creation it attaches the new surface to any
     * existing player; on destruction it calls prepare(), which stops and releases the player, so
     * playback must then be opened again.
     */
    protected final SurfaceHolder.Callback surfaceCallback4 = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Logger.debug("RtspIjkPlayerLib", "--surfaceChanged--:width-" + width + ",height-" + height + ",format:" + format);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Logger.debug("RtspIjkPlayerLib", "--surfaceCreated--,is hold valid:" + holder.getSurface().isValid());
            surfaceCreated = true;
            surfaceHolder = holder;

            if (mediaPlayer != null) {
                Logger.debug("RtspIjkPlayerLib", "set display when surfaceCreated.");
                mediaPlayer.setDisplay(surfaceHolder);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Logger.debug("RtspIjkPlayerLib", "--surfaceDestroyed--");
            surfaceCreated = false;
            prepare();
        }
    };

    @Override
    public void setMute(boolean b) {
        super.setMute(b);
    }

    /**
     * Rejects null or empty paths with -1. Otherwise it resets the reported cache to 0 when
     * showClip is set and hands the path to startPlaying; errors during preparation are caught
     * inside the task and do not change the 0 result.
     */
    @Override
    public synchronized int openFile(String videoPath, int mode, boolean showClip) {
        int iret = 0;
        Logger.debug("RtspIjkPlayerLib", "setMediaPath:" + videoPath);
        if (videoPath != null && !TextUtils.isEmpty(videoPath)) {
            // 立刻清空缓冲长度
            if (showClip) {
                sendCacheValue(0);
            }
            startPlaying(videoPath, showClip);

        } else {
            Logger.info("RtspIjkPlayerLib", "setMediaPath is valid:" + videoPath);
            iret = -1;
        }
        return iret;
    }

    /**
     * Submits a NamedTask that decides whether a reset is needed and calls doPrepare; exceptions
     * inside the task are only logged.
     */
    private void startPlaying(final String videoPath, final boolean showClip) {
        new NamedTask("do playing") {
            @Override
            public void execute() {
                try {
                    boolean resetMedia = false;
                    // A reset is needed when the requested path differs from mediaPath, or when
                    // mediaPath no longer matches the player's own data source.
                    if (!videoPath.equals(mediaPath)) {
                        resetMedia = true;
                    }

                    // 路径未变但播放器的数据源不同时也需要重置
                    if (!resetMedia && mediaPlayer != null && !mediaPath.equals(mediaPlayer.getDataSource())) {
                        resetMedia = true;
                    }
                    doPrepare(videoPath, showClip, resetMedia);
                } catch (Exception e) {
                    Logger.warn("RtspIjkPlayerLib", e);
                }
            }
        }.submit();
    }

    /**
     * Brings the player to PLAYER_PREPARING for videoPath. A missing player is created and always
     * treated as reset; an existing one is reset only if asked and then passed through stop() to
     * rebind display. Any failure other than IllegalStateException releases everything, zeroes
     * PlayerConfig.bufferLevel and emits event 4097.
     */
    private synchronized void doPrepare(String videoPath, boolean showClip, boolean resetMedia) {
        try {
            if (mediaPlayer == null) {
                initMediaPlayer();
                resetMedia = true;
            } else {
                if (resetMedia) {
                    mediaPlayer.reset();
                }
                stop();
            }
            if (showClip) {
                // 准备数据流
                sendCacheValue(5);
            }
            try {
                Logger.debug("RtspIjkPlayerLib", "set ijk setOption:");
                // The mediacodec options are applied only when mute is true; the options after
                // this block are applied on every prepare.
                if (mute) {
                    mediaPlayer.setOption(4, "mediacodec-hevc", 1L);
                    mediaPlayer.setOption(4, "mediacodec", 1L);
                }
                mediaPlayer.setOption(2, "skip_loop_filter", 48L);
                mediaPlayer.setOption(1, "analyzemaxduration", 100L);
                mediaPlayer.setOption(1, "analyzeduration", 1L);
                mediaPlayer.setOption(1, "probesize", 10240L);
                mediaPlayer.setOption(1, "flush_packets", 1L);
                mediaPlayer.setOption(4, "packet-buffering", 0L);
                mediaPlayer.setOption(4, "framedrop", 1L);
                mediaPlayer.setOption(1, "rtsp_transport", "tcp");
                mediaPlayer.setOption(4, "reconnect", 5L);
                mediaPlayer.setOption(1, "dns_cache_clear", 1L);

                // Volume is forced to zero on every prepare, whatever the mute flag says.
                mediaPlayer.setVolume(0.0F, 0.0F);

                // mediaPath is updated before setDataSource, so later comparisons in startPlaying
                // see the new path. When nothing changed, the existing source is kept and only
                // prepareAsync runs again.
                if (resetMedia || !videoPath.equals(mediaPath) || !mediaPath.equals(mediaPlayer.getDataSource())) {
                    Logger.debug("RtspIjkPlayerLib", "ijkPlayer.setDataSource");
                    mediaPath = videoPath;
                    mediaPlayer.setDataSource(videoPath);
                    state = PlayerState.PLAYER_INITED;
                }

                // 异步准备数据流
                mediaPlayer.prepareAsync();
                state = PlayerState.PLAYER_PREPARING;

            } catch (IllegalStateException e) {
                // Reloads from mediaPath, which equals videoPath only if the failure came after
                // mediaPath was assigned above; otherwise the previous path is reloaded.
                // Exceptions thrown here reach the outer catch.
                Logger.info("RtspIjkPlayerLib", "reset when IllegalStateException:" + e.toString());
                mediaPlayer.reset();
                // 设置需要播放的视频
                mediaPlayer.setDataSource(mediaPath);
                state = PlayerState.PLAYER_INITED;
                mediaPlayer.prepareAsync();
                state = PlayerState.PLAYER_PREPARING;
            }

            Logger.debug("RtspIjkPlayerLib", "PLAYER_PREPARING,next  to start.");

            // Reported progress runs 0 when the path is accepted, 5 before options are set, and 10
            // after prepareAsync; buffering events later raise it to 100.
            if (showClip) {
                sendCacheValue(10);
            }
        } catch (Exception e) {
            Logger.error("RtspIjkPlayerLib", "doPrepare:" + e.toString());
            state = PlayerState.PLAYER_ERR;
            release(true);
            PlayerConfig.bufferLevel = 0;
            EventHandler.getInstance().callback(4097, null);
        }
    }

    /**
     * The showBuffer value is not used; showClip is always true here, so the 0, 5 and 10 progress
     * values are always sent.
     */
    @Override
    public synchronized int openFile(final String videoPath, int showBuffer) {
        return openFile(videoPath, showBuffer, true);
    }

    /**
     * Publishes a buffer level under the key cache_value as EventHandler event 259.
     */
    private void sendCacheValue(int cache) {
        Bundle b = new Bundle();
        b.putInt("cache_value", cache);
        EventHandler.getInstance().callback(259, b);
    }

    /**
     * Duration and position always report 0 and seekTo does nothing, so seekPosition takes effect
     * only when assigned directly.
     */
    @Override
    public long getDuration() {
        return 0L;
    }

    @Override
    public void seekTo(long to) {

    }

    @Override
    public long getPosition() {
        return 0L;
    }

    /**
     * Starts playback. It clears pausedByUser, then either starts the existing player when
     * isCanStart holds or reruns startPlaying for mediaPath. With no player it only logs.
     */
    @Override
    public synchronized void pause() {
        Logger.debug("RtspIjkPlayerLib", "play");
        pausedByUser = false;
        if (mediaPath != null && !TextUtils.isEmpty(mediaPath)) {
            if (mediaPlayer == null) {
                Logger.debug("RtspIjkPlayerLib", "ijkPlayer == null when play");
            } else {
                // 检查是否处于可开始播放的状态
                if (isCanStart()) {
                    // 播放开始
                    Logger.debug("RtspIjkPlayerLib", "play start");
                    mediaPlayer.start();
                    state = PlayerState.PLAYER_PLAYING;
                    lastStartTime = System.currentTimeMillis();
                    EventHandler.getInstance().callback(EventHandler.MediaPlayerPlaying, null);
                } else {
                    // 重新开始播放
                    startPlaying(mediaPath, false);
                }
            }
        } else {
            Logger.debug("RtspIjkPlayerLib", "videoPath is invalid when play");
        }
    }

    @Override
    public synchronized void resume() {
        // Set even when not playing, so a player that is still preparing pauses instead of
        // starting once it is ready.
        pausedByUser = true;
        if (isPlayingState()) {
            Logger.debug("RtspIjkPlayerLib", "pause");
            mediaPlayer.pause();
            state = PlayerState.PLAYER_PAUSE;
            EventHandler.getInstance().callback(EventHandler.MediaPlayerPaused, null);
        }
    }

    /**
     * Stops the native player, detaches the surface callback and releases everything; release
     * leaves the state at PLAYER_END, not PLAYER_STOP.
     */
    @Override
    public synchronized void prepare() {
        Logger.debug("RtspIjkPlayerLib", "stop,cur status:" + state);

        state = PlayerState.PLAYER_STOP;
        videoSizeKnown = false;
        pausedByUser = false;

        videoHeight = 0;
        videoWidth = 0;

        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }

        if (surfaceHolder != null) {
            surfaceHolder.removeCallback(surfaceCallback4);
            surfaceHolder = null;
        }

        release(true);
    }

    @Override
    public void release() {
        Logger.debug("RtspIjkPlayerLib", "destory");
        release(true);
    }

    /**
     * Rebuilds playback from scratch. release discards the player, so doPrepare creates a new one
     * and sets the data source again.
     */
    public synchronized void refresh(String path, int showBuffer) {
        Logger.debug("RtspIjkPlayerLib", "refresh;" + path);
        pausedByUser = false;
        release(true);
        try {
            openFile(path, showBuffer);
        } catch (PlayerException e) {
            Logger.warn("RtspIjkPlayerLib", e);
        }
    }

    /**
     * 获取播放状态
     */
    @Override
    public boolean isPlaying() {
        // If the native player reports playing, state is promoted to PLAYER_PLAYING; otherwise the
        // cached state decides, so a player paused by buffering still reads as playing.
        boolean back = mediaPlayer != null && mediaPlayer.isPlaying();
        if (back) {
            Logger.debug("RtspIjkPlayerLib", "isPlaying");
            state = PlayerState.PLAYER_PLAYING;
        }

        return state == PlayerState.PLAYER_PLAYING;
    }

    @Override
    public boolean isPaused() {
        return state == PlayerState.PLAYER_PAUSE;
    }

    /**
     * Only logs the path and the current sizes, and always returns false.
     */
    @Override
    public boolean open(String path) {

        Logger.warn("RtspIjkPlayerLib", "Snapshot:" + path + ",surfaceview:" + surfaceView + ",VideoWidth:" + getVideoHeight()
                + ",VideoHeight:" + getVideoWidth());
        return false;
    }

    /**
     * Prepared, paused, playing and playback-ended count as startable; every other state, and a
     * null player, does not.
     */
    private boolean isCanStart() {
        return mediaPlayer != null && (state == PlayerState.PLAYER_PREPARED || state == PlayerState.PLAYER_PAUSE
                || state == PlayerState.PLAYER_PLAYING || state == PlayerState.PLAYER_PLAYBACK_END);
    }

    private boolean isPlayingState() {
        return mediaPlayer != null && state == PlayerState.PLAYER_PLAYING;
    }

    /**
     * True only when the holder is not mid-creation and its surface is valid; as a side effect it
     * also sets surfaceCreated.
     */
    private boolean isSurfaceReady() {
        boolean iret = false;
        if (surfaceView != null && surfaceView.getHolder() != null && !surfaceView.getHolder().isCreating()
                && surfaceView.getHolder().getSurface().isValid()) {
            iret = true;
            surfaceCreated = true;
        }
        return iret;
    }

    /**
     * Each step checks for null, so it can run with nothing open. It detaches the surface
     * callback, ends native profiling and releases the player, logging any error. It then always
     * nulls mediaPlayer and resets state to PLAYER_END with the sizes and flags cleared.
     * cleartarget is only logged.
     */
    @SuppressLint("NewApi")
    private synchronized void release(boolean cleartarget) {
        Logger.debug("RtspIjkPlayerLib", "release:" + cleartarget);
        if (surfaceHolder != null) {
            surfaceHolder.removeCallback(surfaceCallback4);
            surfaceHolder = null;
        }

        if (mediaPlayer != null) {
            try {
                IjkMediaPlayer.native_profileEnd();
                mediaPlayer.release();
            } catch (Exception e) {
                Logger.warn("RtspIjkPlayerLib", e);
            }
            mediaPlayer = null;
        }
        state = PlayerState.PLAYER_END;
        videoSizeKnown = false;
        pausedByUser = false;

        videoHeight = 0;
        videoWidth = 0;
    }

    @Override
    public int getRate() {
        // Returns the player's video decoder value, or 0 when no player exists.
        return mediaPlayer != null ? mediaPlayer.getVideoDecoder() : 0;
    }

    /**
     * 获取播放帧率,每秒播放帧率
     */
    @Override
    public float getSpeedFactor() {
        return mediaPlayer != null ? mediaPlayer.getVideoOutputFramesPerSecond() : 0.0F;
    }

    /**
     * 获取解码帧率,每秒解码帧率
     */
    @Override
    public float getVolume() {
        // Returns 0 when no player exists.
        return mediaPlayer != null ? mediaPlayer.getVideoDecodeFramesPerSecond() : 0.0F;
    }

    @Override
    public void onFrameSize(DecodeInfo decodeInfo) {
        visibleHeight = decodeInfo.height;
        visibleWidth = decodeInfo.width;
        // 宽高向上对齐到16的倍数
        int width = visibleWidth;
        // Rounds each side up to a multiple of 16: a width of 1080 has remainder 8 and becomes
        // 1088, and a height of 1920 stays 1920. The padded width then goes into videoHeight and
        // the height into videoWidth.
        width += visibleWidth % 16 == 0 ? 0 : (16 - visibleWidth % 16);
        int height = visibleHeight;
        height += visibleHeight % 16 == 0 ? 0 : (16 - visibleHeight % 16);

        videoHeight = width;
        videoWidth = height;
        sampleAspectNum = 1;
        sampleAspectDen = 1;

        start();
    }

    @Override
    public void onPicture(CacheBitmap cacheBitmap) {
        // The first picture also forces the state to PLAYER_PLAYING and emits event 0.
        if (!firstFrameReceived) {// 反馈首帧
            firstFrameReceived = true;
            state = PlayerState.PLAYER_PLAYING;
            Logger.debug("RtspIjkPlayerLib", "the tcp first frame is come.");
            EventHandler.getInstance().callback(0, null);
        }
    }

    /**
     * 屏幕比例
     */
    @Override
    public void applyScale(int wsType) {
        // Any nonzero type emits event 266 with isOutFromRtspIJK set to true; type 0 does nothing.
        if (wsType != 0) {
            Bundle afterScale = new Bundle();
            afterScale.putBoolean("isOutFromRtspIJK", true);
            EventHandler.getInstance().callback(266, afterScale);
        }

    }
}
