/*
 * Combines a TcpDirectMediaPlayer for live streams with a NativePlayer for recorded playback on
 * one shared SurfaceView, routing most calls by the isLive flag. openFile either opens directly or
 * runs a three-stage switch: teardown of the active player in an AsyncTask background step, a mode
 * flip and surface reset on the UI thread, then startPlayback on a pool thread, each stage dropped
 * if a newer request has arrived. Playback URLs are completed against the host reported via
 * onMessage and optionally pointed at a local ProxyServer. A playback error rebuilds the
 * NativePlayer and reopens the current URL, and completion is reported as event 4098.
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

import java.util.List;

import org.videolan.libvlc.EventHandler;

/**
 * TCP连接播放器，实时流使用TcpDirectMediaPlayer，回放使用NativePlayer
 */
public class TcpAndMediaPlayer extends AbsMediaPlayer implements PlayerCallback,DecodeListener{
    /**
     * Chooses the delegate: hwPlayer when true, swPlayer otherwise; this class changes it only in
     * openFile's UI-thread step.
     */
    public boolean isLive = true;// 是否取实时流
    /**
     * Turns on proxy routing and cache clearing for playback; the ProxyServer is built on demand
     * in startPlayback.
     */
    public boolean useProxy = false;
    public String localHost = "http://127.0.0.1";
    public String scheme = "http";
    private TcpDirectMediaPlayer hwPlayer;
    private AbsMediaPlayer swPlayer;
    /**
     * Last playback URL in absolute form; reused by onFinished and by the error retry.
     */
    private String currentUrl = "";
    private List<? extends MediaInfo> mediaSources;
    private ProxyServer proxyServer;
    private MediaPlayer.OnCompletionListener completionListener;
    /**
     * Set only from a live request's URL and never cleared; a non-empty value differing from the
     * next url forces the switch path in openFile.
     */
    private String liveUrl = "";
    private String serverHost = "";//服务器主机:端口
    /**
     * Request counter; stale asynchronous steps compare against it and quit.
     */
    private int requestId = 0;//取消请求标识
    /**
     * Listeners are set here; the completion one is kept in a field. switchDecoder attaches it to
     * the new NativePlayer it builds, so completion events from the replacement stay wired; the
     * decoder is switched once, so a further error reaches NativePlayer's own handling (4097).
     */
    public TcpAndMediaPlayer(SurfaceView surfaceView, Context context) {
        super(surfaceView, context);
        hwPlayer = new TcpDirectMediaPlayer(surfaceView, context,true);
        swPlayer = new NativePlayer(surfaceView, context);
        swPlayer.setOnCompletionListener(completionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onFinished();
            }
        });
        swPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                //切换一次解码,reset上一个播放状态
                PlayerConfig.enableDebug = true;//立即打开播放日志开关
                // Reopens currentUrl as playback (playType 1, isOpenFile false); since it is
                // already absolute, no host is prepended again.
                switchDecoder(true);
                try {
                    openFile(currentUrl, 1, false);
                } catch (PlayerException e) {
                    Logger.error("TcpAndMediaPlayerLib", e);
                }
                return true;
            }
        });
        if(useProxy){
            proxyServer = new ProxyServer();
            proxyServer.init();
            proxyServer.start();
        }
    }

    public TcpAndMediaPlayer(SurfaceView surfaceView, Context context,boolean initisLive) {
        this(surfaceView, context);
        // Performs the full setup, then stores the flag in the inherited initialized field; isLive
        // stays true.
        this.initialized = initisLive;
    }

    @Override
    public void onFinished(){
        // Sends event 4098 through the libvlc EventHandler with the file name of currentUrl under
        // "url".
        Bundle bundle = new Bundle();
        String name = FileUtils.getFileName(currentUrl);
        bundle.putString("url",name);
        Logger.debug("TcpAndMediaPlayerLib","the url is end ,switch next,cur is:"+name);
        EventHandler.getInstance().callback(4098, bundle);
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
        // useSoft only appears in the log. The old NativePlayer is released before its replacement
        // is created; stop() then acts on the current mode, so in live mode it stops hwPlayer.
        Logger.debug("TcpAndMediaPlayerLib", "playback switch to softdecode?" + useSoft);
        swPlayer.release();
        swPlayer = new NativePlayer(surfaceView, context);
        swPlayer.setOnCompletionListener(completionListener);
        surfaceView.setVisibility(View.GONE);
        stop();
        surfaceView.setVisibility(View.VISIBLE);
    }

    @Override
    public synchronized int openFile(final String url, final int playType, final boolean isOpenFile) {
        // Each call claims a new sequence number, which invalidates the pending steps of any
        // earlier call.
        final int seq = ++requestId;
        Logger.debug("TcpAndMediaPlayerLib", "set media:" + url+",is live:"+isLive+",playType:"+playType);
        final boolean isLiveP = playType==0;
        // Example: isLive true and liveUrl A; openFile(B, 1) differs in mode and URL and switches
        // asynchronously, while openFile(A, 0) opens directly.
        if (isLive != isLiveP || (!TextUtils.isEmpty(liveUrl.trim()) && !liveUrl.equals(url))) {
            AsyncTaskUtil.execute(new AsyncTask<Object, Void, Void>() {
                protected Void doInBackground(Object... params) {
                    if(seq != requestId) return null;
                    // Teardown follows the old mode: live with hardware decoding is released,
                    // other live decoding only prepared; playback clears the proxy cache and
                    // releases swPlayer.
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
                    hwPlayer.surfaceView.getHolder().removeCallback(hwPlayer.surfaceCallback);
                    swPlayer.surfaceView.getHolder().removeCallback(swPlayer.surfaceCallback);
                    return null;
                }

                protected void onPostExecute(Void result) {
                    // Checked again on the UI thread, since a newer request may have arrived
                    // during teardown.
                    if(seq != requestId) return;
                    // Flipping isLive before stop() makes stop() target the new mode's player.
                    isLive = isLiveP;
                    surfaceView.setVisibility(View.GONE);
                    stop();
                    surfaceView.setVisibility(View.VISIBLE);
                    // Playback start moves to a pool thread; the caller has already received 0.
                    ThreadPoolManager.submitTask(new NamedTask("set_media") {
                        @Override
                        public void execute() {
                            try {
                                startPlayback(url, playType, isOpenFile);
                            } catch (PlayerException e) {
                                Logger.error("TcpAndMediaPlayerLib", e);
                            }
                        }
                    });
                }
            });
        } else {
            // Direct path: a playback reopen refreshes the cache sources, releases swPlayer and
            // pauses 100 ms on the calling thread, holding this object's lock throughout.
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
        // Dimension getters read the active delegate's fields without calling into it.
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
                if (proxyServer == null) {
                    proxyServer = new ProxyServer();
                    proxyServer.init();
                    proxyServer.start();
                }
                // 通过本地代理回放，url中带上文件名
                String name = FileUtils.getFileName(url);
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
        // Always 0.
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
        Logger.debug("TcpAndMediaPlayerLib", "lib play");
        if (!isLive) {
            swPlayer.pause();
        } else {
            hwPlayer.pause();
        }
        state = PlayerState.PLAYER_PLAYING;
    }

    @Override
    public void resume() {
        Logger.debug("TcpAndMediaPlayerLib", "lib pause");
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
        // Both players are released whatever the mode, and the proxy is stopped and dropped so a
        // later proxied open makes a new one.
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
        // Decoder callbacks reach hwPlayer only in live mode and are dropped during playback.
        if (isLive) {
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
        // Stored in the inherited defaultMode and pushed to both players, so the setting survives
        // a mode switch.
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
        // Like the other setters, both players get the value whether or not they are active.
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
}
