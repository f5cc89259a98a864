/*
 * Plays media through one of two players: an RTSP-based player for live streams and an ijk-based
 * adapter for on-demand URLs, chosen by the isLive flag. openFile decides whether the mode or the
 * live URL changes. If so, it tears down the current player asynchronously, guarded by a request
 * sequence number. Otherwise it plays directly after a fixed delay. playUrl then builds the final
 * URL, optionally routed through a lazily started local proxy. Playback queries and controls go to
 * whichever player isLive selects, while layout settings go to both. Decode and playlist callbacks
 * arrive through the two interfaces this class implements.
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
 * Acts as a PlayerCallback, receiving the media list and the host string, and as a DecodeListener,
 * receiving frame-size and picture events that only matter in live mode.
 */
public class DualPlayer extends AbsMediaPlayer implements com.bririrex.app.sdk.player.PlayerCallback, DecodeListener {
    /**
     * Used whenever isLive is true; it is muted at construction and setMute never unmutes it.
     */
    private RtspIjkPlayer rtspPlayer;
    /**
     * This reference is replaced by switchToSoftDecode, so callers must not cache it.
     */
    private AbsMediaPlayer ijkPlayer;
    /**
     * Last on-demand URL after host prefixing; onFinished reports it and retryWithSoftDecode
     * reopens it.
     */
    private String currentUrl = "";
    /**
     * Stays empty until the first live play, so before that a live request in live mode takes the
     * direct path in openFile.
     */
    private String liveUrl = "";
    private List<? extends MediaInfo> mediaList;
    private ProxyServer proxyServer;
    /**
     * Starts true, so the first on-demand request (playType other than 0) takes the asynchronous
     * switch path.
     */
    public boolean isLive = true;
    public boolean useProxy = false;
    /**
     * URLs already starting with this prefix are passed to the player without proxy rewriting.
     */
    public String localUrlPrefix = "http://127.0.0.1";
    /**
     * A URL not starting with this string is treated as a path on host; "https" URLs also match.
     */
    public String scheme = "http";
    private String host = "";
    /**
     * Kept so switchToSoftDecode can attach the same completion handler to the replacement
     * adapter.
     */
    private IMediaPlayer.OnCompletionListener completionListener;

    public DualPlayer(SurfaceView surfaceView, Context context) {
        super(surfaceView, context);
        rtspPlayer = new RtspIjkPlayer(surfaceView, context);
        rtspPlayer.setMute(true);
        ijkPlayer = new IjkMediaPlayerAdapter(surfaceView, context);
        ijkPlayer.setScalable(true);
        if(ijkPlayer instanceof IjkMediaPlayerAdapter) {
            IjkMediaPlayerAdapter ijkPlayer1 = (IjkMediaPlayerAdapter)ijkPlayer;
            // The assignment inside the call stores the listener in the field while registering
            // it.
            ijkPlayer1.setOnCompletionListener(completionListener = new IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(IMediaPlayer mp) {
                    Logger.debug("RtspAndIjkPlayerLib", "player --onCompletioned--");
                    onFinished();
                }
            });
            ijkPlayer1.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(IMediaPlayer mp, int what, int extra) {
                    Logger.error("RtspAndIjkPlayerLib", "player err:" + what + ",extra:" + extra);
                    // Returning true marks the error as handled; the retry rebuilds the adapter
                    // and reopens currentUrl as on-demand.
                    retryWithSoftDecode();
                    return true;
                }
            });
        } else {
            ijkPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    onFinished();
                }
            });
            ijkPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    return true;
                }
            });
        }

        // useProxy is still false when the constructor runs, so the proxy is never created here;
        // when useProxy is set to true afterwards, playUrl creates it on first use.
        if (useProxy) {
            proxyServer = new ProxyServer();
            proxyServer.init();
            proxyServer.start();
        }
    }

    @Override
    public void setShowBottom(boolean isShowBottom) {
        super.setShowBottom(isShowBottom);
        if (null != rtspPlayer) {
            rtspPlayer.setShowBottom(isShowBottom);
        }

        if (null != ijkPlayer) {
            ijkPlayer.setShowBottom(isShowBottom);
        }
    }

    @Override
    public void onFinished() {
        // Only the file-name part of currentUrl is sent, under the key "url", with event code
        // 4098.
        Bundle data = new Bundle();
        String url = FileUtils.getFileName(currentUrl);
        data.putString("url", url);
        Logger.debug("RtspAndIjkPlayerLib", "the url is end ,switch next,cur is:" + url);
        EventHandler.getInstance().callback(4098, data);
    }


    private void retryWithSoftDecode() {
        // PlayerConfig.enableDebug is a static field, so this turns debugging on for every player
        // in the process.
        PlayerConfig.enableDebug = true;
        switchToSoftDecode(true);
        try {
            if (false) {
                throw (PlayerException) null;
            }
            // playType 1 is not 0, so this is opened as on-demand; which path openFile takes
            // depends on isLive and liveUrl at that moment.
            openFile(currentUrl, 1, false);
        } catch (PlayerException e) {
            Logger.logException("RtspAndIjkPlayerLib", e);
        }
    }


    @Override
    public void stop() {
        // Only the player of the current mode is stopped; the other one is left as is.
        if (isLive) {
            rtspPlayer.stop();
        } else {
            ijkPlayer.stop();
        }
    }

    private void switchToSoftDecode(boolean enable) {
        Logger.debug("RtspAndIjkPlayerLib", "playback switch to softdecode?" + enable);
        // The old adapter is released before a new one is created on the same surface.
        ijkPlayer.release();
        //IJKPlayer需要mediaPlay就把原有的释放掉，然后重新创建一个
        ijkPlayer = new IjkMediaPlayerAdapter(surfaceView, context);
        ijkPlayer.setScalable(true);
        // Only completion is wired again: the soft decode is tried once, so a further error
        // reaches the adapter's own handling and is reported as unsupported (4097).
        ((IjkMediaPlayerAdapter) ijkPlayer).setOnCompletionListener(completionListener);
        // Setting a SurfaceView to GONE and back to VISIBLE makes Android destroy and recreate its
        // surface, so surface callbacks fire again for whichever player draws next.
        surfaceView.setVisibility(View.GONE);
        // stop() picks its target by isLive, so in live mode this stops the RTSP player, not the
        // new adapter.
        stop();
        surfaceView.setVisibility(View.VISIBLE);
    }

    /**
     * Counter that only grows; each openFile call takes the next value, and the asynchronous
     * stages compare against it to drop stale requests.
     */
    private int requestSeq = 0;

    @Override
    public synchronized int openFile(final String url, final int playType, final boolean autoStart) {
        // Example: two calls in quick succession get seq 1 and 2; when the first call's background
        // step runs, requestSeq is already 2, so it returns early.
        final int seq = ++requestSeq;
        Logger.debug("RtspAndIjkPlayerLib", "set media:" + url + ",is live:" + isLive + ",playType:" + playType);
        // playType 0 means live; any other value means on-demand.
        final boolean live = playType == 0;
        // Takes the slow asynchronous path when the mode changes or a live URL is already set and
        // differs from the new one. The comparison is by content.
        if ((isLive != live) || (!TextUtils.isEmpty(liveUrl.trim()) && !liveUrl.equals(url))) {
            // The background step releases the on-demand player and detaches surface callbacks.
            // onPostExecute runs on the main thread, where the surface is toggled. playUrl finally
            // runs on a pool thread.
            AsyncTaskUtil.execute(new AsyncTask<Object, Void, Void>() {
                @Override
                protected Void doInBackground(Object... params) {
                    // a newer setMedia call has superseded this one
                    if (seq != requestSeq) {
                        return null;
                    }
                    Logger.debug("RtspAndIjkPlayerLib", "player --curIsLive " + isLive);
                    // isLive still holds the old mode here, so the ijk player is released only
                    // when leaving on-demand playback.
                    if (!isLive) {
                        if (useProxy) {
                            MediaCacheManager.getInstance().clearCache();
                        }
                        ijkPlayer.release();
                    }
                    // Both players' callbacks are removed so neither reacts while the surface is
                    // destroyed and recreated.
                    rtspPlayer.surfaceView.getHolder().removeCallback(rtspPlayer.surfaceCallback4);
                    ijkPlayer.surfaceView.getHolder().removeCallback(ijkPlayer.surfaceCallback);
                    return null;
                }

                @Override
                protected void onPostExecute(Void o) {
                    // Checked again because a newer request may have arrived between the
                    // background step and this callback.
                    if (seq != requestSeq) {
                        return;
                    }
                    // isLive changes only here, before stop(), so getters keep reporting the old
                    // mode until this point and stop() targets the new mode's player.
                    isLive = live;
                    surfaceView.setVisibility(View.GONE);
                    stop();
                    surfaceView.setVisibility(View.VISIBLE);
                    // No sequence check runs inside this task, so once submitted it plays even if
                    // a newer request follows.
                    ThreadPoolManager.submitTask(new NamedTask("set_media") {
                        @Override
                        public void execute() {
                            try {
                                if (false) {
                                    throw (PlayerException) null;
                                }
                                playUrl(url, playType, autoStart);
                            } catch (PlayerException e) {
                                Logger.logException("RtspAndIjkPlayerLib", e);
                            }
                        }
                    });
                }
            });
        } else {
            // Direct path: runs on the caller's thread while holding this object's lock, so
            // concurrent openFile calls wait for it.
            if (!isLive) {
                if (useProxy) {
                    // mediaList is whatever onMediaListReady last delivered, or null before that.
                    MediaCacheManager.getInstance().setSources(mediaList);
                    MediaCacheManager.getInstance().clearCache();
                }
                ijkPlayer.release();
                ThreadUtil.sleep(100);
            }
            // The caller is blocked for 3 s in live mode and 3.1 s in on-demand mode before
            // playback starts.
            ThreadUtil.sleep(3000);
            playUrl(url, playType, autoStart);
        }
        // Returns 0 on both paths; failures are only logged.
        return 0;
    }

    @Override
    public int openFile(final String mrl, final int playType) {
        // Always opens with autoStart enabled.
        return openFile(mrl, playType, true);
    }

    @Override
    public void onMediaListReady(List<? extends MediaInfo> mediaInfos) {
        this.mediaList = mediaInfos;
    }

    @Override
    public void onMessage(String message) {
        // Any message is taken as the host for relative URLs and for the proxy.
        this.host = message;
    }

    @Override
    public int getVisibleHeight() {
        // The size getters read fields of the active player, and during an asynchronous switch
        // that is still the old one.
        return isLive ? rtspPlayer.visibleHeight : ijkPlayer.visibleHeight;
    }

    @Override
    public int getVisibleWidth() {
        return isLive ? rtspPlayer.visibleWidth : ijkPlayer.visibleWidth;
    }

    @Override
    public int getVideoWidth() {
        return isLive ? rtspPlayer.videoWidth : ijkPlayer.videoWidth;
    }

    @Override
    public int getVideoHeight() {
        return isLive ? rtspPlayer.videoHeight : ijkPlayer.videoHeight;
    }

    private void playUrl(String url, int playType, Boolean autoStart) {
        if (isLive) {
            // Recording the live URL makes a later request for a different live URL take the
            // asynchronous path.
            liveUrl = url;
            rtspPlayer.openFile(url, playType);
        } else {
            currentUrl = url;
            if (!currentUrl.startsWith(scheme)) {
                currentUrl = "http://" + host + "/" + url;
                url = currentUrl;
            }
            if (useProxy && !url.startsWith(localUrlPrefix)) {
                String originalUrl = FileUtils.getFileName(url);
                // The proxy is started once and reused until release() stops it and clears the
                // field.
                if (proxyServer == null) {
                    proxyServer = new ProxyServer();
                    proxyServer.init();
                    proxyServer.start();
                }
                // The proxy host is updated on each call, so a host received later through
                // onMessage takes effect.
                proxyServer.setProxyHost(host);
                url = String.format("http://127.0.0.1:%s/%s", proxyServer.getPort(), "---" + originalUrl);
            }
            ijkPlayer.openFile(url, playType, autoStart);
        }
    }

    @Override
    public AbsMediaPlayer.PlayerState getState() {
        return isLive ? rtspPlayer.getState() : ijkPlayer.getState();
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public void seekTo(long time) {
        // Seeking goes to the player of the current mode only.
        if (!isLive) {
            ijkPlayer.seekTo(time);
        } else {
            rtspPlayer.seekTo(time);
        }
    }

    @Override
    public void pause() {
        Logger.debug("RtspAndIjkPlayerLib", "lib play");
        if (!isLive) {
            ijkPlayer.pause();
        } else {
            rtspPlayer.pause();
        }
        state = AbsMediaPlayer.PlayerState.PLAYER_PLAYING;
    }

    @Override
    public void resume() {
        Logger.debug("RtspAndIjkPlayerLib", "lib pause");
        if (!isLive) {
            ijkPlayer.resume();
        } else {
            rtspPlayer.resume();
        }
        state = AbsMediaPlayer.PlayerState.PLAYER_PAUSE;
    }

    @Override
    public void prepare() {
        if (isLive) {
            rtspPlayer.prepare();
        } else {
            ijkPlayer.prepare();
        }
        state = AbsMediaPlayer.PlayerState.PLAYER_STOP;
    }

    @Override
    public void release() {
        // Both players are released whatever the mode; clearing proxyServer lets a later playUrl
        // start a new proxy.
        rtspPlayer.release();
        ijkPlayer.release();
        if (proxyServer != null) {
            proxyServer.stop();
            proxyServer = null;
        }
        state = AbsMediaPlayer.PlayerState.PLAYER_END;
    }

    @Override
    public boolean isPlaying() {
        return isLive ? rtspPlayer.isPlaying() : ijkPlayer.isPlaying();
    }

    @Override
    public boolean isPaused() {
        return isLive ? rtspPlayer.isPaused() : ijkPlayer.isPaused();
    }

    @Override
    public boolean open(String address) {
        return isLive ? rtspPlayer.open(address) : ijkPlayer.open(address);
    }

    @Override
    public long getPosition() {
        return isLive ? rtspPlayer.getPosition() : ijkPlayer.getPosition();
    }

    @Override
    public void onFrameSize(DecodeInfo decodeInfo) {
        // A frame-size report from the decoder starts the RTSP player in live mode and is ignored
        // otherwise.
        if (isLive) {
            rtspPlayer.start();
        }
    }

    @Override
    public void onPicture(CacheBitmap picture) {
        // Decoded bitmaps are forwarded only in live mode.
        if (isLive) {
            rtspPlayer.onPicture(picture);
        }
    }

    @Override
    public void applyScale(int modeBack) {
        // Scale changes apply only to the RTSP player, and only while live.
        if (isLive) {
            rtspPlayer.applyScale(modeBack);
        }
    }

    @Override
    public void setDefaultMode(int defaultMode) {
        // Layout setters forward to both players so whichever becomes active already has the
        // setting; null checks cover calls made during construction.
        this.defaultMode = defaultMode;
        if (rtspPlayer != null) {
            rtspPlayer.setDefaultMode(defaultMode);
        }

        if (ijkPlayer != null) {
            ijkPlayer.setDefaultMode(defaultMode);
        }
    }

    @Override
    public void setScaleMode(int scaleMode) {
        super.setScaleMode(scaleMode);
        if (rtspPlayer != null) {
            rtspPlayer.setScaleMode(scaleMode);
        }

        if (ijkPlayer != null) {
            ijkPlayer.setScaleMode(scaleMode);
        }
    }

    @Override
    public void setWindowWidth(int windowWidth) {
        super.setWindowWidth(windowWidth);
        if (rtspPlayer != null) {
            rtspPlayer.setWindowWidth(windowWidth);
        }

        if (ijkPlayer != null) {
            ijkPlayer.setWindowWidth(windowWidth);
        }
    }

    @Override
    public void setWindowHeight(int windowHeight) {
        super.setWindowHeight(windowHeight);
        if (rtspPlayer != null) {
            rtspPlayer.setWindowHeight(windowHeight);
        }

        if (ijkPlayer != null) {
            ijkPlayer.setWindowHeight(windowHeight);
        }
    }

    @Override
    public void setSurfaceView(SurfaceView surfaceView) {
        super.setSurfaceView(surfaceView);
        if (rtspPlayer != null) {
            rtspPlayer.setSurfaceView(surfaceView);
        }

        if (ijkPlayer != null) {
            ijkPlayer.setSurfaceView(surfaceView);
        }
    }

    @Override
    public int getRate() {
        // Rate, speed and volume are read from the ijk adapter regardless of mode, and give 0 when
        // it is not an IjkMediaPlayerAdapter.
        return ijkPlayer != null && ijkPlayer instanceof IjkMediaPlayerAdapter ? ((IjkMediaPlayerAdapter) ijkPlayer).getRate() : 0;
    }

    @Override
    public void setMute(boolean isMute) {
        // Only the ijk adapter is affected; the RTSP player stays muted from construction.
        if (ijkPlayer != null && ijkPlayer instanceof IjkMediaPlayerAdapter) {
            ((IjkMediaPlayerAdapter) ijkPlayer).setMute(isMute);
        }
    }

    @Override
    public float getSpeedFactor() {
        return ijkPlayer != null && ijkPlayer instanceof IjkMediaPlayerAdapter ? ((IjkMediaPlayerAdapter) ijkPlayer).getSpeedFactor() : 0.0F;
    }

    @Override
    public float getVolume() {
        return ijkPlayer != null && ijkPlayer instanceof IjkMediaPlayerAdapter ? ((IjkMediaPlayerAdapter) ijkPlayer).getVolume() : 0.0F;
    }

}
