package com.bririrex.app.ui.player;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.utils.video.VideoLib;
import com.bririrex.app.sdk.bz.cache.model.ImageFile;
import com.bririrex.app.sdk.bz.cache.model.VideoFile;
import com.bririrex.app.sdk.bz.gps.model.JpegGpsInfo;
import com.bririrex.app.sdk.bz.hardware.PhoneManager;
import com.bririrex.app.sdk.map.coord.MapUtils;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.bz.video.StatusListener;
import com.bririrex.app.sdk.bz.video.VideoOperateService;
import com.bririrex.app.sdk.callback.Callback;
import com.bririrex.app.sdk.player.AbsMediaPlayer;
import com.bririrex.app.sdk.player.PlayerException;
import com.bririrex.app.sdk.utils.Converter;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.ThreadUtil;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.LocalPlayerActivity;
import com.bririrex.app.ui.activity.ReportEditActivity;
import com.bririrex.app.ui.activity.ShareVideoCropActivity;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerMgr;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerView;
import com.bririrex.app.ui.helper.LoginGate;
import com.bririrex.app.ui.helper.ShareUtils;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.CheckListAdapter;
import com.bririrex.app.ui.widget.PopupHelper;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.TwoButtonDialog;

import java.io.File;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import org.videolan.libvlc.EventHandler;

/**
 * Extends PlayerMediaController and relies on activity being a LocalPlayerActivity: setupControls,
 * the previous and next handlers and playVideo all cast it without a check.
 */
public class LocalMediaController extends PlayerMediaController{
    private static final String TAG = "LocalMediaCtrller";

    protected SportHandlerView sportView;
    protected ImageView toggleButton; //控制图标
    protected ProgressBar progressBar; //进度条
    protected View progressContainer; //进度条外层包装
    /**
     * Root of the control bar; its controlbar_right and controlbar_bottom children are hidden
     * during an overlay export and shown again afterwards.
     */
    protected View controlBarRoot;

    /**
     * Checked by the overlayListener callbacks that update the UI; while it is true, the progress,
     * done, cancel and failure callbacks return without touching views. It is public so other code
     * can set it; nothing in this class writes it.
     */
    public boolean homeClicked;

    /**
     * The quality popup currently shown, or null; applyVisibility dismisses and clears it.
     */
    protected PopupWindow popupWindow;

    /**循环播放模式：0 关闭，1 单个，2 全部*/
    public int cycleMode = 0;

    private LinearLayout qualityLayout;
    private TextView qualityText;
    private ImageView srEditBtn;
    private ImageView rewindBtn; //快退按钮
    private ImageView fastForwardBtn; //快进按钮
    private ImageView shareMenuBtn;
    private ImageView deleteMenuBtn;
    private ImageView cycleMenuBtn;
    private ImageView moreMenuBtn;
    private TextView totalTimeText;

    /**是否收藏列表*/
    private boolean inFavoriteList = false;
    /**
     * Set on entry to startReport and cleared once the crop screen or the report editor has been
     * launched; handleClick skips a new report request while it is true.
     */
    private boolean reportInProgress = false;
    /**当前视频*/
    private VideoFile currentVideo;
    /**
     * Refreshed from the player on each scheduleRefresh; buildSavePath divides it by 1000 to get
     * seconds, so it holds milliseconds.
     */
    private long duration; //视频时间
    private boolean srEditVisible; //是否显示'sr剪辑'按钮

    public boolean reviewEnabled = true; //是否开启视频叠加
    /**
     * Temporary output of the overlay export, built by prepareZipOutput and used both as the
     * status key and as the target path of processVideo.
     */
    private String zipOutputPath;

    /**
     * Image record looked up by startReport; it is kept only when found and hidden, otherwise it
     * is null and cover frames are extracted from the video.
     */
    private ImageFile cachedVideoRecord;

    private final AbsActionbarActivity activity2;
    /**
     * Taken from SdkCore in setupControls and null until then; used for the export and for the
     * release calls on the failure and exit paths.
     */
    private VideoOperateService videoProcessor;
    //叠加处理失败后标记为不支持滤镜
    private boolean filterUnsupported = false;

    /**
     * Passes everything to the superclass; views are looked up later, in setupControls and
     * bindSportViews.
     */
    public LocalMediaController(AbsActionbarActivity activity, AbsMediaPlayer player, View view) {
        super(activity, player, view);
        activity2 = activity;
    }

    @Override
    public void setupControls() {
        srEditBtn = view.findViewById(R.id.sr_edit_btn);
        srEditBtn.setOnClickListener(this);

        seekTimeText = view.findViewById(R.id.time_current);
        totalTimeText = view.findViewById(R.id.time_total);

        cycleMenuBtn = view.findViewById(R.id.continuous_play_menu);
        cycleMenuBtn.setOnClickListener(this);
        // cycleMode is public and may already be set, so the initial icon is chosen from it: 0 is
        // off, 1 is single, and any other value is all.
        int resId = cycleMode == 0 ? R.drawable.player_sel_cycle_off : (cycleMode == 1 ? R.drawable.player_sel_cycle_one :R.drawable.player_sel_cycle_all);
        cycleMenuBtn.setImageResource(resId);

        shareMenuBtn = view.findViewById(R.id.share_menu);
        shareMenuBtn.setOnClickListener(this);

        deleteMenuBtn = view.findViewById(R.id.del_menu);
        deleteMenuBtn.setOnClickListener(this);

        rewindBtn = view.findViewById(R.id.rew);
        rewindBtn.setOnClickListener(this);
        fastForwardBtn = view.findViewById(R.id.ffwd);
        fastForwardBtn.setOnClickListener(this);

        qualityText = view.findViewById(R.id.menu_palyback_qualitvideo_tv);
        qualityLayout = view.findViewById(R.id.ll_qualitvideo);

        qualityLayout.setOnClickListener(this);

        LocalPlayerActivity playerActivity = (LocalPlayerActivity)activity;
        // With one file or none there is nothing to step to, so the previous and next buttons are
        // hidden.
        if(playerActivity.getFileCount() <= 1) {
            rewindBtn.setVisibility(View.GONE);
            fastForwardBtn.setVisibility(View.GONE);
        }
        moreMenuBtn = view.findViewById(R.id.more_menu);
        moreMenuBtn.setOnClickListener(this);
        videoProcessor = SdkCore.getInstance().videoOperateService;
        fullScreenButton = (ImageView)view.findViewById(R.id.full_srceen_adater_img);
        fullScreenButton.setOnClickListener(this);
    }

    @Override
    protected void handleExtraMessage(Message msg) {
        switch (msg.what) {
            case EventHandler.MediaPlayerEndReached:
                // 循环模式开启时，播放下一个或重播当前视频
                if (cycleMode != 0) {
                    playNextOnComplete(cycleMode);
                }
                // Runs after playNextOnComplete, so the bar is forced to its max and the
                // current-time label copies the total label even when looping has already started
                // another file.
                progressSeekBar.setProgress(progressSeekBar.getMax());
                seekTimeText.setText(totalTimeText.getText());
                break;
            default:
                break;
        }
    }

    @Override
    public void applyVisibility(boolean show) {
        // The show argument is ignored; any visibility change dismisses and drops the quality
        // popup.
        if(popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    /**
     * Shows the quality chooser popup anchored on qualityText. Row 1 selects the thumb variant and
     * any other row selects the big variant; the adapter starts with row 1 checked when mediaUrl
     * is already a thumb name, else row 0.
     */
    private void stopHeartbeat() {
        String[] videoQualitForPlayback = activity.getResources().getStringArray(R.array.video_qualit_for_playback);
        CheckListAdapter checkListAdapter = new CheckListAdapter(activity,
                videoQualitForPlayback, R.layout.player_sub_menu_line, VideoFile.isThumbVideoName(mediaUrl) ? 1 : 0);

        View view = View.inflate(activity, R.layout.menu_2k_videoqualit_select, null);
        ListView listview = (ListView) view.findViewById(R.id.select_item_view);
        listview.setAdapter(checkListAdapter);

        popupWindow =new PopupHelper().showVideoQualitySwitch(activity, qualityText, view);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // A switch happens only when the target variant differs from the current one and
                // exists; then mediaUrl is replaced, playback restarts and the check mark moves. A
                // missing variant only shows a toast, and picking the row already in use only
                // closes the popup.
                if (position == 1) {
                    if (!VideoFile.isThumbVideoName(mediaUrl)) {
                        String temp = VideoFile.getThumbVideoIfExists(mediaUrl);
                        if (temp != null) {
                            mediaUrl = temp;
                            playVideo(mediaUrl);
                            checkListAdapter.setCheckedIndex(position);
                        }else{
                            ToastUtil.showShortRes(R.string.live_player_video_qualit_switch_no_nd);
                        }
                    }
                } else if(VideoFile.isThumbVideoName(mediaUrl)){
                    String temp = VideoFile.getBigVideoIfExists(mediaUrl);
                    if(temp != null){
                        mediaUrl = temp;
                        playVideo(mediaUrl);
                        checkListAdapter.setCheckedIndex(position);
                    }else{
                        ToastUtil.showShortRes(R.string.live_player_video_qualit_switch_no_fhd);
                    }
                }
                Logger.d(TAG, "after switch videoPath:"+mediaUrl);
                // The popup is dismissed after every choice, including choices that change
                // nothing.
                popupWindow.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // super.onClick runs first for every view, then the ids below are handled; toggleButton
        // clicks also arrive here because bindSportViews sets this as its listener.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.sr_add_btn:
                startVideoCrop();
                break;
            case R.id.continuous_play_menu:
                toggleCycleMode();
                break;
            case R.id.del_menu:
                showDeleteConfirm();
                break;
            case R.id.rew: //播放上一个
                onHeartbeatTick();
                break;
            case R.id.ffwd: //播放下一个
                playNextVideo();
                break;
            case R.id.ll_qualitvideo:
                stopHeartbeat();
                break;
            case R.id.share_menu:
                // Counts the share action before the share sheet opens.
                SdkCore.getInstance().statisticMgr
                        .recordInfo(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_EDIT_SHARE_NUM));
                shareCurrentVideo();
                break;
            case R.id.more_menu:
                // The controller is hidden before the more menu opens, and isUserVideo is passed
                // along as the menu's second argument.
                hide(true);
                if (null != playerFrameLayout && null != playerFrameLayout.menuCallback) {
                    playerFrameLayout.menuCallback.showMoreMenu(true,isUserVideo());
                }
                break;
            case R.id.sr_edit_btn:
                if(sportHandlerView != null) {
                    // toggleSportView returns the new overlay state, which is stored and drives
                    // the icon.
                    reviewEnabled = sportHandlerView.toggleSportView();
                    srEditBtn.setImageResource(reviewEnabled ? R.drawable.btn_player_sr_review_open : R.drawable.btn_player_sr_review_close);
                }
                break;
            case R.id.fav_video_menu:
                toggleFavorite();
                break;
            default:
                break;
        }
    }

    /**
     * Starts burning the sport overlay into the current video, and does nothing without a
     * sportHandlerView. Once a failure has set filterUnsupported, every later attempt only shows a
     * toast, because this class never clears that flag.
     */
    private void startVideoCrop() {
        if(sportHandlerView != null) {
            if(filterUnsupported){
                ToastUtil.showLongRes(R.string.share_video_filter_unsupport);
                return;
            }
            // Videos longer than 30999 (for example 45000) are not processed here; they go to the
            // crop screen with a one-element path list and duration list, and the toast is
            // formatted with 30. A duration of exactly 30999 still takes the export path below.
            if (duration > 30999L) {
                String videoPath = mediaUrl.replace("file://", "");
                long[] durations = {duration};
                String[] pathList = {videoPath};
                Intent intent = new Intent(activity, ShareVideoCropActivity.class);
                intent.putExtra("all_res_list", pathList);
                intent.putExtra("all_duration_list", durations);
                activity.startActivity(intent);
                ToastUtil.showLong(MessageFormat.format(
                        activity.getString(R.string.report_video_time_too_long),
                        30));
                return;
            }

            // Order matters: zipOutputPath is fixed and the processing UI is shown before the
            // overlay work starts, so the callbacks already have a target path and a progress bar
            // to update.
            prepareZipOutput();
            showProcessingUi();
            // Calls player.prepare() and resets the play/pause icon to the play image before the
            // export begins.
            player.prepare();
            playPauseButton.setImageResource(getPlayImageResource());
            sportHandlerView.setFitLayout(true);
            // The overlay listener is set before joinWaterBitmap so bitmap errors reach onFailure
            // and unlock playback.
            sportHandlerView.setErrorListener(overlayListener);
            sportHandlerView.setKeepOriginalSize(false);
            sportHandlerView.setGpxEnabled(true);
            Logger.d(TAG, "addSROverlay:" + currentVideo.localUrl);
            // Hands zipCallback to the overlay view; the convert method of zipCallback is what
            // starts the background export.
            sportHandlerView.joinWaterBitmap(zipCallback);
        }
    }

    /**
     * Swaps the control bars and the full-screen button for the progress container, starting the
     * bar at 2, the same floor that onProgress applies.
     */
    private void showProcessingUi() {
        progressContainer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(2);
        toggleButton.setVisibility(View.GONE);
        controlBarRoot.findViewById(R.id.controlbar_right).setVisibility(View.GONE);
        controlBarRoot.findViewById(R.id.controlbar_bottom).setVisibility(View.GONE);
        fullScreenButton.setVisibility(View.GONE);
    }

    /**
     * Used after a successful export. The overlay view and its toggles stay hidden and
     * reviewEnabled is set to false; the full-screen button comes back only when
     * PhoneManager.enabled is set.
     */
    private void hideProcessingUi(){
        sportView.setVisibility(View.GONE);
        reviewEnabled = false;
        toggleButton.setVisibility(View.GONE);
        srEditBtn.setVisibility(View.GONE);
        progressContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        if (PhoneManager.enabled && fullScreenButton != null) {
            fullScreenButton.setVisibility(View.VISIBLE);
        }
        controlBarRoot.findViewById(R.id.controlbar_right).setVisibility(View.VISIBLE);
        controlBarRoot.findViewById(R.id.controlbar_bottom).setVisibility(View.VISIBLE);
    }

    /**
     * Restores the overlay editing state after a cancel, a failure or a failed copy: the overlay
     * view and its buttons become visible and the progress views are hidden. Unlike
     * hideProcessingUi, it does not touch reviewEnabled or the full-screen button.
     */
    public void setupSeekBar(){
        sportView.setVisibility(View.VISIBLE);
        toggleButton.setVisibility(View.VISIBLE);
        srEditBtn.setVisibility(View.VISIBLE);
        progressContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        controlBarRoot.findViewById(R.id.controlbar_right).setVisibility(View.VISIBLE);
        controlBarRoot.findViewById(R.id.controlbar_bottom).setVisibility(View.VISIBLE);
    }

    /**
     * Requires refreshCurrentVideo to find a record for mediaUrl, because currentVideo.localUrl is
     * read directly; false is passed through as the second argument of getNewVideoPath.
     */
    private void prepareZipOutput() {
        refreshCurrentVideo();
        zipOutputPath = VideoOperateService.getNewVideoPath(currentVideo.localUrl, false);
    }

    /**
     * Counts one data-overlay use; it is called only after the export's copy succeeds.
     */
    private void recordOverlayStatistic() {
        SdkCore.getInstance().statisticMgr
                .recordInfo(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_DATA_OVERLAY));
    }

    /**
     * 生成叠加后视频的保存路径：原视频目录/f_sport_[yyyyMMddHHmmss]_[时长秒数].[原扩展名]
     */
    private String buildSavePath(){
        // The duration part uses integer division, so 45600 gives 45. The date uses the default
        // locale, and the file lands beside the source, e.g.
        // <parent>/f_sport_<yyyyMMddHHmmss>_45.mp4 for an mp4 source.
        refreshCurrentVideo();
        String name = new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis())+
                "_" + duration/1000 + "." + FileUtils.getExtension(currentVideo.localUrl);
        String saveName = FileUtils.getParentPath(currentVideo.localUrl)+ "/f_sport_" + name;
        Logger.d(TAG, "saveName:" + saveName);
        return saveName;
    }

    /**
     * Returns null at once and does the export inside a task run by TaskExecutor, so the caller
     * does not wait for it.
     */
    private Converter zipCallback = new Converter() {
        @Override
        public Object convert(Object arg0) {
            TaskExecutor.execute(new AsyncTask<Object, Integer, Integer>() {
                protected Integer zipVideo(Object... params) {
                    // Marks zipOutputPath with status 1 and sets playLocked before the work
                    // begins, so finishActivity shows the exit prompt and the cancel and failure
                    // callbacks know an export was running.
                    videoProcessor.setStatus(zipOutputPath, 1);
                    playLocked = true;
                    Logger.d(TAG, "start to zipVideo:"+currentVideo.localUrl+" zipOutputFile="+zipOutputPath);
                    // overlayListener is registered for the output path and is also passed
                    // directly to processVideo.
                    videoProcessor.addListener(zipOutputPath, overlayListener);
                    // "1920x1080" is passed to getVideoResolution as the second argument along
                    // with the source path, and the result goes to processVideo.
                    String videoSize=VideoOperateService.getVideoResolution(currentVideo.localUrl,"1920x1080");
                    // playLocked was just set to true, so processVideo receives true in that
                    // argument position.
                    videoProcessor.processVideo(currentVideo.localUrl, zipOutputPath,
                            false, playLocked, false, null, currentVideo.duration,videoSize, overlayListener);
                    // Always returns 0; the outcome is reported only through overlayListener.
                    return 0;
                }

                @Override
                protected Integer doInBackground(Object... params) {
                    return zipVideo(params);
                }
            });
            return null;
        }
    };

    /**
     * Receives the export's events. Callbacks that change views post their work to VApplication's
     * mainHandler, while file copying, database work and bitmap recycling run directly inside the
     * callback.
     */
    private StatusListener overlayListener = new StatusListener(){

        @Override
        public void onFinish(String path,int status, Object obj) {
        }

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public void onCancel(String msg) {
            Logger.w(TAG, "video overlay onInterrupt() isHomeOnclick:"+homeClicked);
            // When homeClicked is set, the cancel is ignored entirely, and playLocked keeps its
            // value.
            if (!homeClicked) {
                // If an export was running, the video is marked as not supporting the filter, so
                // later startVideoCrop calls stop at the toast.
                if (playLocked) {
                    filterUnsupported=true;
                    ToastUtil.showLongRes(R.string.share_video_filter_unsupport);
                }
                playLocked = false;
                // setupSeekBar changes views, so it is posted to the main thread.
                VApplication.getInstance().mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setupSeekBar();
                    }
                });
            }
        }

        @Override
        public void onError(String errorPath, String msg, String path) {
        }

        @Override
        public void onProgress(String path,final int progress, final long d,
                               final long total, Object obj) {
            Logger.d(TAG, "onProgressChagnedDetail "+d+" "+progress+" "+total+" isHomeOnclick:"+homeClicked);
            if(homeClicked){
                return;
            }
            VApplication.getInstance().mainHandler.post(new Runnable() {
                public void run() {
                    if(progressBar!=null){
                        // Progress is clamped to 2..100 for display: 0 shows 2, 57 shows 57 and
                        // 130 shows 100.
                        int showProgress = (progress > 100) ?100:progress;
                        if (showProgress < 2 ) {//最小显示为2
                            showProgress= 2;
                        }
                        progressBar.setProgress(showProgress);
                    }
                }
            });
            // Runs in the callback itself, outside the posted Runnable, whenever homeClicked is
            // false, and passes d and total to recycleBitmaps.
            sportHandlerView.recycleBitmaps(d, total);
        }

        @Override
        public void onStart(String path) {
            // Connects the overlay view to videoProcessor as its bitmap recycler when the export
            // starts.
            sportHandlerView.setBitmapRecycler(videoProcessor);
        }

        @Override
        public void onDone(String zipPath) {
            // 叠加完成，zipPath 为生成的文件路径
            if (homeClicked) {
                return;
            }
            VApplication.getInstance().mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (progressBar != null) {
                        progressBar.setProgress(100);
                    }
                }
            });
            playLocked = false;
            // playLocked is cleared before the copy, so leaving the screen no longer prompts;
            // buildSavePath re-reads currentVideo and uses the current duration at this point.
            String saveName = buildSavePath();
            boolean isCopyOK = false;
            File saveFile = new File(saveName);
            isCopyOK = FileUtils.copyFile(zipPath, saveName);
            int count = 0;
            // A failed copy is retried up to 3 more times, 200 ms apart, so there are at most 4
            // attempts in about 600 ms. If all fail, the overlay controls are restored.
            while (!isCopyOK && count < 3) {
                ThreadUtil.sleep(200);
                isCopyOK = FileUtils.copyFile(zipPath, saveName);
                count++;
            }
            Logger.d(TAG, "saveName = " + saveName+" isCopyOK="+isCopyOK);
            if (isCopyOK) {
                recordOverlayStatistic();
                // The saved copy is recorded as hidden, with its duration read back from the
                // written file rather than taken from the source.
                final VideoFile videoDetail = new VideoFile(saveFile);

                videoDetail.duration = VideoOperateService.getVideoDuration(saveName);

                videoDetail.isHidden = true;
                // Inserts or updates depending on whether the path is already known, so saving
                // again to the same name updates the existing record instead of adding a second
                // one.
                if(SdkCore.getInstance().mediaCacheManager.videoDao.findByPath(videoDetail.localUrl)==null)
                {
                    SdkCore.getInstance().mediaCacheManager.videoDao.insertVideo(videoDetail);
                }else {
                    SdkCore.getInstance().mediaCacheManager.videoDao.updateById(videoDetail);
                }
                SdkCore.getInstance().mediaCacheManager.videoDao.scanFiles(new String[]{videoDetail.localUrl});
                // The thumbnail reuses the source video's cached image when it has one; otherwise
                // a 160x90 frame is extracted, with 3 as the last argument.
                videoDetail.cacheImgUrl = videoDetail.getThumbPath(true);
                if(currentVideo.cacheImgUrl != null){
                    FileUtils.copyFile(currentVideo.cacheImgUrl, videoDetail.cacheImgUrl);
                }else{
                    VideoOperateService.extractFrame(videoDetail.localUrl, videoDetail.cacheImgUrl, "160x90", 3);
                }
                // The overlay view is released and the media cache is sent event 197892 before the
                // UI switches to the new file.
                sportHandlerView.release();
                SdkCore.getInstance().mediaCacheManager.dispatch(197892, null);
                VApplication.getInstance().mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showLongRes(R.string.video_sport_opr_success);
                        // hideProcessingUi runs before playVideo, so the new file opens with the
                        // overlay controls hidden.
                        hideProcessingUi();
                        playVideo(videoDetail.localUrl);
                    }
                });
            } else {
                // After four failed copies, the user is told the save failed and the overlay
                // editing controls come back.
                VApplication.getInstance().mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showLongRes(R.string.comm_msg_save_failed);
                        setupSeekBar();
                    }
                });
            }
        }

        @Override
        public void onFailure(String msg) {
            Logger.w(TAG, "video overlay onError:" + msg+" isHomeOnclick:"+homeClicked);
            if (!homeClicked) {
                if (playLocked) {
                    // Handled as in onCancel; in addition, a bitmap-creation failure, reported
                    // with the message "makebitmap_view_error", releases the video library and
                    // clears the overlay bitmaps. startVideoCrop sets this listener as the overlay
                    // view's error listener, so such errors arrive here.
                    if("makebitmap_view_error".equals(msg)){
                        //生成位图出错，释放视频库并清空位图
                        if(videoProcessor!=null){
                            videoProcessor.releaseVideoLib();
                        }
                        sportHandlerView.clearBitmaps();
                    }
                    filterUnsupported=true;
                    ToastUtil.showLongRes(R.string.share_video_filter_unsupport);
                }
                playLocked = false;
                VApplication.getInstance().mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setupSeekBar();
                    }
                });
            }
        }

    };

    /**
     * Asks before deleting. In favorite-list mode, confirming runs toggleFavorite, shows the
     * deleted toast and closes the screen; otherwise the file is removed through
     * mediaCacheManager.deleteImage, and the screen closes only when that call returns true.
     */
    private void showDeleteConfirm(){
        final String path = mediaUrl.replace("file://", "");
        final TwoButtonDialog confimDialog = DialogFactory.createInfoDialog(activity, activity.getString(R.string.delete_video_confirm));
        confimDialog.cancelable = true;
        confimDialog.setConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(inFavoriteList){
                    toggleFavorite();
                    ToastUtil.showShortRes(R.string.album_msg_all_file_deleted);
                    activity.finish();
                } else {
                    boolean delete = SdkCore.getInstance().mediaCacheManager.deleteImage(path);
                    if (delete){
                        ToastUtil.showShortRes(R.string.album_msg_all_file_deleted);
                        activity.finish();
                    }else{
                        ToastUtil.showShortRes(R.string.comm_file_del_failed);
                    }
                }
                confimDialog.dismiss();
            }
        });
        confimDialog.show();
    }

    /**
     * Does nothing when no record was found. setVideoProtected gets the negated current flag, then
     * the cached record is flipped to match; refreshVideoInfo keeps the same currentVideo because
     * the path is unchanged, so the flip lands on that object. Example: isFave false sends true
     * and leaves isFave true.
     */
    private void toggleFavorite(){
        Logger.d(TAG,"favVideoAction mVideo = "+currentVideo);
        if(currentVideo != null){
            String path = mediaUrl.replace("file://","");
            SdkCore.getInstance().mediaCacheManager.setVideoProtected(path, !currentVideo.isFave);
            refreshVideoInfo(true);
            currentVideo.isFave = !currentVideo.isFave;
            Logger.d(TAG,"mVideo = "+currentVideo);
        }
    }

    /**
     * Shares mediaUrl as a video, together with the duration from the last scheduleRefresh.
     */
    private void shareCurrentVideo() {
        ShareUtils.getInstance().shareWithDuration(activity, false, "", Uri.parse(mediaUrl), duration, ShareUtils.TYPE_VIDEO);
    }

    private void playNextOnComplete(int mode){
        // Mode 2 moves to the next file through playNextVideo. Mode
        // 1 replays the same file.
        if(mode == 2){//列表
            playNextVideo();
        }else{ //单个
            playVideo(mediaUrl);
        }
    }

    private void refreshVideoInfo(boolean forcefresh){
        refreshCurrentVideo();
    }

    /**
     * The delete button stays hidden; deletion is reached through the more menu's delete entry,
     * which handleClick handles.
     */
    private void updateMenuLayout(){
        refreshCurrentVideo();
        deleteMenuBtn.setVisibility(View.GONE);
        moreMenuBtn.setVisibility(View.VISIBLE);
    }
    @Override
    public void onShow() {
        // Each time the controls show, the record, the menus and the quality label are brought in
        // line with mediaUrl.
        super.onShow();
        refreshVideoInfo(false);
        updateMenuLayout();
        updateQualityMenu();
    }

    /**
     * The label is shown only when the other variant exists, either a full video with a thumb copy
     * or a thumb with a full copy, and its text names the variant now playing. With a null
     * mediaUrl nothing changes.
     */
    private void updateQualityMenu(){
        if(mediaUrl != null) {
            Logger.e(TAG, "updateQualitSwitchMenu:videoPath:" + mediaUrl);
            Logger.e(TAG, "VVideo.isThumbVideo(videoPath):" + VideoFile.isThumbVideoName(mediaUrl));
            if ((VideoFile.isThumbVideoName(mediaUrl) == false && VideoFile.getThumbVideoIfExists(mediaUrl) != null) || (VideoFile.isThumbVideoName(mediaUrl) == true && VideoFile.getBigVideoIfExists(mediaUrl) != null)) {
                qualityText.setVisibility(View.VISIBLE);
            } else {
                Logger.e(TAG, "VVideo.getThumbVideo(videoPath) = null");
                qualityText.setVisibility(View.GONE);
            }
            if (VideoFile.isThumbVideoName(mediaUrl)) {
                qualityText.setText(R.string.palyer_2k_palyback_qualit_of_nd);
            } else {
                qualityText.setText(R.string.palyer_2k_palyback_qualit_of_hd);
            }
        }
    }

    /**
     * Steps through 0, 1, 2 and back: from 2, ++ gives 3 and 3 % 3 gives 0, which keeps the off
     * defaults set below.
     */
    private void toggleCycleMode() {
        ++cycleMode;
        cycleMode = cycleMode % 3;
        int cycleString = R.string.player_recycle_off;
        int cycleIcon = R.drawable.player_sel_cycle_off;
        if (cycleMode == 2) {
            cycleString = R.string.player_recycle_all;
            cycleIcon = R.drawable.player_sel_cycle_all;
        } else if (cycleMode == 1) {
            cycleString = R.string.player_recycle_one;
            cycleIcon = R.drawable.player_sel_cycle_one;
        }
        cycleMenuBtn.setImageResource(cycleIcon);
        ToastUtil.showShortRes(cycleString);
    }

    /**
     * Plays the previous file supplied by the hosting activity; the rew button triggers it in
     * onClick.
     */
    protected void onHeartbeatTick() {
        LocalPlayerActivity playerActivity = (LocalPlayerActivity)activity;
        mediaUrl = playerActivity.prevFileUrl();
        playVideo(mediaUrl);
    }

    /**
     * Plays the next file supplied by the hosting activity; used by the ffwd button and by
     * loop-all mode.
     */
    private void playNextVideo(){
        LocalPlayerActivity playerActivity = (LocalPlayerActivity)activity;
        mediaUrl = playerActivity.nextFileUrl();
        playVideo(mediaUrl);
    }

    /**
     * Switches playback to playPath and updates everything tied to it. A PlayerException is only
     * logged and the steps after the try still run, so the activity, title, mediaUrl and menus
     * point at playPath even when opening failed.
     */
    private void playVideo(String playPath){
        Logger.d(TAG, "play another url." + VideoLib.getInstance().isOprating);
        // When a file is already playing, player.prepare() is called before the new one opens.
        if (this.player.isPlaying()) {
            this.player.prepare();
        }
        try {
            // While the video library is converting, no file is opened, but the title, URL and menus still
            // switch to the new path.
            if (VideoLib.getInstance().isOprating == false) {
                this.player.openFile(playPath, this.getSeekStep(), false);
            }
        } catch (PlayerException ex) {
            Logger.e(TAG, ex);
        }
        ((LocalPlayerActivity) activity).onPlayFileChanged(playPath);
        this.setTitleFromPath(playPath);
        // mediaUrl is assigned after the activity is told of the change; callers that already set
        // it pass the same value.
        this.mediaUrl = playPath;
        updateQualityMenu();
        refreshVideoInfo(false);
        updateMenuLayout();
    }

    @Override
    protected void scheduleRefresh(boolean delay) {
        super.scheduleRefresh(delay);
        // 拖动进度时不刷新时间显示
        if (seeking) {
            return;
        }
        // Other methods (share, crop, report) read this cached duration, so they see the value
        // from the last refresh.
        duration = player.getDuration();
        showTime(totalTimeText, duration, 1);
        long curTime = player.getPosition();
        // The max is reset only when the duration differs, and the duration is cast to int for the
        // seek bar.
        if (player.getDuration() != progressSeekBar.getMax()) {
            progressSeekBar.setMax((int) duration);
        }
        // Clamped so the bar and label never pass the end: position 60200 with duration 60000
        // shows 60000.
        if (curTime > duration) {
            curTime = duration;
        }
        showTime(seekTimeText, curTime, 1);
        progressSeekBar.setProgress((int) curTime);
    }

    /**
     * Read only by showDeleteConfirm, where it chooses between toggling the favorite and deleting
     * the file.
     */
    public void setFavoriteMode(boolean isFavoriteList) {
        inFavoriteList = isFavoriteList;
    }

    @Override
    public void finishActivity(boolean savePostion) {
        // While an export holds playLocked, leaving goes through a confirmation. Otherwise
        // hideWithCallback either returns true and the screen finishes at once, or later calls the
        // converter, which finishes only when passed true; both paths set result 102.
        if (playLocked) {
            showSrAddingTipDialog();
        } else if (hideWithCallback(true, new com.bririrex.app.sdk.callback.Converter() {
            @Override
            public Object convert(Object obj) {
                if ((Boolean) obj) {
                    hide(true);
                    activity.setResult(102);
                    activity.finish();
                }
                return null;
            }
        })) {
            activity.setResult(102);
            activity.finish();
        }
    }

    /**
     * Confirming clears playLocked and releases the video library before finishing with result
     * 102; dismissing the dialog keeps the screen.
     */
    private void showSrAddingTipDialog() {
        final TwoButtonDialog dialog = DialogFactory.createInfoDialog(activity, activity.getString(R.string.sr_adding_text_tip));
        dialog.setConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playLocked = false;
                if(videoProcessor!=null){
                    videoProcessor.releaseVideoLib();
                }
                dialog.dismiss();
                activity.setResult(102);
                activity.finish();
            }
        });
        dialog.cancelable = true;
        dialog.show();
    }

    @Override
    public void handleClick(View view, com.bririrex.app.sdk.callback.Converter c) {
        // Ids not handled here fall through to the superclass.
        switch (view.getId()) {
            case R.id.root:
                hide(true);
                break;
            case R.id.more_menu_filter_layout:
                SdkCore.getInstance().statisticMgr
                .recordInfo(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_EDIT_VIDEO));
                startFilterEdit();
                break;
            case R.id.more_menu_report_layout:
                // Reports need a duration of at least 5*1000: 4999 is refused and 5000 continues.
                if(duration<5*1000){
                    ToastUtil.showShortRes(R.string.share_video_time_too_short);
                    break;
                }
                // Thumb variants are refused for reporting.
                if(VideoFile.isThumbVideoName(mediaUrl)){
                    ToastUtil.showLongRes(R.string.report_select_video_is_smallstream);
                    break;
                }
                // reportInProgress blocks a second request until the first has launched its next
                // screen; the login callback starts the report.
                if (!reportInProgress) {
                    ShareUtils.shareFromActivity(activity, new LoginGate.LoginCallback() {
                        @Override
                        public void onResult(boolean isLogin) {
                            startReport();
                        }
                    });
                }
                break;
            case R.id.more_menu_delete_layout:
                showDeleteConfirm();
                break;
            default:
                super.handleClick(view, c);
                break;
        }
    }

    /**
     * Opens the crop screen for the current file like the long-video branch of startVideoCrop,
     * with the watermark-support extra set to true.
     */
    private void startFilterEdit(){
        final String videoPath = mediaUrl.replace("file://", "");
        long[] durations = {duration};
        String[] pathList = {videoPath};
        Intent intent = new Intent(activity, ShareVideoCropActivity.class);
        intent.putExtra("all_res_list", pathList);
        intent.putExtra("extra_video_support_watermark",true);
        intent.putExtra("all_duration_list", durations);
        activity.startActivity(intent);
    }

    /**
     * Stores the value in the superclass's sportHandlerView field, which the overlay export and
     * the sr_edit button use.
     */
    public void setSportHandlerView(SportHandlerMgr haHandlerView){
        sportHandlerView = haHandlerView;
    }

    /**
     * Videos over 20000 go to the crop screen, flagged with is_from_SharingExposureSelectActivity.
     * Shorter ones get three cover images written to ReportEditActivity's fixed paths, and the
     * report editor is opened.
     */
    private void startReport() {
        reportInProgress = true;
        String videoPath = mediaUrl;
        videoPath = videoPath.replace("file://", "");

        refreshCurrentVideo();
        if (duration > 20000L) {
            String[] pathList = {videoPath};
            Intent intent = new Intent(activity, ShareVideoCropActivity.class);
            intent.putExtra("all_res_list", pathList);
            long[] durations = {duration};
            intent.putExtra("all_duration_list", durations);
            intent.putExtra("is_from_SharingExposureSelectActivity", true);
            activity.startActivity(intent);
            reportInProgress = false;
        }else {
            // The cached image record is used only when it exists and is hidden; any other result
            // becomes null.
            cachedVideoRecord = SdkCore.getInstance().mediaCacheManager.imageDao.findImageByPath(videoPath, true);
            if(cachedVideoRecord == null || !cachedVideoRecord.isHidden){
                cachedVideoRecord = null;
            }
            // The frame task is started and the editor is launched right after, without waiting
            // for the frames.
            TaskExecutor.execute(new AsyncTask<Object, Integer, Integer>() {
                // Set on the background thread and reused for all three frames.
                String resolution=null;
                protected Integer processVideo(Object... params) {
                    int coverCount = 0;
                    try{
                        resolution=VideoOperateService.getVideoResolution(currentVideo.localUrl,"1920x1080");
                        // The first image is either a copy of the cached image, with its EXIF GPS
                        // read first and written back onto the copy, or a frame extracted with 5
                        // as the last argument.
                        if (cachedVideoRecord != null) {
                            JpegGpsInfo cacheGps = MapUtils.readExifGps(cachedVideoRecord.localUrl);
                            FileUtils.copyFile(cachedVideoRecord.localUrl, ReportEditActivity.trafficEvtImagePath1, true);
                            MapUtils.writeExifGps(VApplication.getAppContext(), ReportEditActivity.trafficEvtImagePath1, cacheGps);
                        }else{
                            coverCount = VideoOperateService.extractFrame(currentVideo.localUrl, ReportEditActivity.trafficEvtImagePath1, resolution, 5);
                        }
                        // Each image is followed by a dispatch through videoOperateService with
                        // its own code: 196612, 196613 and 196614 in order.
                        SdkCore.getInstance().videoOperateService.dispatch(196612, (Object)null);
                        coverCount = VideoOperateService.extractFrame(currentVideo.localUrl, ReportEditActivity.trafficEvtImagePath2, resolution, 2);
                        SdkCore.getInstance().videoOperateService.dispatch(196613, (Object)null);
                        coverCount = VideoOperateService.extractFrame(currentVideo.localUrl, ReportEditActivity.trafficEvtImagePath3, resolution, 8);
                        SdkCore.getInstance().videoOperateService.dispatch(196614, (Object)null);
                    }catch (Exception e) {
                        Logger.e(TAG, e);
                    }
                    return coverCount;
                }

                @Override
                protected Integer doInBackground(Object... params) {
                    return processVideo(params);
                }

                @Override
                protected void onPostExecute(Integer result) {
                    finishResult(result);
                }
                protected void finishResult(Integer coverCount) {
                    super.onPostExecute(coverCount);
                }
            });
            //跳转到上报界面
            launchReportEdit();
        }
    }

    /**
     * Passes the source path, its recorded duration, its resolution and the three image paths;
     * reportInProgress is cleared before the editor starts.
     */
    private void launchReportEdit() {
        String videoSize=VideoOperateService.getVideoResolution(currentVideo.localUrl,"1920x1080");
        Intent mIntent = new Intent(activity, ReportEditActivity.class);
        mIntent.putExtra("extra_src_video_path", currentVideo.localUrl);
        mIntent.putExtra("extra_video_duration", currentVideo.duration);
        mIntent.putExtra("extra_video_resolution", videoSize);
        mIntent.putExtra("extra_src_image_path1", ReportEditActivity.trafficEvtImagePath1);
        mIntent.putExtra("extra_src_image_path2", ReportEditActivity.trafficEvtImagePath2);
        mIntent.putExtra("extra_src_image_path3", ReportEditActivity.trafficEvtImagePath3);
        reportInProgress = false;
        activity.startActivity(mIntent);
    }

    /**
     * Stores the flag and makes srEditBtn visible.
     */
    public void setSrEditVisible(boolean srEditVisible) {
        this.srEditVisible = srEditVisible;
        srEditBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the overlay-related views that showProcessingUi, hideProcessingUi, setupSeekBar and
     * the progress callbacks use, and routes toggleButton clicks to onClick; it must run before an
     * export starts.
     */
    public void bindSportViews(SportHandlerView sportView, 
            ImageView toggleButton, ProgressBar progressBar,
            View progressContainer,View controlbar) {
        this.sportView = sportView;
        this.toggleButton = toggleButton;
        this.progressBar = progressBar;
        this.progressContainer = progressContainer;
        this.controlBarRoot=controlbar;
        toggleButton.setOnClickListener(this);
    }

    private void refreshCurrentVideo() {
        if(mediaUrl != null) {
            String videoPath = mediaUrl.replace("file://", "");
            //路径变化时才重新查询当前视频
            if(currentVideo == null || !videoPath.equals(currentVideo.localUrl)) {
                currentVideo = SdkCore.getInstance().mediaCacheManager.videoDao.findByPath(videoPath);
            }
            Logger.d(TAG, "updateFaveMenu localPath = " + videoPath + ", mVideo = " + currentVideo);
        }
    }

    /**
     * A file counts as a user video when its name contains none of f_video_, f_network_, f_sport_
     * or f_share_, so an exported name such as f_sport_..._45.mp4 returns false. currentVideo must
     * be non-null after the refresh.
     */
    private boolean isUserVideo() { // 文件名不含应用生成文件的前缀
        refreshCurrentVideo();
        String videoPath = FileUtils.getFileName(currentVideo.localUrl);
        return (!videoPath.contains("f_video_") && !videoPath.contains("f_network_")
                && !videoPath.contains("f_sport_") && !videoPath.contains("f_share_"));
    }
}
