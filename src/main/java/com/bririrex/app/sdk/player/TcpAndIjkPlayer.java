/*
 * Fronts two players behind one AbsMediaPlayer: a TcpDirectMediaPlayer for live streams and an
 * IjkMediaPlayerAdapter for recorded playback, both drawing on the same SurfaceView. The isLive
 * flag picks the delegate for almost every call, and within this class only openFile's UI-thread
 * step assigns it. When a request changes mode or departs from the last live URL, openFile tears
 * down the active player on a background task, flips the mode on the UI thread and starts playback
 * on a pool thread; otherwise it starts playback directly. Playback URLs are completed against the
 * host given to onMessage and may be routed through a local ProxyServer. A playback error rebuilds
 * the player and reopens the same URL.
 */
package com.bririrex.app.sdk.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;

import com.bririrex.app.sdk.player.cache.MediaCacheManager;
import com.bririrex.app.sdk.player.cache.ProxyServer;
import com.bririrex.app.sdk.utils.AsyncTaskUtil;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.ThreadPoolManager;
import com.bririrex.app.sdk.utils.ThreadUtil;
import com.bririrex.app.sdk.utils.decoder.CacheBitmap;
import com.bririrex.app.sdk.utils.decoder.DecodeInfo;
import com.bririrex.app.sdk.utils.decoder.DecodeListener;

import beltetix.tv.danmaku.ijk.media.player.IMediaPlayer;

import java.util.List;

import org.videolan.libvlc.EventHandler;

/**
 * TCP连接播放器，实时流使用TcpDirectMediaPlayer，回放使用IjkMediaPlayerAdapter
 */
public class TcpAndIjkPlayer extends AbsMediaPlayer implements PlayerCallback,DecodeListener{
    /**
     * True while live mode is active, so that hwPlayer rather than swPlayer receives delegated
     * calls.
     */
    public boolean isLive = true;// 是否取实时流
    /**
     * When true, playback URLs are redirected through a local ProxyServer and MediaCacheManager
     * caches are cleared on playback opens; startPlayback creates the proxy lazily if none exists.
     */
    public boolean useProxy = false;
    /**
     * URLs with this prefix already point at the loopback proxy and are passed through without
     * rewriting.
     */
    public String localHost = "http://127.0.0.1";
    /**
     * Prefix test for an absolute URL; anything not starting with it is treated as a path relative
     * to serverHost, and https URLs also match it.
     */
    public String scheme = "http";
    private TcpDirectMediaPlayer hwPlayer;
    private AbsMediaPlayer swPlayer;
    /**
     * Absolute URL of the last playback request, after host completion but before proxy rewriting;
     * read by onFinished and reopened on error.
     */
    private String currentUrl = "";
    /**
     * Set by onMediaListReady and handed to MediaCacheManager when a playback URL is opened
     * directly with useProxy on.
     */
    private List<? extends MediaInfo> mediaSources;
    private ProxyServer proxyServer;
    /**
     * Last URL opened in live mode. It is only ever assigned a requested URL and never reset, so
     * once set, any request for a different URL takes the asynchronous switch path in openFile.
     */
    private String liveUrl = "";
    private String serverHost = "";//服务器主机:端口
    /**
     * Incremented by every openFile call; asynchronous steps compare their captured value with it
     * and give up when a newer request has arrived.
     */
    private int requestId = 0;//取消请求标识
    /**
     * Kept so the same completion handler can be attached to replacement players.
     */
    private IMediaPlayer.OnCompletionListener completionListener;
    /**
     * Both inner players share one SurfaceView. Completion and error events from the playback
     * player are wired here; switchDecoder wires completion again on the player it builds.
     */
    public TcpAndIjkPlayer(SurfaceView surfaceView, Context context) {
        super(surfaceView, context);
        hwPlayer = new TcpDirectMediaPlayer(surfaceView, context,true);
        swPlayer = new IjkMediaPlayerAdapter(surfaceView, context);
        swPlayer.setScalable(true);
        if(swPlayer instanceof IjkMediaPlayerAdapter){
            IjkMediaPlayerAdapter ijkMediaPlayer = (IjkMediaPlayerAdapter)swPlayer;
            ijkMediaPlayer.setOnCompletionListener(completionListener = new IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(IMediaPlayer mp) {
                    onFinished();
                }
            });
            //设置异常监听器
            ijkMediaPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(IMediaPlayer mp, int what, int extra) {
                    // The error is consumed (true is returned) after the current URL has been
                    // rebuilt and reopened in playback mode.
                    retryWithSoftDecode();
                    return true;
                }
            });
        }else {
            swPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    onFinished();
                }
            });
            swPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    //切换一次解码,reset上一个播放状态
                    retryWithSoftDecode();
                    return true;
                }
            });
        }
        if(useProxy){
            proxyServer = new ProxyServer();
            proxyServer.init();
            proxyServer.start();
        }
    }

    @Override
    public void setShowBottom(boolean isShow){
        // Forwarded to both players so the setting already holds whichever mode becomes active
        // later.
        super.setShowBottom(isShow);
        if(hwPlayer != null){
            hwPlayer.setShowBottom(isShow);
        }
        if(swPlayer != null){
            swPlayer.setShowBottom(isShow);
        }
    }

    public TcpAndIjkPlayer(SurfaceView surfaceView, Context context,boolean initisLive) {
        this(surfaceView, context);
        // Runs the full two-argument setup first; the flag then goes into the inherited
        // initialized field, while isLive keeps its default of true.
        this.initialized = initisLive;
    }

    @Override
    public void onFinished(){
        // Reports the end of an item through the libvlc EventHandler with code 4098, carrying the
        // file name of currentUrl under the key "url".
        Bundle bundle = new Bundle();
        String name = FileUtils.getFileName(currentUrl);
        bundle.putString("url",name);
        Logger.debug("TcpAndIjkPlayerLib","the url is end ,switch next,cur is:"+name);
        EventHandler.getInstance().callback(4098, bundle);
    }
    
    private void retryWithSoftDecode(){
        // Turns on debug logging, rebuilds the playback player, then reopens currentUrl as
        // playback (playType 1, isOpenFile false). Because currentUrl is already absolute,
        // startPlayback does not prepend the host again; with isLive false and no differing
        // liveUrl the reopen takes the direct path, otherwise the asynchronous switch.
        PlayerConfig.enableDebug = true;//立即打开播放日志开关
        switchDecoder(true);
        try {
            openFile(currentUrl, 1, false);
        } catch (PlayerException e) {
            Logger.error("TcpAndIjkPlayerLib", e);
        }
    }
    
    @Override
    public void stop() {
        if (isLive) {
            hwPlayer.stop();
        } else {
            swPlayer.stop();
        }
    }

    /** 是否切换至软件解码 */
    private void switchDecoder(boolean useSoft) {
        // useSoft is only logged; the replacement is always a new IjkMediaPlayerAdapter, made
        // after the old one is released. stop() acts on the current mode, so in live mode it stops
        // hwPlayer, not the new player.
        Logger.debug("TcpAndIjkPlayerLib", "playback switch to softdecode?" + useSoft);
        swPlayer.release();
        swPlayer = new IjkMediaPlayerAdapter(surfaceView, context);
        swPlayer.setScalable(true);
        ((IjkMediaPlayerAdapter) swPlayer).setOnCompletionListener(completionListener);
        surfaceView.setVisibility(View.GONE);
        stop();
        surfaceView.setVisibility(View.VISIBLE);
    }

    @Override
    public synchronized int openFile(final String url, final int playType, final boolean isOpenFile) {
        // The captured seq ties the asynchronous steps below to this call; a later openFile
        // increments requestId and makes them return early.
        final int seq = ++requestId;
        Logger.debug("TcpAndIjkPlayerLib", "set media:" + url+",is live:"+isLive+",playType:"+playType);
        // playType 0 means live; any other value means playback.
        final boolean isLiveP = playType==0;
        // Takes the asynchronous path when the mode changes, or when a live URL has been played
        // and url differs from it. Example: after live URL A, openFile(B, 1) switches; openFile(A,
        // 0) with isLive true goes straight to startPlayback.
        if (isLive != isLiveP || (!TextUtils.isEmpty(liveUrl.trim()) && !liveUrl.equals(url))) {
            AsyncTaskUtil.execute(new AsyncTask<Object, Void, Void>() {
                protected Void doInBackground(Object... params) {
                    if(seq != requestId) return null;
                    // Tears down the player of the old mode: a live player with hardware decoding
                    // is released, any other live player is only prepared; a playback player is
                    // released after the proxy cache is cleared.
                    if (isLive) {
                        if(hwPlayer.decoder != null && hwPlayer.decoder.isHwDecode()){
                            hwPlayer.release();
                        }else{
                            hwPlayer.prepare();
                        }
                    } else {
                        if (useProxy) {
                            MediaCacheManager.getInstance().clearCache();
                        }
                        swPlayer.release();
                    }
                    // Both players' callbacks are detached from the shared SurfaceHolder,
                    // whichever mode was torn down.
                    hwPlayer.surfaceView.getHolder().removeCallback(hwPlayer.surfaceCallback);
                    swPlayer.surfaceView.getHolder().removeCallback(swPlayer.surfaceCallback);
                    return null;
                }

                protected void onPostExecute(Void result) {
                    // Runs on the UI thread; checked again because another openFile may have
                    // arrived during the background step.
                    if(seq != requestId) return;
                    // The mode flips before stop(), so stop() already targets the new mode's
                    // player.
                    isLive = isLiveP;
                    surfaceView.setVisibility(View.GONE);
                    stop();
                    surfaceView.setVisibility(View.VISIBLE);
                    // startPlayback runs on a pool thread; openFile has already returned 0 by
                    // then.
                    ThreadPoolManager.submitTask(new NamedTask("set_media") {
                        @Override
                        public void execute() {
                            try {
                                startPlayback(url, playType, isOpenFile);
                            } catch (PlayerException e) {
                                Logger.error("TcpAndIjkPlayerLib", e);
                            }
                        }
                    });
                }
            });
        } else {
            // Same mode and no conflicting live URL: a playback open refreshes the cache sources,
            // releases the current player and waits 100 ms, all on the caller's thread while this
            // method's lock is held.
            if(!isLive){
                if (useProxy) {
                    MediaCacheManager.getInstance().setSources(mediaSources);
                    MediaCacheManager.getInstance().clearCache();
                }
                swPlayer.release();
                ThreadUtil.sleep(100L);
            }
            startPlayback(url, playType, isOpenFile);
        }
        // 0 is returned on both paths and does not mean playback started; failures appear only in
        // listeners or logs.
        return 0;
    }

    @Override
    public int openFile(String url, int playType) {
        return openFile(url, playType, true);
    }

    @Override
    public void onMediaListReady(List<? extends MediaInfo> allFiles) {
        mediaSources = allFiles;
    }

    @Override
    public void onMessage(String host) {
        this.serverHost = host;
    }

    @Override
    public int getVisibleHeight() {
        // Size getters read fields of the active delegate directly.
        return isLive ? hwPlayer.visibleHeight : swPlayer.visibleHeight;
    }

    @Override
    public int getVisibleWidth() {
        return isLive ? hwPlayer.visibleWidth : swPlayer.visibleWidth;
    }

    @Override
    public int getVideoWidth() {
        return isLive ? hwPlayer.videoWidth : swPlayer.videoWidth;
    }

    @Override
    public int getVideoHeight() {
        return isLive ? hwPlayer.videoHeight : swPlayer.videoHeight;
    }

    private void startPlayback(String url, int playType, Boolean isOpenFile) {
        if (isLive) {
            // Live URLs are recorded as liveUrl and passed to hwPlayer unchanged.
            liveUrl = url;
            hwPlayer.openFile(url, playType);
        } else {
            // 相对路径补全为服务器地址
            currentUrl = url;
            if(!currentUrl.startsWith(scheme)){
                url = "http://"+serverHost+"/"+url;
                currentUrl = url;
            }
            if (useProxy && !url.startsWith(localHost)) {
                // 通过本地代理回放，url中带上文件名
                String name = FileUtils.getFileName(url);
                if (proxyServer == null) {
                    proxyServer = new ProxyServer();
                    proxyServer.init();
                    proxyServer.start();
                }
                proxyServer.setProxyHost(serverHost);
                url =  String.format("http://127.0.0.1:%s/%s", proxyServer.getPort(),"---" + name);
            }
            swPlayer.openFile(url, playType, isOpenFile);
        }
    }

    @Override
    public PlayerState getState() {
        return isLive ? hwPlayer.getState() : swPlayer.getState();
    }

    @Override
    public long getDuration() {
        // Always 0, whichever player is active.
        return 0;
    }

    @Override
    public void seekTo(long time) {
        if (!isLive) {
            swPlayer.seekTo(time);
        } else {
            hwPlayer.seekTo(time);
        }
    }

    @Override
    public void pause() {
        Logger.debug("TcpAndIjkPlayerLib", "lib play");
        if (!isLive) {
            swPlayer.pause();
        } else {
            hwPlayer.pause();
        }
        state = PlayerState.PLAYER_PLAYING;
    }

    @Override
    public void resume() {
        Logger.debug("TcpAndIjkPlayerLib", "lib pause");
        if (!isLive) {
            swPlayer.resume();
        } else {
            hwPlayer.resume();
        }
        state = PlayerState.PLAYER_PAUSE;
    }

    @Override
    public void prepare() {
        if (isLive) {
            hwPlayer.prepare();
        } else {
            swPlayer.prepare();
        }
        state = PlayerState.PLAYER_STOP;
    }

    @Override
    public void release() {
        // Releases both players regardless of mode and shuts the proxy down; a later proxied
        // playback open starts a fresh one.
        hwPlayer.release();
        swPlayer.release();
        if (proxyServer != null) {
            proxyServer.stop();
            proxyServer = null;
        }
        state = PlayerState.PLAYER_END;
    }

    @Override
    public boolean isPlaying() {
        return isLive ? hwPlayer.isPlaying() : swPlayer.isPlaying();
    }

    @Override
    public boolean isPaused() {
        return isLive ? hwPlayer.isPaused() : swPlayer.isPaused();
    }

    @Override
    public boolean open(String url) {
        return isLive ? hwPlayer.open(url) : swPlayer.open(url);
    }

    @Override
    public long getPosition() {
        return isLive ? hwPlayer.getPosition() : swPlayer.getPosition();
    }

    @Override
    public void onFrameSize(DecodeInfo decodeInfo) {
        if (isLive) {
            // Decoder output is forwarded only in live mode and dropped during playback.
            hwPlayer.onFrameSize(decodeInfo);
        }
    }

    @Override
    public void onPicture(CacheBitmap bitmap) {
        if (isLive) {
            hwPlayer.onPicture(bitmap);
        }
    }

    @Override
    public void applyScale(int mode) {
        if (isLive) {
            hwPlayer.applyScale(mode);
        }
    }

    @Override
    public void setDefaultMode(int scaleMode) {
        // Stored in the inherited defaultMode and copied into both players so a later mode switch
        // keeps it.
        defaultMode = scaleMode;
        if(hwPlayer != null){
            hwPlayer.setDefaultMode(scaleMode);
        }
        if(swPlayer != null){
            swPlayer.setDefaultMode(scaleMode);
        }
    }

    @Override
    public void setScaleMode(int scaleMode) {
        super.setScaleMode(scaleMode);
        if(hwPlayer != null){
            hwPlayer.setScaleMode(scaleMode);
        }
        if(swPlayer != null){
            swPlayer.setScaleMode(scaleMode);
        }
    }

    @Override
    public void setWindowWidth(int windowWidth) {
        super.setWindowWidth(windowWidth);
        if(hwPlayer != null){
            hwPlayer.setWindowWidth(windowWidth);
        }
        if(swPlayer != null){
            swPlayer.setWindowWidth(windowWidth);
        }
    }

    @Override
    public void setWindowHeight(int windowHeight) {
        super.setWindowHeight(windowHeight);
        if(hwPlayer != null){
            hwPlayer.setWindowHeight(windowHeight);
        }
        if(swPlayer != null){
            swPlayer.setWindowHeight(windowHeight);
        }
    }

    @Override
    public void setSurfaceView(SurfaceView surfaceView) {
        super.setSurfaceView(surfaceView);
        if(hwPlayer != null){
            hwPlayer.setSurfaceView(surfaceView);
        }
        if(swPlayer != null){
            swPlayer.setSurfaceView(surfaceView);
        }
    }

    @Override
    public int getRate(){
        // Rate, speed factor and volume come from the playback player even in live mode, and are 0
        // when it is not an IjkMediaPlayerAdapter.
        if(swPlayer != null){
            if(swPlayer instanceof IjkMediaPlayerAdapter){
                return ((IjkMediaPlayerAdapter)swPlayer).getRate();
            }
        }
        return 0;
    }

    @Override
    public void setMute(boolean mute){
        // Mutes only the playback player; the live player is not affected.
        if(swPlayer != null){
            if(swPlayer instanceof IjkMediaPlayerAdapter){
                ((IjkMediaPlayerAdapter)swPlayer).setMute(mute);
            }
        }
    }

    @Override
    public float getSpeedFactor(){
        if(swPlayer != null){
            if(swPlayer instanceof IjkMediaPlayerAdapter){
                return ((IjkMediaPlayerAdapter)swPlayer).getSpeedFactor();
            }
        }
        return 0;
    }

    @Override
    public float getVolume(){
        if(swPlayer != null){
            if(swPlayer instanceof IjkMediaPlayerAdapter){
                return ((IjkMediaPlayerAdapter)swPlayer).getVolume();
            }
        }
        return 0;
    }

    @Override
    public void setMediaCodecOption(int displayMode){
        if(swPlayer != null){
            // Passed to the playback player only.
            swPlayer.setMediaCodecOption(displayMode);
        }
    }
}
