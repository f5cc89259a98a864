/*
 * A muted video preview used while cropping: it plays a local file directly, plays a finished
 * download from the video cache, or streams a remote url through a local StateTrackingPlayer proxy
 * that also saves the file. The player is created lazily and bound to surfaceView. Its events
 * arrive through the shared libvlc EventHandler into messageHandler. That handler sizes the
 * surface once, shows and hides the buffering spinner, and enables or disables the controller's
 * download button. The optional CropVideoController decides through isDowned whether play and
 * pause controls may appear. release() must be called to unhook the event handler and free the
 * player and proxy.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.fennera.gazer.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cache.model.VideoFile;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.live.msg.file.DevFileInfo;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.player.AbsMediaPlayer;
import com.bririrex.app.sdk.player.PlayerFactory;
import com.bririrex.app.sdk.player.cache.BasePlayer;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.ui.handlerview.CropVideoController;
import com.bririrex.app.ui.video.StateTrackingPlayer;

import java.io.File;
import java.util.List;

import org.videolan.libvlc.EventHandler;

/**
 * 裁剪视频的view
 */
public class CropVideoView extends FrameLayout implements View.OnClickListener {

    private Context context;
    /** surface视频播放容器 */
    public LinearLayout surfaceParentLayout;
    /** surface视频播放容器 */
    public SurfaceView surfaceView;

    /**
     * Overlay play button; onPlayerStatus shows it when idle, paused, ended or failed, and hides
     * it while prepared or playing.
     */
    public ImageView playLoadView;
    private View playCacheBtnLayout;
    public ProgressBar waitProgress;

    private EventHandler eventHandler;
    public AbsMediaPlayer player;
    /**正在播放的地址*/
    private String playingUrl;
    /**第一次需要设置下surface的视频宽高*/
    private boolean needLayout = true;
    private Device currentDev;
    private CropVideoController cropDownHandler;

    /**
     * Proxy for the remote url being streamed. It is null when playing a local or cached file, and
     * any earlier one is stopped before a new one is created.
     */
    private StateTrackingPlayer localServer;

    private boolean controlsVisible;
    private BasePlayer.DownloadListener proxyDownListener;

    /**
     * Set when buffering reaches 100 while the spinner is up during playback. While it is true,
     * later buffering no longer disables the download button; stop() clears it.
     */
    public boolean bufferingDone = false;

    public CropVideoView(Context context) {
        super(context);

        initView(context);
    }

    public CropVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    public CropVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        // Inflating with this as root attaches the layout as children, so findViewById on it
        // returns this view's own widgets.
        View layout = inflate(context, R.layout.crop_video_view_layout, this);
        surfaceParentLayout = (LinearLayout) layout.findViewById(R.id.surface_parent_layout);
        surfaceView = (SurfaceView) layout.findViewById(R.id.surface_view);
        playCacheBtnLayout = layout.findViewById(R.id.play_cache_btn_layout);
        playLoadView = (ImageView) layout.findViewById(R.id.paly_load_view);
        waitProgress = (ProgressBar) layout.findViewById(R.id.wait_progress);
        // Taps on the video area and on the play button both go to onClick below.
        surfaceParentLayout.setOnClickListener(this);
        playLoadView.setOnClickListener(this);
    }

    public void setcurrentDev(Device dev) {
        currentDev = dev;
    }

    public void setCropVideoDownHanler(CropVideoController videoDownHandler) {
        cropDownHandler = videoDownHandler;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.surface_parent_layout:
                // Both branches act only when there is no controller or it reports isDowned;
                // otherwise taps are ignored.
                if(cropDownHandler == null || cropDownHandler.isDowned()) {
                    if(player != null) {
                        player.resume();
                    }
                    controlsVisible = true;
                    playLoadView.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.paly_load_view:
                controlsVisible = false;
                if(cropDownHandler == null || cropDownHandler.isDowned()) {
                    if(player != null && player.getState() == AbsMediaPlayer.PlayerState.PLAYER_PAUSE) {
                        player.pause();
                    } else {
                        // Restarts playingUrl from position 0 with no listener, so it goes through
                        // startPlayer rather than the proxy. If nothing has played yet, playingUrl
                        // is null and playVideo returns at its empty check.
                        playVideo(playingUrl, 0, null);
                    }
                }
                break;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////

    /**
     *下载视频，并且播放
     * @param videoName video path or url
     * @param seekTo start position
     */
    public void playVideo(String videoName, long seekTo, BasePlayer.DownloadListener listener) {
        Logger.debug("CropVideoView", "playVideo--videoUrl:"+videoName+",seekTo:"+seekTo+",listener:"+listener);
        if(StringUtils.isEmpty(videoName)) {
            Logger.warn("CropVideoView", "playVideo url is empty");
            return;
        }
        // The listener is stored even when the url turns out to be already playing, so
        // getProxyDownListener always reflects the latest call.
        proxyDownListener = listener;
        ensurePlayer();
        registerEventHandler();
        // The source is reopened only for a new url or a stopped player. Calling again with the
        // same url while playing just seeks.
        if(!videoName.equals(playingUrl) || !player.isPlaying()) {
            playingUrl = videoName;
            if (listener != null) {
                playOrDownload(playingUrl, listener);
            } else {
                startPlayer(playingUrl);
            }
        }
        // Runs even if startPlayer returned early for a missing file. A negative seekTo skips
        // seeking, while 0 seeks to the start.
        if(seekTo >= 0) {
            player.seekTo(seekTo);
        }
    }

    private synchronized void startPlayer(String filePath) {
        //设置媒体原始地址
        int type;
        boolean hwDecode = true;
        // The prefix test also matches https. Remote urls opened here get hardware decoding turned
        // off.
        if (filePath.startsWith("http")) {
            type = 1;
            hwDecode = false;
        }
        //可播放的本地视频
        else {
            type = 2;
            File file = new File(filePath);
            // A missing local file is only logged, leaving the player in whatever state it had.
            if(!file.exists()) {
                Logger.debug("CropVideoView", "localFile don't exist:"+filePath);
                return ;
            }
            filePath = VideoFile.toFileUrl(file.getAbsolutePath());
        }
        //播放视频
        try {
            // Order used throughout: prepare, then openFile, then setHwDecode. Failures are logged
            // and not rethrown.
            player.prepare();
            player.openFile(filePath, type);
            player.setMediaCodecOption(hwDecode ? 1 : 0);
        } catch (Exception e) {
            Logger.error("CropVideoView", e);
        }
    }

    private synchronized void playOrDownload(String url, BasePlayer.DownloadListener listener) {
        // Only one proxy may run, so the previous one is stopped before any new source is chosen.
        if(localServer != null) {
            localServer.stop();
            localServer = null;
        }

        /**
         * 如果是本地的地址，则播放
         */
        if(!url.startsWith("http")) {
            startPlayer(url);
            if(listener != null) {
                // For local paths the listener is told at once; the second argument is the path
                // actually played and the third is true.
                listener.onFinish(url, url, true);
            }
            return;
        }

        /**
         * 网络地址，检查是否已经缓存完毕
         */
        File targetCachedFile = new File(StoreManager.videoCacheDir + StringUtils.md5(url));
        if (targetCachedFile.exists()) {
            startPlayer(targetCachedFile.getAbsolutePath());
            if (listener != null) {
                listener.onFinish(url, targetCachedFile.getAbsolutePath(), true);
            }
            return;
        }

        /**
         * 本地没有文件,通过本地http代理播放
         */
        player.prepare();
        // No cached copy exists, so the proxy fetches url and gets downloadCallback plus the
        // caller's listener. onStart is not called here.
        localServer = new StateTrackingPlayer(url, downloadCallback);
        localServer.setDownloadListener(listener);
        try {
            player.setMediaCodecOption(0);
            player.openFile(String.format("http://127.0.0.1:%s/%s", localServer.getPort(), url), 3);
        } catch (Exception e) {
            Logger.error("CropVideoView", e);
        }
    }

    public void release() {
        Logger.debug("CropVideoView", "destory");
        // Unregistering first stops further player events reaching messageHandler while the player
        // is torn down.
        unregisterEventHandler();
        playLoadView.setVisibility(View.GONE);
        if (player != null) {
            player.release();
            player.setSurfaceView(null);
        }
        proxyDownListener = null;
        if(localServer != null) {
            localServer.stop();
            localServer = null;
        }
    }

    public void stop() {
        if(player != null) {
            // prepare() is called rather than release(), so the same player can be reused by the
            // next playVideo.
            player.prepare();
        }
        if(localServer != null) {
            localServer.stop();
            localServer = null;
        }
        waitProgress.setVisibility(View.GONE);
        bufferingDone = false;
    }

    public void stopDownFile(long downFileSize) {
        if(localServer != null) {
            Logger.debug("CropVideoView", "stopDownFile:"+downFileSize);
            // Hands the byte count to the proxy's stopWithSize and drops it; nothing happens when
            // no proxy is running.
            localServer.stopWithSize(downFileSize);
            localServer = null;
        }
    }

    private void ensurePlayer() {
        if (player == null) {
            // Created once per view with the application context and started stopped and muted.
            player = PlayerFactory.create(surfaceView, VApplication.getAppContext(), 4, false);
            player.stop();
            player.setMute(true);
        }
    }

    /**设置video的宽和高*/
    private void setupSurface() {
        // Uses this view's current size, so it only has an effect once the view is laid out. It
        // runs on the first buffering message and on message 274.
        player.setScaleMode(2);
        player.setShowBottom(true);
        player.setWindowWidth(this.getWidth());
        player.setWindowHeight(this.getHeight());
        Logger.debug("CropVideoView", "sufaceLayout width3="+player.getWindowWidth()+" height="+player.getWindowHeight());
    }

    private void registerEventHandler() {
        // EventHandler is a shared singleton; the null guard keeps repeated playVideo calls from
        // adding messageHandler more than once.
        if(eventHandler == null) {
            eventHandler = EventHandler.getInstance();
            eventHandler.addHandler(messageHandler);
        }
    }

    private void unregisterEventHandler() {
        if(eventHandler != null) {
            eventHandler.removeHandler(messageHandler);
            eventHandler = null;
        }
    }

    /**
     * 播放下一个文件
     */
    public DevFileInfo playNextItem(String current) {
        DevFileInfo info = null;
        // setcurrentDev must have been called first. The list comes from the root device's
        // download files.
        List<DevFileInfo> fileinfoList = SdkCore.getInstance().liveMgr.getDevVideoFiles(currentDev.getRootDevice());
        for(int i=0; i<fileinfoList.size(); i++) {
            DevFileInfo tmp = fileinfoList.get(i);
            // Names match case-insensitively and the last entry has no successor. For list [a, b,
            // c], current "B" plays c, while "C" or an unknown name returns null.
            if(tmp.url.equalsIgnoreCase(current) && i+1 < fileinfoList.size()) {
                info = fileinfoList.get(i+1);
                break;
            }
        }
        if(info != null) {
            // 播放 设备正在下载的 视频
            try {
                String videoUrl = currentDev.getRootDevice().buildUrl(info.url);
                playVideo(videoUrl, 0, null);
                // Needs a controller to be set. Any exception from buildUrl, playVideo or this
                // update is logged and null is returned.
                cropDownHandler.updateFilePosition(videoUrl, info.position);
                return info;
            } catch (Exception e) {
                Logger.error("CropVideoView",e);
            }
        }
        return null;
    }

    public void onPlayerStatus(AbsMediaPlayer.PlayerState status) {
        Log.v("CropVideoView", "playerStatus:"+status);
        if(cropDownHandler == null || cropDownHandler.isDowned()) {
            if(status == AbsMediaPlayer.PlayerState.PLAYER_IDLE) {
                playLoadView.setVisibility(View.VISIBLE);
            } else if(status == AbsMediaPlayer.PlayerState.PLAYER_PREPARED) {
                playLoadView.setVisibility(View.GONE);
            } else if(status == AbsMediaPlayer.PlayerState.PLAYER_PLAYING) {
                playLoadView.setVisibility(View.GONE);
            } else if(status == AbsMediaPlayer.PlayerState.PLAYER_PAUSE) {
                playLoadView.setVisibility(View.VISIBLE);
            } else if(status == AbsMediaPlayer.PlayerState.PLAYER_END) {
                playLoadView.setVisibility(View.VISIBLE);
            } else if(status == AbsMediaPlayer.PlayerState.PLAYER_ERR) {
                playLoadView.setVisibility(View.VISIBLE);
            }
        } else {
            // Without a finished download from the controller, the play button stays hidden
            // whatever the state.
            playLoadView.setVisibility(View.GONE);
        }
    }

    /**
     * 正在播放的地址
     */
    public String getPlayingUrl() {
        return playingUrl;
    }

    /**
     * WeakHandler is given this view, so queued messages do not keep it alive after it is
     * detached.
     */
    protected WeakHandler<CropVideoView> messageHandler = new WeakHandler<CropVideoView>(this) {
        @Override
        public void handleMessage(Message msg) {
            Logger.debug("CropVideoView", "handleMessage msg="+msg.arg1+" "+msg.arg2+" "+msg.toString());
            switch (msg.what) {
                case 259: // 缓冲进度变化
                    // needLayout is cleared on the first message, so the surface is sized only
                    // once unless message 274 asks again.
                    if(needLayout) {
                        needLayout = false;
                        setupSurface();
                    }
                    if(msg.obj != null) {
                        Bundle data = (Bundle) msg.obj;
                        int tmp = data.getInt("cache_value");
                        // Full buffer: if the spinner is showing, message 515 hides it and
                        // re-enables the download button 1500 ms later. The return skips the break
                        // path.
                        if(tmp >= 100) {
                            if(waitProgress.getVisibility() == View.VISIBLE) {
                                if (cropDownHandler.isPlayback()) {
                                    bufferingDone = true;
                                }
                                messageHandler.sendEmptyMessageDelayed(515, 1500);
                            }
                            return ;
                        } else if(tmp > 0 && waitProgress.getVisibility() != View.VISIBLE && cropDownHandler.isPlayback()) {
                            waitProgress.setVisibility(VISIBLE);
                            if (!bufferingDone) cropDownHandler.downloadButtonLayout.setEnabled(false);
                        }
                    }
                    break;
                case 515: // 隐藏缓冲进度
                    if(waitProgress.getVisibility() == View.VISIBLE) {
                        waitProgress.setVisibility(View.GONE);
                        cropDownHandler.downloadButtonLayout.setEnabled(true);
                    }
                    break;
                case EventHandler.MediaPlayerPlaying:
                    if (cropDownHandler != null && cropDownHandler.isDowned()) cropDownHandler.requestPlayerUpdate();
                    break;
                case EventHandler.MediaPlayerEndReached: // 播放下一个文件
                    // The bundle's "url" is compared against device file names by playNextItem.
                    if (msg.obj != null && ((Bundle) msg.obj).getString("url") != null) {
                        playNextItem(((Bundle) msg.obj).getString("url"));
                    }
                    break;
                case 274: // 重新设置surface的宽高
                    setupSurface();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Called by the proxy; it posts message 266 so the work moves onto messageHandler's thread.
     */
    private BasePlayer.CompleteCallback downloadCallback = new BasePlayer.CompleteCallback() {

        @Override
        public void onComplete() {
            Message msg = Message.obtain();
            msg.what = 266;
            messageHandler.sendMessage(msg);
        }
    };

    /**
     * The listener from the last playVideo call; it is null after release().
     */
    public BasePlayer.DownloadListener getProxyDownListener() {
        return proxyDownListener;
    }

    /**
     * The running proxy, or null when playing local or cached files or after stop, release or
     * stopDownFile.
     */
    public BasePlayer getProxy() {
        return localServer;
    }
    public boolean isControlsVisible() {return controlsVisible;}
}
