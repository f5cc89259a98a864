package com.bririrex.app.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.flow.FlowControlService;
import com.bririrex.app.sdk.bz.cache.model.VideoFile;
import com.bririrex.app.sdk.bz.hardware.CapabilityBase;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.player.AbsMediaPlayer;
import com.bririrex.app.sdk.player.AudioPlayer;
import com.bririrex.app.sdk.player.PlayerException;
import com.bririrex.app.sdk.player.PlayerFactory;
import com.bririrex.app.sdk.player.cache.BasePlayer;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.ui.helper.DisplayUtils;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerMgr;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerView;
import com.bririrex.app.ui.player.MediaCtrlLineLayouter;
import com.bririrex.app.ui.player.NetworkMediaController;
import com.bririrex.app.ui.video.StateTrackingPlayer;
import com.bririrex.app.ui.video.VideoOperateMgr;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.FlowRemindDialog;

import java.io.File;

import org.videolan.libvlc.EventHandler;

/**
 * 网络视频播放界面
 *
 */
public class NetworkPlayerActivity extends AbsPlayerActivity implements FlowControlService.FlowListener {

    /**
     * Cached-video record looked up in onResume for a local file path; it stays null for URL
     * playback, and while it is null messageHandler never asks AudioPlayer to play or stop.
     */
    private VideoOperateMgr.VideoInfo cacheEntry;
    /**
     * Shared AudioPlayer instance set in onCreate; messageHandler drives it from player events.
     */
    private AudioPlayer playerManager;
    private String currentUrl;
    /**
     * Written in onPause only while playing; onResume seeks to it unless it is still -1.
     */
    private long resumePosition = -1;//暂停时记录的播放位置

    /**
     * Cover values come from the intent in initPlayer; width and height default to 1920 and 1080
     * when those extras are absent.
     */
    private String coverUrl;
    private String coverImageAve;
    private int coverWidth;
    private int coverHeight;
    /**
     * From extra_video_is_compress; it picks a 3000 ms proxy playback timeout instead of 4000 ms.
     */
    private boolean isCompressed;

    /**
     * 消息回调
     */
    private WeakHandler<NetworkPlayerActivity> messageHandler = new WeakHandler<NetworkPlayerActivity>(this) {
        // Gets events from the shared EventHandler and its own delayed messages. 259 and the
        // paused event pause the AudioPlayer even when cacheEntry is null, while play and stop
        // only touch it when cacheEntry is set.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 259:
                case EventHandler.MediaPlayerPaused:
                    playerManager.pause();
                    break;
                case EventHandler.MediaPlayerPlaying:
                case 274: {
                    if (cacheEntry != null) {
                        playerManager.play(cacheEntry.title, true);
                    }
                    if (msg.what == 274) {
                        // Restarts playback shortly after a 274 event, using the cover values read
                        // in initPlayer.
                        messageHandler.sendEmptyMessageDelayed(515, 200);
                    }
                }
                break;
                // Stop, end of media and error all stop the AudioPlayer the same way.
                case EventHandler.MediaPlayerStopped:
                case EventHandler.MediaPlayerEndReached:
                case EventHandler.MediaPlayerEncounteredError: {
                    if (cacheEntry != null) {
                        playerManager.stop();
                    }
                }
                break;
                // Calls setCoverImage with false as its first flag, where onCreate passed true.
                case 515:
                    setCoverImage(false, coverUrl, coverImageAve, coverWidth, coverHeight);
                    break;
            }
        }
    };

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Passes whatever cover fields hold at this point, with the flag set to true.
        setCoverImage(true, coverUrl, coverImageAve, coverWidth, coverHeight);

        playerManager = AudioPlayer.getInstance();

        // The handler joins a process-wide EventHandler, so onDestroy removes it again.
        EventHandler em = EventHandler.getInstance();
        em.addHandler(messageHandler);
    }

    /**
     * Replaces the control surface's content with the network OSD layout and wires a
     * NetworkMediaController to mediaPlayerLib. If the layout cannot be inflated, the activity
     * finishes instead.
     */
    @Override
    protected void initLayout() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        bottomLayout = (LinearLayout) findViewById(R.id.control_surface_view);
        // Clearing first keeps a repeated call from stacking control bars.
        bottomLayout.removeAllViews();

        // 加载控制条视图
        View controlView = null;
        try {
            controlView = inflater.inflate(R.layout.player_network_osd, null);
        } catch (OutOfMemoryError e) {
            // On OutOfMemoryError the inflation is retried once after a GC hint; a second
            // OutOfMemoryError is not caught here.
            System.gc();
            controlView = inflater.inflate(R.layout.player_network_osd, null);
        } catch (Exception e) {
            // Any other failure leaves controlView null, which the check below turns into
            // finish().
            Logger.debug("NetworkPlayerActivity", e);
        }

        if (controlView == null) {
            finish();
        } else {
            bottomLayout.addView(controlView);
            // 处理控制条
            mediaCtrl = new NetworkMediaController(this, mediaPlayerLib, bottomLayout);
            // The controller starts hidden and takes its title from mediaPath as read from the
            // intent.
            mediaCtrl.hideImmediately();
            mediaCtrl.setTitleFromPath(mediaPath);
            // 视频控制视图
            ((MediaCtrlLineLayouter) bottomLayout).setMediaCtrl(mediaCtrl);

            //运动数据加载
            String sportUrl = getIntent().getStringExtra("extra_sport_URL");
            long duration = getIntent().getLongExtra("extra_sport_duration", 0);
            // Defaults to true when the extra is absent, so the sport overlay is built unless the
            // caller passes false.
            boolean isNeedSport = getIntent().getBooleanExtra("extra_video_not_need_sport",true);
            Logger.info("NetworkPlayerActivity", "isNeedSport:"+isNeedSport +" sportUrl:"+sportUrl + " duration:"+duration);
            // The dataSwitchOn set here is what onResume checks before showing the sport view
            // again.
            if (isNeedSport){
                ((NetworkMediaController)mediaCtrl).setVideoInfo(sportUrl,duration);
                ((NetworkMediaController)mediaCtrl).dataSwitchOn=true;
                setupSportView((NetworkMediaController)mediaCtrl);
            }

            // 播放/暂停按钮的点击事件
            playPauseButton.setVisibility(View.VISIBLE);
            // The button's click goes to the controller with a null second argument.
            playPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mediaCtrl.handleClick(v, null);
                }
            });
        }
    }

    /**
     * 处理intent传过来的数据
     */
    @Override
    protected void initPlayer() {
        // mediaPath may be a URL or a file path; onResume branches on which it is.
        mediaPath = getIntent().getStringExtra("extra_video_URL");
        isCompressed = getIntent().getBooleanExtra("extra_video_is_compress", false);
        // video是否连续播放
        boolean isContinuous = false;

        //修改播放设置参数
        Integer vcMode = 4;
        // The player is created here, before initLayout, because the controller and the sport view
        // both take mediaPlayerLib.
        mediaPlayerLib = PlayerFactory.create(contentSurface, this, vcMode, isContinuous);
        // The new player is stopped, unmuted and told to show its bottom bar before onResume opens
        // any media.
        mediaPlayerLib.stop();
        mediaPlayerLib.setMute(false);
        mediaPlayerLib.setShowBottom(true);

        coverUrl = getIntent().getStringExtra("extra_video_cover_URL");
        coverImageAve = getIntent().getStringExtra("extra_video_cover_ImageAve");
        coverWidth = getIntent().getIntExtra("extra_video_cover_coverW", 1920);
        coverHeight = getIntent().getIntExtra("extra_video_cover_coverH", 1080);
    }

    public String getVideoUrl(){
        return mediaPath;
    }

    /**
     * Returns the address being played; it is null until one of the playback paths sets it.
     */
    public String getPlayUrl(){
        return currentUrl;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (StringUtils.isUrl(mediaPath)) {
                // 网络地址：有本地缓存则播放缓存，否则边下载边播放
                playCachedVideo(mediaPath);
            } else {
                if (mediaPath != null && !mediaPath.startsWith("file://")) {
                    mediaPath = "file://" + mediaPath;
                }
                mediaPlayerLib.openFile(mediaPath, 2);
                // cacheEntry is looked up with the prefixed path, the same key the player was
                // given.
                cacheEntry = VideoOperateMgr.getInstance().getVideoInfo(mediaPath);
                currentUrl = mediaPath;
            }
            // Seeks only when onPause saved a position.
            if (resumePosition != -1) {
                mediaPlayerLib.seekTo(resumePosition);
            }
        } catch (PlayerException e) {
            // A PlayerException is only printed; the flow listener below is registered even when
            // opening failed.
            e.printStackTrace();
        }
        // Registered on every resume and removed in onDestroy.
        SdkCore.getInstance().flowControl.addListener(this);

        // Shows the sport view again only if it was built in initLayout.
        if(((NetworkMediaController)mediaCtrl).dataSwitchOn&&sportHandlerView!=null){
            sportHandlerView.setVisibility(View.VISIBLE);
        }
    }

    private StateTrackingPlayer downloadTask;

    /**
     * Plays a URL from the cache directory when a file named after the URL's md5 exists. Otherwise
     * it starts a StateTrackingPlayer download and plays from its local HTTP port once
     * networkManager's check calls back.
     */
    private void playCachedVideo(final String url) {
        // 取消之前的下载任务
        if (downloadTask != null) {
            // Cancelling the earlier task keeps one download per activity, since each onResume can
            // call this again.
            downloadTask.cancel();
            downloadTask = null;
        }
        // 如果本地存在url视频文件，则直接播放本地文件
        File urlFile = new File(StoreManager.videoCacheDir + StringUtils.md5(url));
        // The cache name is the md5 of the original URL appended directly to videoCacheDir; the
        // cached copy plays in mode 2, the same mode used for local files.
        if (urlFile.exists()) {
            currentUrl = VideoFile.toFileUrl(urlFile.getAbsolutePath());
            mediaCtrl.playUrl(currentUrl, 2);
        } else {// 边下载边播放
            // The request URL is resolved through uploadMgr before the download starts.
            String validUrl = SdkCore.getInstance().uploadMgr.getVideoUrl(url);
            downloadTask = new StateTrackingPlayer(validUrl, downloadListener);
            networkManager.checkNetworkAndConnect(new CapabilityBase() {
                // This field copies the activity's downloadTask when the callback is created and
                // shadows it, so the callbacks keep checking this download even after the activity
                // field is replaced.
                StateTrackingPlayer downloadTask = NetworkPlayerActivity.this.downloadTask;

                @Override
                public boolean checkSupport(boolean playerOptChanged, boolean isnotFist) {
                    boolean res = true;
                    if (downloadTask != null && !downloadTask.isStopped()) {//下载器存在
                        if (playerOptChanged) {//需要恢复参数
                            try {
                                String validUrl = SdkCore.getInstance().uploadMgr.getVideoUrl(url);
                                currentUrl = String.format("http://127.0.0.1:%s/%s", downloadTask.getPort(), validUrl);
                                int timeout = isCompressed ? 3000 : 4000;
                                mediaCtrl.playUrlAt(currentUrl, 3, timeout);
                            } catch (Exception e) {
                            }
                        } else {
                            res = false;
                        }
                    }
                    return res;
                }

                // True whenever there is no live download to play from.
                @Override
                public boolean isSupported() {
                    if(downloadTask == null || downloadTask.isStopped()){
                        return true;
                    }
                    return false;
                }

                @Override
                public void applyFlags(boolean playerOptChanged, boolean isUserSwitched) {
                    // Restarts on the proxy only when options changed and the download is alive.
                    // The path is built from url as passed in, not from the uploadMgr result.
                    if(playerOptChanged &&
                            downloadTask != null && !downloadTask.isStopped()){//需要恢复并且下载器存在
                        try {
                            currentUrl = String.format("http://127.0.0.1:%s/%s", downloadTask.getPort(), url);
                            int timeout = isCompressed ? 3000 : 4000;
                            mediaCtrl.playUrlAt(currentUrl, 3, timeout);
                        } catch (Exception e) {
                        }
                    }
                }

                @Override
                public void applyLevel(int level) {

                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The position is saved only while playing; otherwise the earlier value, or -1, stays for
        // the next onResume.
        if (mediaPlayerLib.getState() == AbsMediaPlayer.PlayerState.PLAYER_PLAYING) {
            // 记录当前视频的播放位置
            resumePosition = mediaPlayerLib.getPosition();
            mediaPlayerLib.resume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventHandler em = EventHandler.getInstance();
        // The handler is removed from EventHandler first, then its pending messages, such as a
        // delayed 515, are cleared.
        em.removeHandler(messageHandler);
        if (messageHandler != null) {
            messageHandler.clearMessages();
        }
        // Release and cancel failures are swallowed so the listener and dialog cleanup below still
        // run.
        try {
            if (mediaPlayerLib != null) {
                mediaPlayerLib.release();
                mediaPlayerLib = null;
            }
            if (downloadTask != null) {
                downloadTask.cancel();
                downloadTask = null;
            }
        } catch (Exception e) {
        }

        SdkCore.getInstance().flowControl.removeListener(this);
        if (remindDialog != null) {
            remindDialog.dismiss();
        }
    }

    /**
     * This screen does not need a connected device.
     */
    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }

    private FlowRemindDialog remindDialog;

    @Override
    public void onUsedFlow(final long usedValue) {
        // The reminder runs as a task posted to SdkCore's handler; usedValue only appears in the
        // task's name.
        SdkCore.getInstance().handler.post(new NamedTask("onRemind " + usedValue) {

            @Override
            public void execute() {
                // Skipped when the activity is closing, so no dialog is attached to a finishing
                // window.
                if (isFinishing() || destroyed) {
                    return;
                }
                // Any earlier reminder is dismissed so that at most one is on screen.
                if (remindDialog != null) {
                    remindDialog.dismiss();
                }
                // 流量提醒
                remindDialog = DialogFactory.createFlowRemindDialog(NetworkPlayerActivity.this, true);
                if (remindDialog != null) {
                    // Confirm only closes the dialog and playback continues; cancel closes it and
                    // finishes the activity.
                    remindDialog.setConfirmClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            remindDialog.dismiss();
                        }
                    });
                    remindDialog.setCancelClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            remindDialog.dismiss();
                            finish();
                        }
                    });
                    remindDialog.show();
                }
            }

        });
    }

    /**
     * Passed to each StateTrackingPlayer created in playCachedVideo; when the download completes
     * it posts message 266 to messageHandler.
     */
    private BasePlayer.CompleteCallback downloadListener = new BasePlayer.CompleteCallback() {
        @Override
        public void onComplete() {
            messageHandler.sendEmptyMessage(266);
        }
    };

    /**
     * A ViewStub can be inflated only once, so this runs once per layout. The inflated
     * SportHandlerView is sized to the full display and bound, with the player and mediaPath,
     * through a SportHandlerMgr.
     */
    private void setupSportView(NetworkMediaController mediaController){

        //初始化运动数据视图
        ViewStub stub = (ViewStub)findViewById(R.id.sport_view_lay_stub);
        stub.inflate();
        sportHandlerView = (SportHandlerView) findViewById(R.id.sport_view_lay);
        DisplayMetrics dm = DisplayUtils.getDisplayMetrics(getAppContext());
        sportHandlerView.setViewWidthAndHight(dm.widthPixels, dm.heightPixels);
        sportHandlerView.setFixationView(true);
        mediaController.bindSportData(new SportHandlerMgr(sportHandlerView, null, mediaPlayerLib),mediaPath);
    }
}
