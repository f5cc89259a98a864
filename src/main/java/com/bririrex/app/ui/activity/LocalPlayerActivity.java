/*
 * Plays local video files passed in the intent as a list of paths plus a start index, on top of
 * AbsPlayerActivity. initPlayer builds the player for the path at that index. initLayout then
 * inflates the on-screen controls, hands them a LocalMediaController and calls setupSportViews,
 * whose sport analysis, when it succeeds, reveals the overlay add button and a one-time guide. The
 * controller steps through the list with nextFileUrl and prevFileUrl and reports each new path
 * through onPlayFileChanged, which recomputes the H.265 tip. A home-key broadcast receiver and a
 * device message listener are registered in onCreate and removed in onDestroy.
 */
package com.bririrex.app.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.ddsport.sportfile.SportFileUtils;
import com.bririrex.app.sdk.bz.hardware.PhoneManager;
import com.bririrex.app.sdk.player.AbsMediaPlayer;
import com.bririrex.app.sdk.player.IjkMediaPlayerAdapter;
import com.bririrex.app.sdk.player.NativePlayer;
import com.bririrex.app.sdk.player.PlayerFactory;
import com.bririrex.app.sdk.service.MsgListener;
import com.bririrex.app.sdk.utils.Converter;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.ThreadUtil;
import com.bririrex.app.sdk.utils.task.BackgroundTask;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerMgr;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerView;
import com.bririrex.app.ui.helper.DisplayUtils;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.player.LocalMediaController;
import com.bririrex.app.ui.player.MediaCtrlLineLayouter;
import com.bririrex.app.ui.player.PlayerFrameLayout;
import com.bririrex.app.ui.widget.GuideView;

/**
 * 本地文件播放
 */
public class LocalPlayerActivity extends AbsPlayerActivity implements View.OnClickListener, PlayerFrameLayout.MenuCallback {
    private static final String TAG = "LocalPlayerActivity";

    /**
     * Saved playback position, or -1 when none has been saved; onPause stores it only while the
     * player reports playing.
     */
    private long lastPosition = -1;
    /** 读取一个SD卡上存储的文件. */
    private String[] fileList;
    /**
     * Index into fileList of the current file; nextFileUrl and prevFileUrl wrap it at both ends.
     */
    private int fileIndex = -1;
    private boolean fromOtherPage = false;

    /**
     * Counts consecutive failed video-size callbacks; it goes back to 0 on a success or after the
     * third failure in a row.
     */
    private int retryCount;
    /**
     * Keeps the guide-time thread looping; it starts true and only the guide's onDismiss sets it
     * to false, which ends the loop.
     */
    private boolean stopLoopRunning = true;
    /**
     * Created in setupSportViews; released in onDestroy and also when a home press happens during
     * locked playback.
     */
    private SportHandlerMgr sportController;
    /**
     * Found inside the controller's view in initLayout, so updateH265Tip and showH265Popup must
     * not run before initLayout.
     */
    private ImageView h265WarnIcon;
    private PopupWindow h265Popup;
    private PopupWindow moreMenuPopup;
    /**
     * Read once in onCreate and may be null; updateH265Tip and the popup's settings button both
     * check it before use.
     */
    private Device deviceInfo;

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        Bundle exrta = getIntent().getExtras();
        String fromPage = exrta.getString("from_page", "AlbumThumbActivity");
        // The page flag must be read before super.onCreate, because the base class may build the
        // controller, and initLayout passes fromOtherPage to setFavoriteMode. Any from_page other
        // than "AlbumThumbActivity" turns on favorite mode; a missing key counts as the album
        // page.
        fromOtherPage = !fromPage.equals("AlbumThumbActivity");
        super.onCreate(saveInstanceState);
        // The home press is detected through this system broadcast; homeKeyReceiver then checks
        // its "reason" extra.
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homeKeyReceiver, homeFilter);

        //注册msg数据侦听服口
        SdkCore.getInstance().deviceMgr.register(2162689, this);
        //获取当前连接的设备信息
        deviceInfo = SdkCore.getInstance().deviceMgr.getCurConnectDev();
    }

    /**
     * Receives a Boolean from the player. A false result schedules a replay, so with three
     * failures in a row the counts go 1 (retry), 2 (retry), 3 (reset, no retry), giving at most
     * two retries per run of failures.
     */
    private Converter videoSizeCallback = new Converter() {
        @Override
        public Object convert(Object obj) {
            Boolean resultOk = (Boolean) obj;
            if(resultOk) {
                Logger.info(TAG, "videoSizeCallback obj = true");
                retryCount = 0;
            }
            else {
                retryCount++;
                Logger.info(TAG, "videoSizeCallback obj = false retryTime = " + retryCount);
                if(retryCount >= 3) {
                    retryCount = 0;
                } else {
                    // Posted on playerHandler rather than run directly, so onDestroy can cancel a
                    // pending replay with removeCallbacks.
                    playerHandler.postDelayed(retryRunnable, 300);
                }
            }
            return null;
        }
    };
    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            if(mediaCtrl != null) {
                mediaCtrl.playUrl(mediaPath, 2);
            }
        }
    };

    /**
     * GlobalConfig.defaultOn is static and is cleared before the guide appears, so later calls do
     * nothing until something sets it again; the guide highlights srAddButton and is offset by the
     * navigation bar size.
     */
    private void showSportGuide() {
        if(GlobalConfig.defaultOn) {
            GlobalConfig.defaultOn = false;
            startStopMlibThread();
            int topMargin = DisplayUtils.getNavigationBarSize(SdkCore.getInstance().context, true);
            new GuideView.GuideViewBuilder(this, R.layout.guide_localplayer_sport)
                .addHighlight(srAddButton, R.id.indicator_add_btn, R.id.view_move)
                .setListener(new GuideView.GuideViewListener() {

                    @Override
                    public void onDismiss() {
                        stopLoopRunning = false;
                    }
                })
                .show(topMargin);
        }
    }
    /**
     * Waits 800 ms, then checks every 50 ms while stopLoopRunning is true and calls resume()
     * whenever the player reports playing; once the guide is dismissed and the loop ends, it
     * pauses the player once.
     */
    private void startStopMlibThread() {
        new Thread(new NamedTask("fistStopMlib") {
            @Override
            public void execute() {
                ThreadUtil.sleep(800);
                while(stopLoopRunning) {
                    if(mediaPlayerLib != null && mediaPlayerLib.isPlaying()) {
                        mediaPlayerLib.resume();
                    }
                    ThreadUtil.sleep(50);
                }
                if(mediaPlayerLib != null) mediaPlayerLib.pause();
            }
        }).start();
    }
    @Override
    protected void onStart() {
        // The thumbnail worker is restarted before super.onStart when the cache manager has one.
        if(SdkCore.getInstance().mediaCacheManager.thumbnailQueue != null) {
            SdkCore.getInstance().mediaCacheManager.thumbnailQueue.start();
        }
        super.onStart();
    }

    @Override
    protected void initPlayer() {
        // Paths come from the "extra" string array and the start index from "position", which
        // defaults to 0.
        fileList = getIntent().getStringArrayExtra("extra");
        fileIndex = getIntent().getIntExtra("position", 0);
        if ( getIntent().getStringExtra("schema") != null) {
            mediaPath  = fileList[fileIndex];
        }
        else {
            mediaPath = "file://" + fileList[fileIndex];
        }
        // Player type 4 is created, then stopped and muted at once. Only NativePlayer and
        // IjkMediaPlayerAdapter get the size callback, so the retry path never runs for other
        // player types.
        mediaPlayerLib = PlayerFactory.create(contentSurface, this, 4, false);
        mediaPlayerLib.stop();
        mediaPlayerLib.setMute(true);
        if (mediaPlayerLib instanceof NativePlayer) {
            ((NativePlayer) mediaPlayerLib).setListener(videoSizeCallback);
        }
        if (mediaPlayerLib instanceof IjkMediaPlayerAdapter){
            ((IjkMediaPlayerAdapter)mediaPlayerLib).setPlayerListener(videoSizeCallback);
        }
        //先设置下底部view的可见性
        mediaPlayerLib.setShowBottom(true);
    }

    @Override
    protected void initLayout() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        bottomLayout = (LinearLayout) findViewById(R.id.control_surface_view);
        bottomLayout.removeAllViews();
        View osdView = null;
        // On OutOfMemoryError it requests garbage collection and inflates once more; an error in
        // that second attempt is not caught here. Any other exception leaves osdView null, and the
        // activity then finishes.
        try {
            osdView = inflater.inflate(R.layout.player_frag_local_osd, null);
        } catch(OutOfMemoryError ex) {
            System.gc();
            osdView = inflater.inflate(R.layout.player_frag_local_osd, null);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }

        if(osdView == null) {
            finish();
            return;
        }
        bottomLayout.addView(osdView);
        // The controller wraps the current player and the bottom layout; favorite mode, hiding and
        // the title are set before the layouter receives the controller.
        mediaCtrl = new LocalMediaController(this, mediaPlayerLib, bottomLayout);
        ((LocalMediaController) mediaCtrl).setFavoriteMode(fromOtherPage);
        mediaCtrl.hideImmediately();
        mediaCtrl.setTitleFromPath(mediaPath);
        ((MediaCtrlLineLayouter)bottomLayout).setMediaCtrl(mediaCtrl);
        playPauseButton.setVisibility(View.VISIBLE);
        playPauseButton.setOnClickListener(this);
        // This needs mediaCtrl and mediaPath both set, because it binds views to the controller
        // and analyzes the current file.
        setupSportViews((LocalMediaController)mediaCtrl);

        h265WarnIcon = (ImageView) ((LocalMediaController) mediaCtrl).view.findViewById(R.id.iv_h265_warn);
        h265WarnIcon.setOnClickListener(this);
        // Makes playerFrame call showMoreMenu on this activity.
        playerFrame.menuCallback = this;
    }

    /** The more button's menu; its items are the controller's (LocalMediaController.handleClick). */
    @Override
    public void showMoreMenu(boolean show, boolean userVideo) {
        // Any menu already open is closed first, so at most one is up at a time; show=false only
        // closes it.
        dismissMoreMenu();
        if (!show) return;
        View menu = View.inflate(this, R.layout.player_local_more_menu_layout, null);
        // Measuring with zero (unspecified) specs gives the content's natural width; the popup
        // takes that width, full height, and drops down under the more_menu view.
        menu.measure(0, 0);
        moreMenuPopup = new PopupWindow(menu, menu.getMeasuredWidth(), RelativeLayout.LayoutParams.MATCH_PARENT);
        moreMenuPopup.showAsDropDown(((LocalMediaController) mediaCtrl).view.findViewById(R.id.more_menu));
        // Each item closes the menu and forwards the tapped view to the controller. The root view
        // uses the same listener, so a tap on the background also closes the menu and is
        // forwarded.
        View.OnClickListener itemClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissMoreMenu();
                mediaCtrl.handleClick(v, null);
            }
        };
        menu.findViewById(R.id.more_menu_filter_layout).setOnClickListener(itemClick);
        menu.findViewById(R.id.more_menu_report_layout).setOnClickListener(itemClick);
        menu.findViewById(R.id.more_menu_delete_layout).setOnClickListener(itemClick);
        menu.findViewById(R.id.root).setOnClickListener(itemClick);
        // The report item is hidden when sharing is disabled or the build is overseas.
        if (!GlobalConfig.isBeltetixShareEnabled() || GlobalConfig.overseas) {
            menu.findViewById(R.id.more_menu_report_layout).setVisibility(View.GONE);
        }
    }

    private void dismissMoreMenu() {
        if (moreMenuPopup != null && moreMenuPopup.isShowing()) {
            moreMenuPopup.dismiss();
            moreMenuPopup = null;
        }
    }

    /**
     * 本地回放是否使用系统播放库播放;
     */
    protected boolean isNativePlayerSupported() {
        // This activity answers false.
        return false;
    }

    /**
     * 硬解不支持时切换到自定义播放器
     */
    protected void switchToCustomPlayer() {
        // The current player is released before anything else. A new one is created only when a
        // controller exists; it is then attached to the controller and playback restarts from
        // mediaPath. Developer builds also show a toast.
        if(mediaPlayerLib != null) {
            mediaPlayerLib.release();
            mediaPlayerLib = null;
        }
        Logger.info(TAG, "native is not support , switch to custom play.");
        if(mediaCtrl != null)  {
            if(GlobalConfig.developers) {
                ToastUtil.showLong("此机器不支持回放硬解，需定位！！！");
            }
            mediaPlayerLib = PlayerFactory.create(contentSurface, this, 4, false);
            mediaPlayerLib.stop();
            mediaCtrl.setPlayer(mediaPlayerLib);
            mediaCtrl.playUrl(mediaPath, 2);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if(mediaCtrl != null) {
            new BackgroundTask<Object, Object>() {
                @Override
                protected  Object doInBackground(Object param) {
                    ThreadUtil.sleep(200);
                    return null;
                }

                @Override
                protected void onPostExecute(Object result) {
                    mediaCtrl.playUrl(mediaPath, 2);
                    if(-1 != lastPosition) {
                        mediaPlayerLib.seekTo(lastPosition);
                    }
                }
            };
        }

        // When the last exit came from a home press during locked playback, the lock is cleared
        // and the seek bar rebuilt; both home flags are reset on every resume.
        if(((LocalMediaController)mediaCtrl).homeClicked && pausedByHome) {
            mediaCtrl.playLocked = false;
            ((LocalMediaController)mediaCtrl).setupSeekBar();
        }
        ((LocalMediaController)mediaCtrl).homeClicked = false;//还原homeClicked.
        pausedByHome = false;

        // The sport overlay becomes visible again when review is enabled on the controller.
        if(((LocalMediaController)mediaCtrl).reviewEnabled && sportHandlerView != null) {
            sportHandlerView.setVisibility(View.VISIBLE);
        }
        updateH265Tip();
    }

    /**
     * Acts only on marked sport files on phones whose decodeLevel equals zeroLevel. A connected
     * sport device whose videoCodec is not 1 gets the text tag and no icon. One whose videoCodec
     * is 1 gets the controls and the warning icon, with no tag. With no sport device, the icon is
     * shown. Any other file hides the icon and closes the popup.
     */
    private void updateH265Tip() {
        if(mediaPath == null || StringUtils.isEmpty(mediaPath)) {
            return;
        }
        boolean isSrVideo = SportFileUtils.isMarkedSportFile(mediaPath);
        if(deviceInfo != null && deviceInfo.isSportDevice()
                && deviceInfo.params.videoCodec != 1
                && isSrVideo && PhoneManager.decodeLevel == PhoneManager.zeroLevel) {
            Logger.info(TAG, "device connect, show h265 tag");
            horizontalShowView.findViewById(R.id.tv_playback_h265).setVisibility(View.VISIBLE);
            h265WarnIcon.setVisibility(View.GONE);
        }else if(deviceInfo != null && deviceInfo.isSportDevice()
                && deviceInfo.params.videoCodec == 1
                && isSrVideo && PhoneManager.decodeLevel == PhoneManager.zeroLevel) {
            Logger.info(TAG, "device connect, show h265 pop");
            horizontalShowView.findViewById(R.id.tv_playback_h265).setVisibility(View.GONE);
            mediaCtrl.show();
            h265WarnIcon.setVisibility(View.VISIBLE);
        }else if(isSrVideo && PhoneManager.decodeLevel == PhoneManager.zeroLevel) {
            Logger.info(TAG, "device disconnect, show h265 pop");
            mediaCtrl.show();
            h265WarnIcon.setVisibility(View.VISIBLE);
        }else {
            h265WarnIcon.setVisibility(View.GONE);
            dismissH265Popup();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The position is saved only while playing; otherwise lastPosition keeps its earlier
        // value.
        if (mediaPlayerLib.getState() == AbsMediaPlayer.PlayerState.PLAYER_PLAYING) {
            lastPosition = mediaPlayerLib.getPosition();
            mediaPlayerLib.resume();
        }

        // Video library work is stopped only when the activity is really closing, not on a temporary
        // pause.
        if (isFinishing()) {
            SdkCore.getInstance().videoOperateService.stopVideoLib();
        }
    }

    /** The local controller moved on to another file of the list. */
    public void onPlayFileChanged(String path) {
        // Keeps mediaPath in step with the controller, so the H.265 tip and later replays use the
        // new file.
        mediaPath = path;
        updateH265Tip();
    }

    public int getFileCount() {
        return fileList.length;
    }

    /**
     * Advances with wrap-around: with 3 files, index 2 becomes 3 and then 0. Only fileIndex
     * changes here; mediaPath is updated when the controller calls onPlayFileChanged.
     */
    public String nextFileUrl() {
        fileIndex++;
        if (fileIndex >= fileList.length) {
            fileIndex = 0;
        }
        return (getIntent().getStringExtra("schema") != null ? "" : "file://") + fileList[fileIndex];
    }

    /**
     * Steps back with wrap-around: with 3 files, index 0 becomes -1 and then 2 (length - 1).
     */
    public String prevFileUrl() {
        fileIndex--;
        if (fileIndex < 0) {
            fileIndex = fileList.length - 1;
        }
        return (getIntent().getStringExtra("schema") != null ? "" : "file://") + fileList[fileIndex];
    }

    @Override
    public void onDestroy() {
        // A pending replay is cancelled and both popups are closed before the base teardown, so no
        // playUrl call or popup outlives the window.
        playerHandler.removeCallbacks(retryRunnable);
        dismissH265Popup();
        dismissMoreMenu();
        super.onDestroy();
        if(mediaPlayerLib != null) {
            // Only these two player types are released and cleared here.
            if(mediaPlayerLib instanceof NativePlayer || mediaPlayerLib instanceof IjkMediaPlayerAdapter) {
                mediaPlayerLib.release();
                mediaPlayerLib = null;
            }
        }
        //回收控制器
        if(sportController != null) {
            sportController.release();
        }
        // Undoes both registrations made in onCreate.
        unregisterReceiver(homeKeyReceiver);
        //取消注册msg数据侦听服口
        SdkCore.getInstance().deviceMgr.unregisterAll((MsgListener) this);
    }

    /**
     * Sets homeClicked on every home-key broadcast, even without locked playback; onResume reads
     * that flag and clears it.
     */
    private final BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
        final String reasonKey = "reason";
        final String homeKeyValue = "homekey";
        @Override
        public void onReceive(Context context, Intent intent){
            String action =intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(reasonKey);
                if (reason != null && reason.equals(homeKeyValue)) {
                    Log.v(TAG, "homeReceiver on down ok");
                    ((LocalMediaController)mediaCtrl).homeClicked = true;
                    // A home press during locked playback stops the video library's work, releases the sport
                    // controller, and closes this screen. pausedByHome records that this happened.
                    if(SdkCore.getInstance().deviceMgr != null && mediaCtrl.playLocked) {
                        pausedByHome = true;
                        mediaCtrl.playLocked = false;
                        SdkCore.getInstance().videoOperateService.stopVideoLib();
                        if(sportController != null) {
                            sportController.release();
                        }
                        finish();
                    }
                }
            }
        }
    };
    /**
     * Set only by homeKeyReceiver and cleared on each onResume.
     */
    private boolean pausedByHome;
    /**
     * Set when the user closes the popup by tapping the icon again; showH265Popup then returns
     * early. Tapping the icon while the popup is closed clears it first, so the flag only blocks
     * other callers.
     */
    private boolean h265PopupDismissed = false;

    /**
     * Inflates the main sport view and the "water" overlay view, sizes both to the full display
     * metrics and fixes them in place. It binds them and the sr views to the controller, then
     * builds SportHandlerMgr over both views and the player.
     */
    private void setupSportViews(final LocalMediaController controller) {
        ViewStub stub = (ViewStub) findViewById(R.id.sport_view_lay_stub);
        // A ViewStub can be inflated only once, so this method must run once per activity, as it
        // does from initLayout.
        stub.inflate();
        sportHandlerView = (SportHandlerView) findViewById(R.id.sport_view_lay);

        ViewStub waterStub = (ViewStub) findViewById(R.id.sport_view_water_lay);
        waterStub.inflate();
        secondSportHandlerView = (SportHandlerView) findViewById(R.id.sport_view_water_lay_id);
        DisplayMetrics dm = DisplayUtils.getDisplayMetrics(this);
        secondSportHandlerView.setViewWidthAndHight(dm.widthPixels, dm.heightPixels);
        secondSportHandlerView.setFixationView(true);

        sportHandlerView.setViewWidthAndHight(dm.widthPixels, dm.heightPixels);
        sportHandlerView.setFixationView(true);
        controller.bindSportViews(sportHandlerView, srAddButton, srOverlayProgress, srAddingTextLayout, bottomLayout);

        sportController = new SportHandlerMgr(sportHandlerView, secondSportHandlerView, mediaPlayerLib);
        sportController.analyzeVideo(mediaPath.replace("file://",""), null, 0, new Converter() {
            @Override
            public Object convert(Object param) {
                Boolean result = (Boolean) param;
                if(result) {
                    controller.setSportHandlerView(sportController);
                    controller.setSrEditVisible(true);
                    srAddButton.setVisibility(View.VISIBLE);
                    showSportGuide();
                }
                return controller.reviewEnabled;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed to the controller's finishActivity(true) and consumed. The volume keys
        // return false so the system still handles them. Every other key is consumed and does
        // nothing.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                mediaCtrl.finishActivity(true);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                return false;
            default:
                return true;
        }
    }

    @Override
    public boolean onMessage(int msgType, Object arg1) {
        super.onMessage(msgType, arg1);
        switch (msgType) {
            case 2162689:
                finish();
                break;
        }
        return false;
    }

    /**
     * Any open popup is closed before a new one is built. The popup is placed to the left of the
     * icon and aligned with its top: with the icon at x 900 and a popup width of 600, it appears
     * at x 300.
     */
    public void showH265Popup() {
        dismissH265Popup();
        if(h265PopupDismissed) return;

        View contentView = View.inflate(this, R.layout.view_h265_warn_layout, null);
        contentView.setBackgroundResource(R.drawable.bg_h265_pop);
        TextView settingView = (TextView) contentView.findViewById(R.id.tv_h265_setting);
        settingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissH265Popup();
                // For a connected sport device, the settings screen is opened with the device's
                // uuid and bssid and flags that select the H.265 setting. Otherwise only a toast
                // asks the user to connect to the device's Wi-Fi.
                if(deviceInfo != null && deviceInfo.isSportDevice()){
                    Intent intent = new Intent(LocalPlayerActivity.this, DeviceSettingActivity.class);
                    intent.putExtra("key_setting_h265", true);
                    intent.putExtra("key_is_from_camera", true);
                    intent.putExtra("extra_uuid", deviceInfo.devUuid);
                    intent.putExtra("extra_bssid", deviceInfo.bssid);
                    startActivity(intent);
                }else{
                    ToastUtil.showShort(getString(R.string.device_con_connect_deviceWifi));
                }
            }
        });
        contentView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero measure specs give the natural width used for the popup; the icon is measured as
        // well before its screen location is read.
        contentView.measure(0, 0);
        h265WarnIcon.measure(0, 0);
        h265Popup = new PopupWindow(contentView, contentView.getMeasuredWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        h265Popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        h265Popup.update();
        h265Popup.setAnimationStyle(android.R.style.Animation_Dialog);
        int[] loc = new int[2];
        h265WarnIcon.getLocationOnScreen(loc);
        h265Popup.showAtLocation(h265WarnIcon, Gravity.NO_GRAVITY, loc[0] - h265Popup.getWidth(), loc[1]);
    }

    public void dismissH265Popup() {
        if(h265Popup != null && h265Popup.isShowing()) {
            h265Popup.dismiss();
            h265Popup = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The controller toggles playback first; the overlay play icon is then shown only in
            // the paused state and hidden in every other state.
            case R.id.play_pause:
                mediaCtrl.handleClick(v,null);
                if(mediaPlayerLib.getState() == AbsMediaPlayer.PlayerState.PLAYER_PLAYING) {
                    playPauseIcon.setVisibility(View.GONE);
                }
                else if(mediaPlayerLib.getState() == AbsMediaPlayer.PlayerState.PLAYER_PAUSE){
                    playPauseIcon.setVisibility(View.VISIBLE);
                }else {
                    playPauseIcon.setVisibility(View.GONE);
                }
                break;
            // The icon toggles the popup: it opens when none is showing and closes, marking it
            // dismissed, when one is.
            case R.id.iv_h265_warn:
                if(h265Popup == null || !h265Popup.isShowing()) {
                    h265PopupDismissed = false;
                    showH265Popup();
                }else {
                    h265PopupDismissed = true;
                    dismissH265Popup();
                }
                break;
        }
    }
}
