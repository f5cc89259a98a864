/*
 * Manages one shared media player that serves many video views, each registered under an activity
 * and wrapped in a VideoOperateBean. An activity must first be added with addActivity; only then
 * do addVideoView and putActivityBean accept its views and listeners. startVideoInternal binds a
 * URL and metadata to a view's bean, and setVideoUrl hands that bean to playBean. playBean makes
 * the bean current, attaches playHandler to the EventHandler, and opens a local path, a cached
 * copy, or a local proxy URL chosen through the network manager. Player events then reach
 * playHandler, which drives the current bean's callbacks and polls every 300 ms until the bean
 * reports its remind position is due. The current bean is always found through currentView, so
 * clearing that field in stopBean turns any later handler messages into no-ops.
 */
package com.bririrex.app.ui.video;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceView;

import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cache.model.VideoFile;
import com.bririrex.app.sdk.bz.hardware.CapabilityBase;
import com.bririrex.app.sdk.network.NetworkManager;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.player.AbsMediaPlayer;
import com.bririrex.app.sdk.player.AudioPlayer;
import com.bririrex.app.sdk.player.PlayerFactory;
import com.bririrex.app.sdk.player.cache.BasePlayer;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.ui.widget.VVideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.videolan.libvlc.EventHandler;

/**
 * 全局视频播放管理对象
 */
public class VideoOperateMgr {

    /**
     * Lazily created singleton returned by getInstance.
     */
    private static VideoOperateMgr          instance;
    /**
     * Static and set only by initCdnServerInfo; while it is null, playNetworkVideo opens nothing
     * for URLs that have no cached file.
     */
    private static NetworkManager networkMgr;
    /**
     * Proxy for the current network playback; it is released when another network playback starts
     * or when stopBean stops the current view.
     */
    private StateTrackingPlayer stateTrackingPlayer;
    /**
     * View now attached to the player; getCurrentBean resolves the current bean from it, so null
     * means no bean is current.
     */
    private VVideoView                      currentView;
    private String currentUrl;
    /*video作为播放单位*/
    private VideoOperateBean currentBean;
    /*控制播放的实际用户的player*/
    private AbsMediaPlayer player;
    /**
     * Shared AudioPlayer started with the bean's playUrl when video playback begins and stopped on
     * every pause or stop.
     */
    private AudioPlayer                        playerManager;
    /*正在使用的实际的videoview bean*/
    private HashSet<VideoOperateBean> videoBeans;
    /**
     * Metadata records matched by exact URL through a linear scan in saveVideoInfo and
     * getVideoInfo.
     */
    private HashSet<VideoInfo> videoInfos;
    /**
     * Listener per registered activity; entries are dropped in onActivityDestroy.
     */
    HashMap<Activity, VideoOperateListener> activityBeans;
    /*正在使用的activy bean*/
    private HashSet<Activity>                  activities;

    /**
     * Creates the manager on the first call and returns the same instance afterwards.
     */
    public static VideoOperateMgr getInstance() {
        if (instance == null) {
            synchronized (VideoOperateMgr.class) {
                instance = new VideoOperateMgr();
            }
        }
        return instance;
    }

    /**
     * Copies the network manager only once SdkCore is ready; it must run before network playback
     * of uncached URLs, and calling it again refreshes the reference.
     */
    public static final void initCdnServerInfo() {
        if (SdkCore.getInstance().isReady()) {
            networkMgr = SdkCore.getInstance().phoneMgr.networkManager;
        }
    }

    /**
     * The single player is created here and reused for every bean; playBean swaps its surface with
     * changeSurface instead of creating new players.
     */
    private VideoOperateMgr() {
        player = PlayerFactory.create(null, VApplication.getAppContext(), 4,
            false);
        videoBeans = new HashSet<>();
        videoInfos = new HashSet<>();
        activityBeans = new HashMap<>();
        activities = new HashSet<>();
        playerManager = AudioPlayer.getInstance();
    }

    /**
     * 配置播放器
     */
    private void configurePlayer(VideoOperateBean vOBean) {
        // Runs each time message 274 arrives, before the window size is taken from the current
        // bean's view.
        player.setMediaCodecOption(2);
        player.setMediaCodecOption(1);
        // View sizes are 0 if the view has not been laid out yet.
        player.setWindowWidth(vOBean.videoView.getWidth());
        player.setWindowHeight(vOBean.videoView.getHeight());
    }

    /**
     * WeakHandler bound to this manager; each message is ignored when no bean is current, which is
     * what makes stopped playback silent.
     */
    private WeakHandler<VideoOperateMgr> playHandler = new WeakHandler<VideoOperateMgr>(
        this) {
        @Override
        public void handleMessage(Message msg) {
            VideoOperateBean currentVideoOperateBean = getCurrentBean();
            if (currentVideoOperateBean == null) return;
            switch (msg.what) {
                case 259:
                    // Assumes msg.obj is a Bundle that carries an int under "cache_value".
                    currentVideoOperateBean.onProgressChanged(((Bundle) msg.obj).getInt("cache_value"));
                    break;
                // On playing: notify the bean, apply its mute state, start its audio, and begin
                // the end-position polling loop.
                case EventHandler.MediaPlayerPlaying:
                    currentVideoOperateBean.onPlayStarted();
                    setPlaybackPosition(currentVideoOperateBean);
                    playerManager.play(currentVideoOperateBean.playUrl, true);
                    playHandler.sendEmptyMessage(4068);
                    break;
                case EventHandler.MediaPlayerPaused:
                    pauseBean(currentVideoOperateBean);
                    break;
                case EventHandler.MediaPlayerEndReached:
                    Logger.debug("VideoOperateMgr", "MediaPlayerEndReached");
                    stopBean(currentVideoOperateBean);
                    // Drops the pending poll; stopBean has already cleared currentView, so any
                    // poll still in flight would return early anyway.
                    playHandler.removeMessages(4068);
                    break;
                // Errors are handled exactly like reaching the end: stop the bean and end polling.
                case EventHandler.MediaPlayerEncounteredError:
                    // 播放结束回调
                    Logger.warn("VideoOperateMgr", "MediaPlayerEndReached");
                    stopBean(currentVideoOperateBean);
                    playHandler.removeMessages(4068);
                    break;
                case 268:
                    // Unlike the 4068 poll, this message pauses rather than stops when the remind
                    // position is due.
                    if (currentVideoOperateBean.isRemindDue(player.getPosition())) {
                        pauseBean(currentVideoOperateBean);
                    }
                    break;
                case 274:
                    // Reconfigures the player for the bean's view, then schedules message 515 to
                    // hide the cover 200 ms later; this path does not start the 4068 poll.
                    configurePlayer(currentVideoOperateBean);
                    currentVideoOperateBean.onPlayStarted();
                    playHandler.sendEmptyMessageDelayed(515, 200);
                    setPlaybackPosition(currentVideoOperateBean);
                    playerManager.play(currentVideoOperateBean.playUrl, true);
                    break;
                case 515:
                    currentVideoOperateBean.hideCover();
                    break;
                case 4068:
                    // 轮询检查是否已播放到结束位置
                    long p = player.getPosition();
                    if(!currentVideoOperateBean.isRemindDue(p)){
                        playHandler.sendEmptyMessageDelayed(4068,
                            300);
                    }else{
                        stopBean(currentVideoOperateBean);
                        playHandler.removeMessages(4068);
                    }
                    break;
            }
        }
    };

    /**
     * Completion callback given to each StateTrackingPlayer; it posts message 266 to playHandler
     * on the main handler queue.
     */
    private BasePlayer.CompleteCallback playerEndListener = new BasePlayer.CompleteCallback() {
        @Override
        public void onComplete() {
            Message msg = Message.obtain();
            msg.what = 266;
            playHandler.sendMessage(msg);
        }
    };

    /**
     * Views of an activity not yet passed to addActivity are dropped without notice.
     */
    public void addVideoView(Activity activity, VVideoView videoView){
        if(activities.contains(activity)){
            videoBeans.add(new VideoOperateBean(this, activity, videoView));
        }
    }

    /**
     * Same registration precondition; a second call for the same activity replaces the listener.
     */
    public void putActivityBean(Activity activity, VideoOperateListener listener){
        if(activities.contains(activity)){
            activityBeans.put(activity, listener);
        }
    }

    public void onActivityResume(Activity activity){
    }

    /**
     * Stops the current bean if it belongs to this activity, then tells each of the activity's
     * beans playback stopped; beans stay registered so they can play again later.
     */
    public void onActivityStop(Activity activity){
        VideoOperateBean currentBean = getCurrentBean();
        if(currentBean != null && currentBean.activity == activity)
           stopBean(getCurrentBean());
        for (VideoOperateBean videoOperateBean : videoBeans) {
            if(activity == videoOperateBean.activity){
                videoOperateBean.onPlayStopped();
            }
        }
    }

    public void addActivity(Activity activity){
        activities.add(activity);
    }

    /**
     * Unregisters the activity and removes its beans; they are collected into a list first because
     * removing from the HashSet while iterating it would throw ConcurrentModificationException.
     */
    public void onActivityDestroy(Activity activity){
        activities.remove(activity);
        //清除activty 关联的video view
        ArrayList<VideoOperateBean> tempVideoBeans = new ArrayList<>();
        for (VideoOperateBean videoOperateBean : videoBeans) {
            if(videoOperateBean.activity == activity){
                stopBean(videoOperateBean);
                tempVideoBeans.add(videoOperateBean);
            }
        }
        // Uses the currentBean field set by playBean rather than getCurrentBean; the player is
        // released and its surface detached so it no longer refers to the destroyed view, while
        // the player object itself is kept.
        if(currentBean != null && currentBean.activity == activity){
            currentBean = null;
            if(player != null){
                player.release();
                player.setSurfaceView((SurfaceView) null);
            }
        }
        activityBeans.remove(activity);
        videoBeans.removeAll(tempVideoBeans);
        playHandler.clearMessages();
    }

    /**
     * Delegates with a null switching URL.
     */
    public void startVideo(VVideoView videoView, String videoUrl, int nativeId, boolean isLocal,
                              long fileLen, String owerName, String title, int deviceType, int modelType){
        startVideoInternal(videoView, null, videoUrl, nativeId, isLocal, fileLen, owerName, title,
            deviceType, modelType);
    }

    public void startVideoInternal(VVideoView videoView, String switchingVideoUrl, String videoUrl, int nativeId, boolean isLocal,
        long fileLen, String owerName, String title, int deviceType, int modelType) {
        if (!StringUtils.isEmpty(videoUrl) && !StringUtils.isNetworkUrl(videoUrl) && !videoUrl.startsWith("file://")) {
            videoUrl = "file://" + videoUrl;
        }
        VideoOperateBean currentOperateBean = getCurrentBean();
        // If this view is already playing, it is stopped before a new URL is bound to it.
        if(currentOperateBean != null && currentOperateBean.videoView.equals(videoView)){
            stopBean(currentOperateBean);
        }
        for (VideoOperateBean videoBean : videoBeans) {
            if(videoView.equals(videoBean.videoView)){
                videoBean.bindVideo(videoUrl, switchingVideoUrl, fileLen, nativeId, isLocal, owerName, title, deviceType, modelType);
                // Lookup uses the normalized URL, so saveVideoInfo must have been given the same
                // form; the record's title becomes playUrl for the audio player and its cache flag
                // becomes localOnly.
                VideoInfo info = getVideoInfo(videoUrl);
                if(info != null){
                    videoBean.playUrl = info.title;
                    videoBean.localOnly = info.cache;
                }
                break;
            }
        }
    }

    /**
     * 设置视频路径并从指定位置开始播放。
     * @param videoView 播放的videoview
     * @param videoUrl  播放的视频路径
     * @param startPosition  开始播放的位置
     * @param videoEndTime  视频的结束播放位置
     * @return  是否设置成功
     */
    public boolean setVideoUrl(VVideoView videoView, String videoUrl, long startPosition, long videoEndTime){
        // Returns false for a null or empty URL or when no registered bean owns the view; once a
        // bean is found it returns true whatever playBean returns.
        if(!StringUtils.isEmpty(videoUrl)) {
            if (!StringUtils.isNetworkUrl(videoUrl) && !videoUrl.startsWith("file://")) {
                videoUrl = "file://" + videoUrl;
            }
            for (VideoOperateBean videoBean : videoBeans) {
                if(videoView.equals(videoBean.videoView)){
                    videoBean.videoUrl = videoUrl;
                    videoBean.remindTime = videoEndTime;
                    playBean(videoBean, startPosition);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 暂停或停止指定view的播放，videoView为空时作用于当前播放项
     * @param videoView 待操作的view
     * @param isCutCurrent 为true时暂停，否则停止
     */
    public void setVideoActive(VVideoView videoView, boolean isCutCurrent){
        // Does nothing when no bean is current or the given view is not the current one.
        VideoOperateBean currentVbean = getCurrentBean();
        if(currentVbean != null){
            if(videoView == null){
                 if(isCutCurrent){
                     pauseBean(currentVbean);
                 }else{
                     stopBean(currentVbean);
                 }
            }else if(videoView.equals(currentVbean.videoView)){
                if(isCutCurrent){
                    pauseBean(currentVbean);
                }else{
                    stopBean(currentVbean);
                }
            }
        }
    }

    /**
     * Returns false for an empty URL or when an exception is caught. Replaying the current bean
     * only re-attaches the handler, seeks and resumes, while a different bean stops the old one,
     * switches the surface and opens its source.
     */
    boolean playBean(VideoOperateBean bean, long startTime){
        boolean playing = false;
        if(!StringUtils.isEmpty(bean.videoUrl)){
            try {
                VideoOperateBean temp = getCurrentBean();
                currentBean = bean;
                if(temp == bean){
                    Logger.debug("VideoOperateMgr", "videoOperateBean:" + bean.videoUrl+",seekTime:"+startTime);
                    // Re-added because stopBean removes the handler from the EventHandler.
                    EventHandler.getInstance().addHandler(playHandler);
                    bean.videoView.setSurfaceViewEnable(true);
                    player.seekTo(startTime);
                    // In the SDK players pause() starts playback, resume() pauses and prepare() stops.
                    player.pause();
                    playing = true;
                }else{
                    stopBean(temp);
                    EventHandler.getInstance().addHandler(playHandler);
                    bean.videoView.setSurfaceViewEnable(true);
                    currentUrl = bean.videoUrl;
                    currentView = bean.videoView;
                    player.changeSurface(bean.videoView.surfaceView);
                    player.setBufferStartPercent(2);
                    Logger.debug("VideoOperateMgr",
                        "StringUtils.isNetworkUrl(videoOperateBean.videoUrl) = " + (StringUtils.isNetworkUrl(bean.videoUrl)) + ", videoOperateBean.videoUrl = " + bean.videoUrl);
                        if (StringUtils.isNetworkUrl(bean.videoUrl)) {
                            // A negative start time skips seeking; the seek is issued before the
                            // file is opened.
                            if (startTime >= 0) {
                                player.seekTo(startTime);
                            }
                            playNetworkVideo(bean.videoUrl, bean.compressed);
                        } else {
                            if (startTime >= 0) {
                                player.seekTo(startTime);
                            }
                            Logger.debug("VideoOperateMgr", "setMediaPath videoOperateBean.videoUrl = " + bean.videoUrl);
                            // Local paths are also mapped through uploadMgr.getVideoUrl before
                            // being opened.
                            String videoCdnPath = SdkCore.getInstance().uploadMgr.getVideoUrl(bean.videoUrl);
                            player.openFile(videoCdnPath, 2);
                        }
                    playing = true;
                }
            } catch (Exception e) {
                Logger.error("VideoOperateMgr", e);
            }
        }
        return playing;
    }

    /**
     * Releases any previous proxy, then opens a cached file named by FileUtils.getFileName(url)
     * under StoreManager.cacheDir if one exists; otherwise it needs networkMgr, and without it
     * nothing is opened.
     */
    private void playNetworkVideo(final String url, final boolean zhigkt) {
        if (stateTrackingPlayer != null) {
            stateTrackingPlayer.release();
            stateTrackingPlayer = null;
        }
        File file = new File(StoreManager.cacheDir + FileUtils.getFileName(url));
        if (file.exists()) {
            player.openFile(VideoFile.toFileUrl(file.getAbsolutePath()),
                2);
        } else {
            if (networkMgr != null) {
                // Uses the currentBean field, which playBean assigns before calling here.
                currentBean.onProgressChanged(0);
                String videoCdnPath = SdkCore.getInstance().uploadMgr.getVideoUrl(url);
                // Proxy that serves the CDN path and reports completion through playerEndListener.
                stateTrackingPlayer = new StateTrackingPlayer(videoCdnPath, playerEndListener);
                CapabilityBase capabilityCDN = new CapabilityBase() {

                    // Captures the proxy at creation, so a later replacement of the outer field
                    // does not affect this capability; once that proxy is released the callbacks
                    // do nothing.
                    StateTrackingPlayer stateTrackingPlayer = VideoOperateMgr.this.stateTrackingPlayer;

                    @Override
                    public boolean isSupported() {
                        // Reports supported only when no live proxy remains.
                        return stateTrackingPlayer == null || stateTrackingPlayer.isReleased();
                    }

                    @Override
                    public boolean checkSupport(boolean directUrl, boolean isWifiNetSrc) {
                        boolean retValue = true;
                        if (stateTrackingPlayer != null
                                && !stateTrackingPlayer.isReleased()) {
                            if(directUrl) {
                                try {
                                    // The compressed flag picks 3500 over 4500 as the bandwidth
                                    // passed to openFile.
                                    int bandwidth = zhigkt ? 3500: 4500;
                                    String videoCdnPath = SdkCore.getInstance().uploadMgr.getVideoUrl(url);
                                    Logger.debug("VideoOperateMgr", "setMediaPath videoCdnPath = "+ videoCdnPath);
                                    // 通过本地代理端口播放
                                    player.openFile(String.format("http://127.0.0.1:%s/%s", stateTrackingPlayer.getPort(), videoCdnPath),
                                            3, bandwidth);
                                } catch (Exception e) {
                                    Logger.error("VideoOperateMgr", e);
                                    retValue = false;
                                }
                            } else {
                                retValue = false;
                            }
                        }
                        return retValue;
                    }

                    @Override
                    public void applyFlags(boolean directUrlFailed, boolean isWifiNetSrc) {
                        // Retry after a failed direct attempt, performing the same proxy open as
                        // checkSupport.
                        if (directUrlFailed && stateTrackingPlayer != null && !stateTrackingPlayer.isReleased()) {
                            try {
                                int bandwidth = zhigkt ? 3500: 4500;
                                String videoCdnPath = SdkCore.getInstance().uploadMgr.getVideoUrl(url);
                                Logger.debug("VideoOperateMgr", "setMediaPath videoCdnPath = "+ videoCdnPath);
                                player.openFile(String.format("http://127.0.0.1:%s/%s", stateTrackingPlayer.getPort(), videoCdnPath),
                                        3, bandwidth);
                            } catch (Exception e) {
                                Logger.error("VideoOperateMgr", e);
                            }
                        }
                    }

                    // 不需要设置
                    @Override
                    public void applyLevel(int bandwidth) {
                    }
                };
                networkMgr.checkNetworkAndConnect(capabilityCDN);
            }
        }
    }

    /**
     * Acts only on the bean attached to currentView; the bean's onPause runs and audio stops even
     * if the player was not playing.
     */
    void pauseBean(VideoOperateBean bean){
        if(bean != null && currentView != null && currentView.equals(bean.videoView)) {
            if (player.isPlaying())
                player.resume();
            bean.onPause();
            playerManager.stop();
        }
    }

    /**
     * Mute follows the bean's isSelected(): a selected bean is played muted.
     */
    public void setPlaybackPosition(VideoOperateBean bean){
        if(bean != null) {
            player.setMute(bean.isSelected());
        }
    }

    /**
     * Plays the given string through the shared AudioPlayer, always passing true.
     */
    public void playPlay(String play, boolean release){
        playerManager.play(play, true);
    }

    /**
     * Acts only on the current bean. Clearing currentView first makes getCurrentBean return null,
     * so queued handler messages become no-ops; the handler is detached from player events, the
     * player is stopped only if playing, and the proxy is released.
     */
    void stopBean(VideoOperateBean bean){
        if(bean != null) {
            if (currentView != null && currentView.equals(bean.videoView)) {
            currentView = null;
            EventHandler.getInstance().removeHandler(playHandler);
            if(player.isPlaying())
                player.prepare();
            bean.onPlayStopped();
            playerManager.stop();
            if (stateTrackingPlayer != null) {
                stateTrackingPlayer.release();
                stateTrackingPlayer = null;
            }
            }
        }
    }

    /**
     * Linear scan that returns the first bean whose view equals currentView.
     */
    public VideoOperateBean getCurrentBean() {
        if(currentView != null){
            for (VideoOperateBean videoBean : videoBeans) {
                if(currentView.equals(videoBean.videoView)){
                    return videoBean;
                }
            }
        }
        return null;
    }

    /**
     * Updates the record for an exact URL match in place, or adds a new one; null or empty URLs
     * are ignored.
     */
    public void saveVideoInfo(String videoUrl, String title, boolean cache, boolean isLocal,
        String thumbFile) {
        if(videoUrl == null || videoUrl.isEmpty()) return;
        for (VideoInfo videoInfo : videoInfos) {
            if(videoInfo.url.equals(videoUrl)){
                videoInfo.title = title;
                videoInfo.cache = cache;
                videoInfo.isLocal = isLocal;
                videoInfo.thumbFile = thumbFile;
                return;
            }
        }
        videoInfos.add(new VideoInfo(videoUrl, title, cache, isLocal, thumbFile));
    }

    /**
     * Returns null for a null, empty or unknown URL.
     */
    public VideoInfo getVideoInfo(String url) {
        if(url == null|| url.isEmpty()) return null;
        for (VideoInfo info: videoInfos) {
            if(info.url.equals(url)) {
                return info;
            }
        }
        return null;
    }

    public AbsMediaPlayer getPlayer() {
        return player;
    }

    public Handler getHandler() {
        return playHandler;
    }

    /**
     * Mutable record; saveVideoInfo updates fields in place, so a reference from getVideoInfo sees
     * later changes.
     */
    public static class VideoInfo{

        public String url;
        public String title;
        public boolean cache;
        public boolean isLocal;
        public String thumbFile;

        public VideoInfo(String url, String title, boolean cache, boolean isLocal, String thumbFile){
            this.url = url;
            this.title = title;
            this.cache = cache;
            this.isLocal = isLocal;
            this.thumbFile = thumbFile;
        }
    }
}
