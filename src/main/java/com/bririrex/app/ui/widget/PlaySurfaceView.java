/*
 * Embeds a media player in a SurfaceView and draws overlays on top of it: a play/load image, a
 * wait spinner, a pause button, a cover image and a cache-wait layout. Playback starts from
 * playVideoAt, from playVideo, or from a tap on the load image after setPlayVideoParameters. Local
 * paths are opened directly. An http URL plays from an md5-named cache file when one exists, and
 * otherwise through a StateTrackingPlayer proxy on 127.0.0.1. Player events from the EventHandler
 * singleton reach messageHandler, which sizes the surface once, toggles the spinner and refreshes
 * the overlay from the player state.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fennera.gazer.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.bz.cache.model.VideoFile;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.player.AbsMediaPlayer;
import com.bririrex.app.sdk.player.PlayerFactory;
import com.bririrex.app.sdk.player.cache.BasePlayer;
import com.bririrex.app.sdk.player.cache.BasePlayer.DownloadListener;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.ui.video.StateTrackingPlayer;

import java.io.File;

import org.videolan.libvlc.EventHandler;

public class PlaySurfaceView extends FrameLayout implements View.OnClickListener {

    private static final String LOG_TAG = "PlaySurfaceView";

    public LinearLayout parentLayout;
    public SurfaceView  surfaceView;
    public ImageView    loadView;
    public ProgressBar  waitProgress;
    private View        cacheWaitLayout;
    public AbsMediaPlayer mediaPlayer;
    //播放器代理监听
    private BasePlayer.DownloadListener proxyDownListener;
    private EventHandler      eventHandler;
    /**
     * True until the first message 259 arrives, so applySurfaceLayout runs automatically only once
     * per view.
     */
    private boolean           needsSurfaceLayout = true;
    /** 播放器代理服务 */
    private StateTrackingPlayer stateTracker;
    protected  View           pauseButton;
    /**
     * Both stay zero until applySurfaceLayout first fills them from the view size; after that the
     * cached values are reused even if the view is resized.
     */
    private int               surfaceWidth;
    private int               surfaceHeight;
    /**
     * Last URL handed to the player; the play methods compare against it to avoid reopening a
     * stream that is already playing, and a load-image tap replays it.
     */
    private  String playingUrl;
    private  VNetworkImageView playbackCover;
    /**
     * Set only through setPlayVideoParameters; read by playVideo and by the load-image tap.
     */
    private  long seekPosition;
    /** 播放暂停标记 */
    private  boolean paused;
    private boolean supportPause = true;
    /**
     * Applied only to local files in startPlayback; http streams are always opened with looping
     * off.
     */
    private boolean playLoop = true;
    private Context context;

    /**
     * Registered with the EventHandler singleton by attachEventHandler, so it receives every
     * player event until detachEventHandler removes it.
     */
    protected WeakHandler<PlaySurfaceView> messageHandler = new WeakHandler<PlaySurfaceView>(this) {
        @Override
        public void handleMessage(android.os.Message msg) {
            Logger.debug(LOG_TAG, "handleMessage:" + msg.what+"----"+mediaPlayer.getState()+" "+msg);
            switch (msg.what) {
                case 259:
                    //首次收到时应用布局
                    if (needsSurfaceLayout) {
                        needsSurfaceLayout = false;
                        applySurfaceLayout();
                    }

                    if(msg.obj != null)
                    {
                        Bundle bundle = (Bundle)msg.obj;
                        int cache = bundle.getInt("cache_value");
                        // For example, cache_value 40 shows the spinner; a later 100 posts message
                        // 515, which hides the spinner 1.5 s afterwards if it is still visible.
                        if(cache >= 100)
                        {
                            if(waitProgress.getVisibility() == View.VISIBLE)
                                messageHandler.sendEmptyMessageDelayed(515,1500);
                        }
                        else if(waitProgress.getVisibility() != View.VISIBLE)
                            waitProgress.setVisibility(View.VISIBLE);
                    }

                    break;
                case EventHandler.MediaPlayerPlaying:
                    updateLoadingView();
                    break;
                case EventHandler.MediaPlayerPaused:
                    updateLoadingView();
                    break;
                case EventHandler.MediaPlayerEndReached:
                    updateLoadingView();
                    break;
                // Posted only by the 259 branch above, after its 1500 ms delay.
                case 515:
                    if(waitProgress.getVisibility() == View.VISIBLE)
                        waitProgress.setVisibility(View.GONE);
                    break;
                case 274:
                    applySurfaceLayout();
                    break;
            }
        }
    };

    public PlaySurfaceView(Context context) {
        super(context);
        initView(context);
    }

    public PlaySurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PlaySurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * All three constructors funnel here; the layout must contain every id looked up below, or the
     * later setOnClickListener calls throw.
     */
    private void initView(Context context)
    {
        this.context = context;

        View rootView = inflate(context, R.layout.play_surface_video_view_layout, this);
        parentLayout = (LinearLayout) rootView.findViewById(R.id.surface_parent_layout);
        surfaceView = (SurfaceView) rootView.findViewById(R.id.surface_view);
        loadView = (ImageView) rootView.findViewById(R.id.paly_load_view);
        waitProgress = (ProgressBar) rootView.findViewById(R.id.wait_progress);
        pauseButton = findViewById(R.id.play_pause);
        playbackCover = (VNetworkImageView) rootView.findViewById(R.id.iv_playback_cover);
        cacheWaitLayout = findViewById(R.id.play_cache_btn_layout);

        parentLayout.setOnClickListener(this);
        loadView.setOnClickListener(this);
        pauseButton.setOnClickListener(this);

        // Creating the player here means mediaPlayer is non-null before any click or handler
        // message reads it.
        ensurePlayer();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.surface_parent_layout:
                if(onPlayClickListener != null)
                    onPlayClickListener.onSurfaceClick(v, this);
                break;
            case R.id.paly_load_view:
                // A paused player is resumed in place. Otherwise the stream is reopened at
                // seekPosition: without the proxy listener if the pause button was used, and with
                // the stored listener if it was not.
                if (mediaPlayer != null && mediaPlayer.getState() == AbsMediaPlayer.PlayerState.PLAYER_PAUSE)
                    mediaPlayer.resume();
                else if (paused) {
                    playVideoAt(playingUrl, seekPosition, null);
                } else {
                    playVideoAt(playingUrl, seekPosition, proxyDownListener);
                }
                paused = false;
                loadView.setVisibility(View.GONE);

                if(onPlayClickListener != null)
                    onPlayClickListener.onLoadClick(v, this);
                break;
            case R.id.play_pause:
                // Pause is ignored while the load image or the spinner is showing, so a stream
                // that is still loading cannot be put into a paused state.
                if (!supportPause || isLoading())
                    return;

                if(mediaPlayer != null)
                    mediaPlayer.pause();

                paused = true;
                loadView.setVisibility(View.VISIBLE);

                if(onPlayClickListener != null)
                    onPlayClickListener.onPauseClick(v, this);
                break;
            default:
                break;
        }
    }
    /**
     * True when either overlay is visible; used only to gate the pause button.
     */
    private boolean isLoading(){
        return loadView.getVisibility() == View.VISIBLE || waitProgress.getVisibility() == View.VISIBLE;
    }
    public void setCacheWaitLayout(boolean show)
    {
        cacheWaitLayout.setVisibility(show?View.VISIBLE:View.GONE);
    }

    /**
     * Sets the listener, makes sure a player exists and events are attached, then reopens the
     * stream only if the URL changed or nothing is playing. An empty URL returns before any state
     * changes.
     */
    public void playVideoAt(String playUrl, long seekTo, BasePlayer.DownloadListener listener) {
        Logger.debug(LOG_TAG, "playVideo--videoUrl:" + playUrl+",seekTo:"+seekTo+",listener:"+listener);
        if (StringUtils.isEmpty(playUrl))
            return;

        this.proxyDownListener = listener;

        //初始化一个播放器
        ensurePlayer();
        attachEventHandler();
        // With true, playUrl skips its second prepare() after opening the proxy URL.
        boolean prepare = true;
        //地址不同或未在播放时重新打开
        if (!playUrl.equals(playingUrl) || !mediaPlayer.isPlaying()) {
            playingUrl = playUrl;
            if (listener != null) {
                playUrl(playingUrl, listener, prepare);
            } else {
                // With no listener, http URLs are opened directly by startPlayback and bypass both
                // the cache file and the proxy.
                startPlayback(playingUrl);
            }
        }

        // A negative value such as -1 skips the seek; zero or more seeks even when the stream was
        // not reopened.
        if (seekTo >= 0) {
            mediaPlayer.seekTo(seekTo);
        }
    }
    /** 播放器播放视频，界面控制
    * @param listener 播放器播放代理监听 */
    public void playVideo(String playUrl, BasePlayer.DownloadListener listener) {
        Logger.debug(LOG_TAG, "playVideo--videoUrl:" + playUrl+",seekTo:"+seekPosition+",listener:"+listener);
        if (StringUtils.isEmpty(playUrl))
            return;

        this.proxyDownListener = listener;

        //初始化一个播放器
        ensurePlayer();
        attachEventHandler();
        // Same flow as playVideoAt, except that prepare is false, so playUrl calls prepare() again
        // after opening the proxy URL, and the seek target is the stored seekPosition.
        boolean prepare = false;
        //地址不同或未在播放时重新打开
        if (!playUrl.equals(playingUrl) || !mediaPlayer.isPlaying()) {
            playingUrl = playUrl;
            if (listener != null) {
                playUrl(playingUrl, listener, prepare);
            } else {
                startPlayback(playingUrl);
            }
        }

        if (seekPosition >= 0) {
            mediaPlayer.seekTo(seekPosition);
        }
    }
    /**
     * Only stores values for a later load-image tap; nothing is opened here.
     */
    public void setPlayVideoParameters(String playUrl, long seekTo, BasePlayer.DownloadListener listener) {
        this.proxyDownListener = listener;
        playingUrl = playUrl;
        seekPosition = seekTo;
    }

    /** 播放文件/网络文件地址 */
    private synchronized void  startPlayback(String playUrl) {
        // For http URLs, playCore stays 1 and looping stays false. Any other string is treated as
        // a file path that must exist and is turned into a file URL.
        boolean loops = false;
        int playCore = 1;
        if (!playUrl.startsWith("http")) {
            playCore = 2;
            File file = new File(playUrl);
            if (!file.exists()) {
                Logger.debug(LOG_TAG, "localFile don't exist:" + playUrl);
                return;
            }
            playUrl = VideoFile.toFileUrl(file.getAbsolutePath());
            loops = playLoop;
        }
        try {
            // prepare() is called before openFile, and looping is set after it; exceptions are
            // logged, not rethrown.
            mediaPlayer.prepare();
            mediaPlayer.openFile(playUrl, playCore);
            mediaPlayer.setLooping(loops);
        } catch (Exception e) {
            Logger.error(LOG_TAG, e);
        }
    }

    /**
     * 播放文件/网络文件地址
     * @param playUrl 文件地址
     * @param listener 播放监听
     * @param needPrepare 为false时打开后再调用prepare
     */
    private synchronized void  playUrl(String playUrl, DownloadListener listener, boolean needPrepare) {
        // Each open drops the previous proxy first, so at most one StateTrackingPlayer is held at
        // a time.
        if (stateTracker != null) {
            stateTracker.release();
            stateTracker = null;
        }
        if (!playUrl.startsWith("http")) {
            startPlayback(playUrl);
            if (listener != null) {
                listener.onFinish(playUrl, playUrl, true);
            }
        } else {
            //Look at the local cache
            File cacheFile = new File(StoreManager.videoCacheDir + StringUtils.md5(playUrl));
            // The cache file name is the md5 of the URL. Its absolute path does not start with
            // http, so startPlayback treats it as local, and playLoop then applies.
            if (cacheFile.exists()) {
                startPlayback(cacheFile.getAbsolutePath());
                if (listener != null) {
                    listener.onFinish(playUrl, cacheFile.getAbsolutePath(), true);
                }
            } else {
                mediaPlayer.prepare();
                //start player proxy service
                stateTracker = new StateTrackingPlayer(playUrl, proxyListener);
                stateTracker.setListener(listener);
                try {
                    mediaPlayer.setLooping(false);
					/*地址格式 127.0.0.1:端口/url*/
                    mediaPlayer.openFile(String.format("http://127.0.0.1:%s/%s",
                            stateTracker.getPort(), playUrl), 3);
                    // This second prepare() runs only for callers that passed false, that is,
                    // playVideo.
                    if (!needPrepare)
                        mediaPlayer.prepare();
                } catch (Exception e) {
                    Logger.error(LOG_TAG, e);
                }
            }
        }
    }

    /**
     * Unregisters from events and releases both the player and the proxy. The mediaPlayer
     * reference itself is kept, so ensurePlayer does not build a new one.
     */
    public void release() {
        Logger.debug(LOG_TAG, "destory");
        detachEventHandler();
        loadView.setVisibility(View.GONE);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer.setSurfaceView(null);
        }
        proxyDownListener = null;
        if (stateTracker != null) {
            stateTracker.release();
            stateTracker = null;
        }

    }

    /**
    * 停止播放
    */
    public void stopPlayback() {
        // Unlike release, this keeps the event registration and the player instance; it only calls
        // prepare(), drops the proxy and hides the spinner.
        if (mediaPlayer != null) {
            mediaPlayer.prepare();
        }
        if (stateTracker != null) {
            stateTracker.release();
            stateTracker = null;
        }
        waitProgress.setVisibility(View.GONE);
    }

    /**
     * Hands the seek value to the proxy's stopDownload and drops the reference without calling
     * release on it.
     */
    public void stopDownload(long seek) {
        if (stateTracker != null) {
            Logger.debug(LOG_TAG, "stopDownFile:"+seek);
            stateTracker.stopDownload(seek);
            stateTracker = null;
        }
    }

    /**
     * Lazily builds the player bound to surfaceView; it does nothing once mediaPlayer is set.
     */
    private void ensurePlayer() {
        if(mediaPlayer == null)
            mediaPlayer = PlayerFactory.create(surfaceView, VApplication.getAppContext(), 4, false);
    }

    //开关硬解
    public void setHwDecodeMode(boolean isMulti) {
        mediaPlayer.setMute(isMulti);
    }

    /**
     * Uses the view size cached on first call, or measured now if either cached dimension is zero,
     * then starts the player with those window dimensions.
     */
    private void applySurfaceLayout() {
        mediaPlayer.setScaleMode(2);
        mediaPlayer.setShowBottom(true);
        if(surfaceWidth == 0 || surfaceHeight == 0)
        {
            surfaceWidth  = getWidth();
            surfaceHeight  = getHeight();
        }

        mediaPlayer.setWindowWidth(surfaceWidth);
        mediaPlayer.setWindowHeight(surfaceHeight);
        mediaPlayer.start();
        int surfaceW = mediaPlayer.getWindowWidth();
        int surfaceH = mediaPlayer.getWindowHeight();
        Logger.debug(LOG_TAG, "sufaceLayout width="+surfaceW+" height=" + surfaceH);
    }

    /**
     * Same sequence as applySurfaceLayout but with caller-given sizes, which are not stored in
     * surfaceWidth/surfaceHeight.
     */
    public void setSurfaceViewSize(int w,int h){
        mediaPlayer.setScaleMode(2);
        mediaPlayer.setShowBottom(true);
        mediaPlayer.setWindowWidth(w);
        mediaPlayer.setWindowHeight(h);
        mediaPlayer.start();
    }

    /**
     * The null check keeps repeated play calls from adding messageHandler to the singleton more
     * than once.
     */
    private void attachEventHandler() {
        if (eventHandler == null) {
            eventHandler = EventHandler.getInstance();
            eventHandler.addHandler(messageHandler);
        }
    }

    /**
     * Clearing the field lets the next play call register again.
     */
    private void detachEventHandler() {
        if (eventHandler != null) {
            eventHandler.removeHandler(messageHandler);
            eventHandler = null;
        }
    }

    /**
     * Shows the load image for idle, pause, end, error and playback-end states, and hides it for
     * prepared and playing; any other state leaves it unchanged.
     */
    public void updateLoadingView(){
        AbsMediaPlayer.PlayerState state = mediaPlayer.getState();
        if(state == AbsMediaPlayer.PlayerState.PLAYER_IDLE){
            if(loadView.getVisibility() == View.GONE)
                loadView.setVisibility(View.VISIBLE);
        }
        else if(state == AbsMediaPlayer.PlayerState.PLAYER_PREPARED){
            if(loadView.getVisibility() == View.VISIBLE)
                loadView.setVisibility(View.GONE);
        }
        else if(state == AbsMediaPlayer.PlayerState.PLAYER_PLAYING){
            if(loadView.getVisibility() == View.VISIBLE)
                loadView.setVisibility(View.GONE);
        }
        else if(state == AbsMediaPlayer.PlayerState.PLAYER_PAUSE){
            if(loadView.getVisibility() == View.GONE)
                loadView.setVisibility(View.VISIBLE);
        }
        else if(state == AbsMediaPlayer.PlayerState.PLAYER_END){
            if(loadView.getVisibility() == View.GONE)
                loadView.setVisibility(View.VISIBLE);
        }
        else if(state == AbsMediaPlayer.PlayerState.PLAYER_ERR){
            if(loadView.getVisibility() == View.GONE)
                loadView.setVisibility(View.VISIBLE);
        }
        else if(state == AbsMediaPlayer.PlayerState.PLAYER_PLAYBACK_END){
            if(loadView.getVisibility() == View.GONE)
                loadView.setVisibility(View.VISIBLE);
        }
    }

    public String getPlayingUrl() {
        return playingUrl;
    }

    /**
     * Hiding the button and setting the flag together keeps onClick from pausing when pausing is
     * turned off.
     */
    public void setSupportPause(boolean supportPause) {
        this.supportPause = supportPause;
        pauseButton.setVisibility(supportPause ? VISIBLE : GONE);
    }

    /**
     * The image is loaded only when show is true; with false the existing image is just hidden.
     */
    public void setPlaybackCover(@NonNull String url, boolean show) {
        if (show) {
            Glide.with(context).load(url).diskCacheStrategy(DiskCacheStrategy.RESULT).into(playbackCover);
        }
        playbackCover.setVisibility(show ? VISIBLE : GONE);
    }

    public void setPlayLoop(boolean loop) {
        playLoop = loop;
    }

    public void setPlayCacheBtnBackground(int resId){
        loadView.setBackgroundResource(resId);
    }

    /**
     * Passed to each new StateTrackingPlayer; on completion it posts message 266 to
     * messageHandler.
     */
    private BasePlayer.CompleteCallback proxyListener = new BasePlayer.CompleteCallback() {
        @Override
        public void onComplete() {
            android.os.Message message = android.os.Message.obtain();
            message.what = 266;
            messageHandler.sendMessage(message);
        }
    };
    public DownloadListener getProxyDownListener(){return proxyDownListener;}
    public BasePlayer getProxy(){return stateTracker;}
    public AbsMediaPlayer getMediaPlayer(){return mediaPlayer;}

    /**
     * Callbacks fired after the built-in handling of each of the three clickable views.
     */
    public interface OnPlayClickListener
    {
        void onSurfaceClick(View v,PlaySurfaceView playSurfaceView);
        void onLoadClick(View v,PlaySurfaceView playSurfaceView);
        void onPauseClick(View v,PlaySurfaceView playSurfaceView);
    }
    private OnPlayClickListener onPlayClickListener;
    public void setOnPlayClickListener(OnPlayClickListener listener)
    {
        this.onPlayClickListener = listener;
    }
}
