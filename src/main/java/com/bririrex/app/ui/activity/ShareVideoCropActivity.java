/*
 * Lets the user trim a local video to a shareable length and passes it to the next screen.
 * onCreate reads the first video from the intent and builds the player and the crop seek bar. It
 * then stops any running media task before extracting a cover frame and thumbnails, and those
 * unlock the seek bar and the next button. Dragging the seek bar queues frame-preview tasks of
 * which only the newest runs, and releasing it restarts playback over the chosen range while a
 * handler polls the player position. Pressing next either cuts the range into a new file and
 * clicks itself again, or checks the length and opens the filter screen or, in the report flow,
 * exports stills and opens the report editor.
 */
package com.bririrex.app.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cache.model.ImageFile;
import com.bririrex.app.sdk.bz.cache.model.VideoFile;
import com.bririrex.app.sdk.bz.gps.model.JpegGpsInfo;
import com.bririrex.app.sdk.map.coord.MapUtils;
import com.bririrex.app.sdk.bz.video.StatusListener;
import com.bririrex.app.sdk.bz.video.VideoOperateService;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.service.MsgListener;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.ImageUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerMgr;
import com.bririrex.app.ui.handlerview.ddsport.SportHelper;
import com.bririrex.app.ui.helper.DisplayUtils;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.statusbar.StatusBarUtil;
import com.bririrex.app.ui.video.VideoOperateListener;
import com.bririrex.app.ui.video.VideoOperateMgr;
import com.bririrex.app.ui.widget.VVideoView;
import com.bririrex.app.ui.widget.dialog.ToastDialog;
import com.bririrex.app.ui.widget.seekbar.VideoCropSeekBar;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class ShareVideoCropActivity extends AbsActionbarActivity implements View.OnClickListener, MsgListener {

    private ActionBar     actionBar;
    private VideoOperateService mediaService;
    private TextView      cropTipsText;
    private View          nextButton;
    private FrameLayout   shareVideoLayout;

    private View          actionBarView;

    private boolean        supportWatermark;
    /**
     * Set only after a cut succeeds; it switches getCurrentVideoPath to cropVideoPath and is
     * forwarded as the crop flag.
     */
    private boolean        isCropped = false;
    /**
     * Created lazily by the first quality toggle, so the refreshQualityState call made during
     * onCreate shows no toast.
     */
    private ToastDialog cropDialog;
    VVideoView           videoView;
    private ImageView     frameImage;
    private VideoCropSeekBar cropSeekBar;
    private String         sourceVideoPath;
    private String         cropVideoPath;
    private String         coverPath;
    
    /**
     * Source length from the intent; replaced by the cut length after a successful crop, which is
     * what lets the programmatic re-click of next skip cutting again.
     */
    private long          videoDuration;
    private String       videoResolution;
    /**
     * Derived from videoResolution; a level of 4 or higher counts as high resolution and shows the
     * quality toggle.
     */
    private int          resolutionLevel = 0;
    /**
     * Size of the player box, reused as the target size for every extracted preview frame and
     * cover.
     */
    ViewGroup.LayoutParams layoutParams;

    /**
     * Flipped by the quality icon, forced true in the report flow, and forwarded to the filter
     * screen.
     */
    private boolean       keepQuality;

    private View qualitySettingLayout;
    private ImageView qualitySettingIcon;
    private TextView qualitySettingText;
    private boolean   isVideoShare;

    /**
     * Set when the preview load returns the unreadable-video code; from then on next only shows a
     * toast.
     */
    private boolean videoUnusual;
    /**
     * In the report flow holds the stored image for the source video, or null when none is
     * available; this chooses how the first report image is produced.
     */
    private ImageFile cropInfo;
    private boolean   isFromSharingExposure = false;
    private boolean   isFromPlayback        = false;


    /**
     * Order matters: intent extras come first because initActionBarViews needs sourceVideoPath and
     * the seek range, initActionBarViews sets the actionBar and mediaService that onSetupComplete
     * and prepareCropSession use, and the views must exist before refreshQualityState and the
     * session touch them. Nothing beyond reading extras runs unless the inherited screenRotatable
     * flag is true.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_video_crop_activity);
        StatusBarUtil.setStatusBarColor(this, getResources().getColor(R.color.color_black_1a1c1e));
        readIntentExtras(savedInstanceState);

        if(screenRotatable){
            SdkCore.getInstance().ddsportMgr.init();

            initActionBarViews();
            onSetupComplete();
            initPlayer();
            initCropSeekBar();
            initQualitySetting();
            refreshQualityState();
            prepareCropSession();

            setThemeColor(R.color.comm_bottom_menu_btn_bg_nor);
        }
    }


    /**
     * In the report flow the icon is hidden and the text shows the 20-second tip, returning before
     * the row's visibility is changed; otherwise the row shows only for high-resolution sources
     * and stays INVISIBLE, so it keeps its space, for the rest.
     */
    private void initQualitySetting() {
        qualitySettingLayout = findViewById(R.id.quality_setting_ly);
        qualitySettingIcon = (ImageView) findViewById(R.id.quality_setting_status_iv);
        qualitySettingText = (TextView) findViewById(R.id.quality_setting_status_text);
        qualitySettingIcon.setOnClickListener(this);
        if (isFromSharingExposure) {
            qualitySettingIcon.setVisibility(View.GONE);
            qualitySettingText.setTextColor(getResources().getColor(R.color.gray_80));
            qualitySettingText.setText(MessageFormat.format(getResources().getString(R.string.share_video_report_crop_tips), 20));
            return ;
        }
        qualitySettingLayout.setVisibility(isHighResolution()?View.VISIBLE:View.INVISIBLE);
    }

    /**
     * Brings the icon and text color in line with keepQuality; the matching toast appears only
     * once the dialog exists, that is after a user toggle.
     */
    private void refreshQualityState() {
        if (keepQuality) {
            qualitySettingIcon.setImageResource(R.drawable.content_icon_sel_picture);
            qualitySettingText.setTextColor(getResources().getColor(R.color.white_full));
            if (cropDialog != null) {
                cropDialog.setIconResource(R.drawable.content_icon_sel_picture);
                cropDialog.setMessage(getString(R.string.share_video_filtered_onpen_quality_text));
                cropDialog.showFor(1);
            }
        } else {
            qualitySettingIcon.setImageResource(R.drawable.content_icon_nor_picture);
            qualitySettingText.setTextColor(getResources().getColor(R.color.gray_80));
            if (cropDialog != null) {
                cropDialog.setIconResource(R.drawable.content_icon_nor_picture_show);
                cropDialog.setMessage(getString(R.string.share_video_filtered_close_quality_text));
                cropDialog.showFor(1);
            }
        }
    }

    private void toggleQuality() {
        if (cropDialog == null) {
            cropDialog = new ToastDialog(this);
        }
        keepQuality = !keepQuality;
        refreshQualityState();
    }

    /**
     * Cancels any running localResMgr task and registers the source video's name as the service's
     * current video before looking up the next button and the tip text.
     */
    private void initActionBarViews() {
        actionBar = getSupportActionBar();
        mediaService = SdkCore.getInstance().videoOperateService;
        if (SdkCore.getInstance().mediaCacheManager.thumbnailQueue != null) {
            SdkCore.getInstance().mediaCacheManager.thumbnailQueue.stop();
        }
        mediaService.setCurrentVideo(VideoOperateService.getVideoName(sourceVideoPath));
        nextButton = findViewById(R.id.share_video_next);
        nextButton.setOnClickListener(this);
        cropTipsText = (TextView)findViewById(R.id.share_video_crop_tips_text);
    }


    private void initCropSeekBar() {
        cropSeekBar = (VideoCropSeekBar) findViewById(R.id.videoCropSeekBar);
        
        cropSeekBar.setSeekListener(new VideoCropSeekBar.SeekListener() {

            // False between onSeekStart and onSeekEnd; previews are shown only while it is false.
            boolean seekIdle = true;
            @Override
            public void onSeekChanged(VideoCropSeekBar seekbar, final long start, final long end, boolean fromUser) {
                if (!seekIdle) {
                    VideoOperateMgr.getInstance().setVideoActive(videoView, true);
                }
                // shows the frame at the moved handle while dragging
                pendingCropTask = new AsyncTask<Object, Boolean, Object>() {
                    // Filled only on the extract-to-file branch; onPostExecute decodes it when the
                    // extractor returned 0, while the direct branch returns a Bitmap instead.
                    String cover2Path;
                    @Override
                    protected void onPreExecute() {
                        nextButton.setEnabled(false);
                    }

                    @Override
                    protected Object doInBackground(Object... objects) {
                        // The frame time follows the handle that moved: if start differs from the
                        // stored cropStart the start frame is read, else the end frame; e.g.
                        // cropStart 3000 with a callback of start 3000, end 18000 reads the frame
                        // at 18000.
                        if(VideoOperateService.isMcLibSupported(getCurrentVideoPath())){
                            return VideoOperateService.getThumbBitmap(getCurrentVideoPath(), (float) (cropStart != start ? start : end));
                        }else {
                            cover2Path = VideoOperateService.getCover2Path(getCurrentVideoPath());
                            return VideoOperateService.extractFrameAt(getCurrentVideoPath(), cover2Path, layoutParams.width, layoutParams.height, (cropStart != start ? start : end));
                        }
                    
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        // A result that arrives once the drag has ended is not shown, but the
                        // range it carried is still stored and next is re-enabled.
                        if (!seekIdle && o!=null) {
                            if(o instanceof Integer && 0 == (int)o){
                                showCover(ImageUtils.decodeScaled(cover2Path, layoutParams.width, layoutParams.height));
                            }
                            if(o instanceof Bitmap)showCover((Bitmap)o);
                            
                        }
                        setCropStart(start);
                        setCropEnd(end);
                        nextButton.setEnabled(true);
                        // Keeps only the newest queued task: if three drags queued while this one
                        // ran, two are removed and the third runs, so intermediate positions are
                        // never rendered.
                        if (pendingTasks.size() > 0) {
                            while (pendingTasks.size() > 1) {
                                pendingTasks.remove();
                    
                            }
                            currentCropTask = pendingTasks.poll();
                            TaskExecutor.execute(currentCropTask);
                        }
                    }
                };
                // The new task starts at once only when no task is running; otherwise it waits for
                // the running task's onPostExecute to pick it up.
                pendingTasks.offer(pendingCropTask);
                if (pendingTasks.size() > 0) {
                    if(currentCropTask == null || currentCropTask.getStatus() != AsyncTask.Status.RUNNING){
                        while (pendingTasks.size() > 1) pendingTasks.remove();
                        currentCropTask = pendingTasks.poll();
                        TaskExecutor.execute(currentCropTask);
                    }
                }
            }
    
            @Override
            public void onSeekStart(VideoCropSeekBar seekbar) {
                seekIdle = false;
            }
    
            @Override
            public void onSeekEnd(VideoCropSeekBar seekbar, long start, long end) {
                // Release cancels the in-flight preview, stores the range, reloads the player
                // limited to cropStart..cropEnd and keeps start for seeking after a replay; hiding
                // the cover shows the live video again.
                this.seekIdle = true;
                if (currentCropTask != null) {
                    Logger.debug("ShareVideoCropActivity","cancle runTask");
                    currentCropTask.cancel(true);
                    nextButton.setEnabled(true);
                }
                pendingSeekTime = start;
                setCropStart(start);
                setCropEnd(end);
                try {
                    VideoOperateMgr.getInstance().setVideoUrl(videoView, getCurrentVideoPath(), cropStart, cropEnd);
                } catch (Exception e) {
                    Logger.error("ShareVideoCropActivity", e);
                }

                showCover(null);
            }
        });
    }



    /**
     * A null bitmap hides the frame overlay; any other bitmap is shown over the player.
     */
    private void showCover(Bitmap bitmap) {
        if(bitmap == null){
            frameImage.setVisibility(View.GONE);
        }else {
            frameImage.setVisibility(View.VISIBLE);
            frameImage.setImageBitmap(bitmap);
        }
    }

    /**
     * Box width is the shorter screen side with a 16:9 height; e.g. a 1080x2340 screen gives width
     * 1080 and height 1080*9/16 = 607 by integer division.
     */
    private void initPlayer() {
        shareVideoLayout = (FrameLayout) findViewById(R.id.shareVideoLy);
        layoutParams = shareVideoLayout.getLayoutParams();
        DisplayMetrics dm = DisplayUtils.getRealDisplayMetrics(this);
        layoutParams.width = Math.min(dm.widthPixels, dm.heightPixels);
        layoutParams.height = layoutParams.width * 9 / 16;
        shareVideoLayout.setLayoutParams(layoutParams);
        frameImage = (ImageView) findViewById(R.id.real_video_frame_img);
        videoView = (VVideoView) findViewById(R.id.share_video_crop_view);
        videoView.setCoverImage(R.drawable.background_share_video);

        // Registers the view and plays the current file; pausing stays available while
        // full-screen, the view's own seek bar, sport and OSD overlays are switched off.
        VideoOperateMgr.getInstance().addVideoView(this, videoView);
        VideoOperateMgr.getInstance().startVideo(videoView, "file://" + getCurrentVideoPath(), resolutionLevel, false, videoDuration, coverPath, null, layoutParams.width, layoutParams.height);
        videoView.setSupportPause(true);
        videoView.setSupportFullPlay(false);
        videoView.setSurfaceViewEnable(true);
        videoView.setIsSupportSeekBar(false);
        videoView.setSupportSport(false);
        videoView.setSupportShowOsd(false);
        // Progress polling lives only while playing: play start removes any queued copy of message
        // 131074 before sending it, so only one polling chain exists, and pause and complete
        // remove it.
        VideoOperateMgr.getInstance().putActivityBean(this, new VideoOperateListener() {
            @Override
            public void onPlayStarted(Activity activity, VVideoView video, String url, boolean quickStart) {
                handler.removeMessages(131074);
                handler.sendEmptyMessage(131074);
                // After playback completes seekPending is set, so the next quick start jumps back
                // to the start stored at the last onSeekEnd.
                if (quickStart && seekPending && pendingSeekTime != -1) {
                    VideoOperateMgr.getInstance().getPlayer().seekTo(pendingSeekTime);
                }
                seekPending = false;
            }

            @Override
            public void onPlayStopped(Activity activity, VVideoView vVideoView, String url) {
                handler.removeMessages(131074);
                // Pushes the seek bar progress to Integer.MAX_VALUE, beyond any real position.
                cropSeekBar.setProgress(2147483647L);
                seekPending = true;
            }

            @Override
            public void onFullScreenOpen(Activity mediaActivity, VVideoView video, String url) {

            }

            @Override
            public void onPlayResumed(Activity activity, VVideoView video, String url) {
                handler.removeMessages(131074);
            }
        });
    }

    //////////////////////////////////// actionbar功能配置[开始] ////////////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The home item finishes the screen; every other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean reValue = true;
        switch (item.getItemId()) {
            case android.R.id.home:
            	finish();
            	break;
            default:
                reValue = super.onOptionsItemSelected(item);
        }
        return reValue;
    }

    /**
     * Replaces the action bar with a custom full-width title view centered horizontally; when its
     * parent is a Toolbar, padding and content insets are zeroed so the view reaches both edges.
     * The save control is hidden, and the back control finishes through onClick.
     */
    @Override
    public void onSetupComplete() {
        super.onSetupComplete();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBarView = getLayoutInflater().inflate(R.layout.share_video_custom_layout, null);

        TextView backTv = (TextView)actionBarView.findViewById(R.id.share_video_back_tv);
        backTv.setText(R.string.comm_btn_back);

        TextView tv = (TextView)actionBarView.findViewById(R.id.edit_title);
        tv.setText(R.string.player_title_crop);

        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        actionBar.setCustomView(actionBarView,layoutParams);
        
        ViewParent parent = actionBarView.getParent();
        if(parent instanceof Toolbar){
            Toolbar toolBar=(Toolbar)parent;
            toolBar.setPadding(0,0,0,0);
            toolBar.setContentInsetsAbsolute(0,0);
        }
        findViewById(R.id.share_video_back_ly).setOnClickListener(this);
        findViewById(R.id.share_video_save_ly).setVisibility(View.INVISIBLE);
    }
    //////////////////////////////////// actionbar功能配置[结束] ////////////////////////////

    private void readIntentExtras(Bundle savedInstanceState) {
        // Only the first entry of each list is used; without a non-empty video list and duration
        // list sourceVideoPath stays null and no range is set.
        String[] videoList = null;
        long[] lengthList = null;
        String[] resolutionList = null;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            videoList = bundle.getStringArray("all_res_list");
            lengthList = getIntent().getLongArrayExtra("all_duration_list");
            resolutionList = getIntent().getStringArrayExtra("all_relution_list");
            isFromSharingExposure = bundle.getBoolean("is_from_SharingExposureSelectActivity", false);
            isFromPlayback = bundle.getBoolean("is_from_playback", false);
            isVideoShare = bundle.getBoolean("extra_video_share", false);
        }
        if (videoList != null && videoList.length > 0 && lengthList != null && lengthList.length > 0) {

            sourceVideoPath = videoList[0];
            videoDuration = lengthList[0];
            if(resolutionList!=null && resolutionList.length > 0){
                videoResolution = resolutionList[0];
            }else {
                // A missing resolution list falls back to probing the file, with "1920x1080"
                // passed as the default.
                videoResolution = VideoOperateService.getVideoResolution(sourceVideoPath, "1920x1080");
            }
            Logger.debug("ShareVideoCropActivity","resolution="+videoResolution+",cvideoDuration="+videoDuration);
            resolutionLevel = VideoOperateService.getResolutionLevel(videoResolution);
            resetSeekRange();
            // The report flow always keeps quality.
            if(isFromSharingExposure)
                keepQuality = true;
        }
    }

    public void setCropStart(long cropStart) {
        this.cropStart = cropStart;
    }

    public void setCropEnd(long cropEnd) {
        this.cropEnd = cropEnd;
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }

    /**
     * Records whether the screen is finishing so that thumbnail callbacks arriving later leave the
     * seek bar alone.
     */
    @Override
    protected void onPause() {
        super.onPause();
        finishing = isFinishing();
        VideoOperateMgr.getInstance().onActivityStop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        VideoOperateMgr.getInstance().onActivityResume(this);
    }

    private boolean finishing;
    private boolean cancelled;
    /**
     * Most recently built preview task; currentCropTask is the one handed to the executor, and
     * pendingTasks holds the waiting ones, of which only the last ever runs.
     */
    AsyncTask<Object, Boolean, Object> pendingCropTask;
    AsyncTask<Object, Boolean, Object> currentCropTask = null;
    Queue<AsyncTask<Object, Boolean, Object>> pendingTasks = new LinkedList<AsyncTask<Object, Boolean, Object>>();
    /**
     * Selected range, starting as 0..videoDuration and updated by the seek bar; compared against
     * millisecond limits such as 5000.
     */
    long cropEnd;
    long cropStart;
    /**
     * Delay between two reads of the player position.
     */
    private long progressIntervalMs = 100 ;
    /**
     * -1 means no seek target has been stored yet.
     */
    long pendingSeekTime = -1;
    private boolean seekPending = false;

    /**
     * 65537 hides the crop tip, 65538 opens the filter screen, and 131074 copies the player's
     * position to the seek bar every progressIntervalMs, retrying on the same delay while no
     * player exists yet.
     */
    private WeakHandler<ShareVideoCropActivity> handler = new WeakHandler<ShareVideoCropActivity>(this) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 65537:
                    showCropTip(false, "");
                    break;
                case 65538:
                    openFilterActivity();
                    break;
                case 131074: {
                    if (VideoOperateMgr.getInstance().getPlayer() == null) {
                        handler.sendEmptyMessageDelayed(131074, progressIntervalMs);
                        break;
                    }
                    long curPlayProgress = VideoOperateMgr.getInstance().getPlayer().getPosition();
                    Logger.debug("ShareVideoCropActivity", "curPlayProgress " + curPlayProgress);
                    cropSeekBar.setProgress(curPlayProgress);
                    handler.sendEmptyMessageDelayed(131074, progressIntervalMs);
                }
            }
        }
    };

    /**
     * The upper limit is 20000 in the report flow and 30999 otherwise, the lower one 5000; e.g.
     * 2000..33500 spans 31500 and is rejected as too long, 10000..14000 spans 4000 and is rejected
     * as too short, each showing a tip.
     */
    private boolean validateCropRange(long start, long end) {
        long duration = end - start;
        long limit = isFromSharingExposure ? 20000 : 30999;
        if (duration > limit) {
            showCropTip(true, isFromSharingExposure ? MessageFormat.format(getString(R.string.share_video_report_crop_tips), 20) : MessageFormat.format(getString(R.string.report_video_time_too_long), 30));
            return false;
        }
        if (duration < 5000) {
            showCropTip(true, getString(R.string.share_video_time_too_short));
            return false;
        }
        return true;
    }

    /**
     * Cuts the range into a new file off the UI thread, then extracts its cover at time 0 and,
     * outside the report flow when the source has sport data, copies that data to the new file;
     * once the cut returns 0 the result is the cover extraction's code.
     */
    private void cropAndSave(final long cropStart, final long cropEnd, final long videoDuration) {
        TaskExecutor.execute(new AsyncTask() {
            String newPath = "";
            @Override
            protected Object doInBackground(Object[] params) {
                newPath = VideoOperateService.getTimedCropVideoName(getCurrentVideoPath(), cropStart, cropEnd);
                int toValue = VideoOperateService.splitOrDeleteVideo(cropStart, cropEnd, videoDuration, getCurrentVideoPath(), newPath, true);
                if(toValue == 0){
                    coverPath = VideoOperateService.getCoverPath(newPath);
                    toValue = VideoOperateService.extractFrameAt(newPath, coverPath, layoutParams.width, layoutParams.height, 0);
                    VideoFile videoFile = new VideoFile(FileUtils.getFileName(newPath), FileUtils.getParentPath(newPath) +"/");
                    videoFile.duration = (cropEnd - cropStart);
                    if (!isFromSharingExposure && SportHelper.queryDataStatus(sourceVideoPath) >= 0) {
                        SportHandlerMgr.analyzeCropVideo(sourceVideoPath, newPath, videoFile);
                    }
                }
                return toValue;
            }

            @Override
            protected void onPostExecute(Object o) {
                onCropResult((Integer) o);
            }

            protected void onCropResult(Integer result) {
                Logger.debug("ShareVideoCropActivity", "VedioCrop end: newPath:" + newPath);
                nextButton.setEnabled(true);
                cropSeekBar.setWaiting(false);
                cropSeekBar.setSeekEnable(true);
                // On success the cut file becomes current and its length the new videoDuration, so
                // the programmatic click sees end - start equal to videoDuration and goes on to
                // validation instead of cutting again; e.g. 5000..25000 of 60000 sets
                // videoDuration to 20000. nextButton is re-enabled above because goNext does
                // nothing while it is disabled.
                if (result == 0) {
                    isCropped = true;
                    cropVideoPath = newPath;
                    ShareVideoCropActivity.this.videoDuration = cropEnd - cropStart;
                    VideoOperateMgr.getInstance().startVideo(videoView, "file://" + cropVideoPath, resolutionLevel, false, ShareVideoCropActivity.this.videoDuration, coverPath, null, layoutParams.width, layoutParams.height);
                    nextButton.performClick();
                } else {
                    ToastUtil.showLongRes(R.string.share_video_opt_faild);
                }
            }
        });
    }

    /**
     * Rejects invalid lengths first, then locks the seek bar and next button, stops playback and
     * waits for the media service's current task to stop; cropAndSave runs on either finish or
     * failure, and its result handler unlocks the controls.
     */
    private void cropVideo(final long cropStart, final long cropEnd, final long videoDuration) {
        if (!validateCropRange(cropStart, cropEnd)) return;
        cropTipsText.setVisibility(View.GONE);
        nextButton.setEnabled(false);
        cropSeekBar.setSeekEnable(false);
        cropSeekBar.setWaiting(true);
        VideoOperateMgr.getInstance().setVideoActive(videoView, false);
        mediaService.stopConvert(new StatusListener() {
            
            @Override
            public void onStart(String videoId) {
                
            }

            @Override
            public void onCancel(String url) {
                
            }

            @Override
            public void onFailure(String url) {
                cropAndSave(cropStart, cropEnd, videoDuration);
            }

            @Override
            public void onDone(String url) {
                cropAndSave(cropStart, cropEnd, videoDuration);
            }

            @Override
            public boolean isEnabled() {
                return false;
            }

            @Override
            public void onError(String videoId, String result, String desc) {

            }

            @Override
            public void onFinish(String arg0, int arg1, Object arg2) {

            }

            @Override
            public void onProgress(String arg0, int arg1, long arg2, long arg3, Object arg4) {

            }

        });
      
    }
    
    /**
     * For next, an unreadable video only shows a toast, a range shorter than the whole video is
     * cut first, and a full-length range is checked and forwarded directly.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.quality_setting_status_iv:
                toggleQuality();
                break;
            case R.id.share_video_next: {
                Logger.debug("ShareVideoCropActivity", "share_video_next onclick");
                if(videoUnusual){
                    ToastUtil.showLongRes(R.string.video_unusual_text);
                    break;
                }
                if(cropEnd - cropStart != videoDuration){
                    cropVideo(cropStart, cropEnd, videoDuration);
                }else {
                    if(!checkDurationInvalid())goNext();
                }
                break;
            }
            case R.id.share_video_back_ly:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Each shown tip schedules its own hide through message 65537 after 3000 ms.
     */
    private void showCropTip(boolean isShow, String text) {
        if (!isShow) {
            cropTipsText.setVisibility(View.GONE);
        } else {
            handler.sendEmptyMessageDelayed(65537, 3000);
            cropTipsText.setVisibility(View.VISIBLE);
            cropTipsText.setText(text);
        }
    }


    /**
     * Blocks next and seeking until the preview is loaded; the load starts only after the
     * service's current task ends, by finish or failure, and is skipped while cancelled is set.
     */
    private void prepareCropSession(){
        nextButton.setEnabled(false);
        cropSeekBar.setSeekEnable(false);
        
         mediaService.stopConvert(new StatusListener() {
             
             @Override
             public void onStart(String videoId) {
                 
             }

             @Override
             public void onCancel(String url) {
                 
             }

             @Override
             public void onFailure(String url) {
                 if (!cancelled) loadCropPreview(sourceVideoPath);
             }

             @Override
             public void onDone(String url) {
                 if (!cancelled) loadCropPreview(sourceVideoPath);
             }

             @Override
             public boolean isEnabled() {
                 return cancelled;
             }

             @Override
             public void onError(String videoId, String result, String desc) {

             }

            @Override
            public void onFinish(String arg0, int arg1, Object arg2) {
                
            }

            @Override
            public void onProgress(String arg0, int arg1, long arg2, long arg3, Object arg4) {
                
            }
         });


    }

    /**
     * Extracts the cover off the UI thread, then enables next and gives the seek bar the video; a
     * 0 result starts playback with that cover, and every result except the unreadable code and -5
     * goes on to thumbnails, other nonzero codes included.
     */
    private void loadCropPreview(final String path) {
        TaskExecutor.execute(new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                return loadInBackground(params);
            }

            @Override
            protected void onPostExecute(Object o) {
                onLoadResult((Integer) o);
            }
            protected Integer loadInBackground(Object ...params) {
                // -5: cancelled
                if (cancelled) return -5;
                coverPath = VideoOperateService.getCoverPath(path);
                int toValue = VideoOperateService.extractFrameAt(path, coverPath, layoutParams.width, layoutParams.height, 0);
                return toValue;
            }

            protected void onLoadResult(Integer result) {
                nextButton.setEnabled(true);
                cropSeekBar.setVideo(path, videoDuration);
                if (result == 0) {
                    VideoOperateMgr.getInstance().startVideo(videoView, "file://" + path, resolutionLevel, false, videoDuration, coverPath, null, layoutParams.width, layoutParams.height);
                }
                // 1118481: the video could not be read
                if(result == 1118481){
                    ToastUtil.showLongRes(R.string.video_unusual_text);
                    videoUnusual = true;
                    cropSeekBar.setSeekEnable(false);
                }else if (result != -5) {
                    loadThumbnails(path);
                }
            }
        });
    }


    /**
     * The first argument is videoDuration/10000.0f, e.g. 6.0 for 60000. onStart clears the seek
     * bar, its range and thumbnails on the UI thread; results arrive as a path, a bitmap or a list
     * of bitmaps; finish re-enables seeking, and in the report flow next is enabled on finish or
     * failure.
     */
    private void loadThumbnails(final String path) {
        mediaService.getVideoThumb( videoDuration/10000.0f, path, null, new StatusListener() {
            @Override
            public void onStart(String videoId) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!finishing) {
                            cropSeekBar.reset();
                            resetSeekRange();
                            cropSeekBar.getCropThumbnailView().removeAllViews();
                        }
                    }
                });
            }

            @Override
            public void onFinish(String videoId, int result, final Object value) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (finishing) return;
                        if (value == null) return;
                        if (value instanceof String) {
                            cropSeekBar.addThumbnailPath((String) value);
                        } else if (value instanceof Bitmap) {
                            cropSeekBar.addThumbnail((Bitmap) value);
                        } else if (value instanceof List) {
                            Logger.debug("ShareVideoCropActivity", "get bitmap list");
                            for (Bitmap bitmap : (ArrayList<Bitmap>) value) {
                                cropSeekBar.addThumbnail(bitmap);
                            }
                        }
                    }
                });
            }

            @Override
            public void onError(String videoId, String result, String desc) {

            }

            @Override
            public void onProgress(String arg0, int arg1, long arg2, long arg3, Object arg4) {
                
            }

            @Override
            public void onDone(String url) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!finishing) {
                            cropSeekBar.setSeekEnable(true);
                            cropSeekBar.setWaiting(false);

                        }
                        if(isFromSharingExposure) nextButton.setEnabled(true);
                    }
                });
            }

            @Override
            public void onFailure(String videoId) {
                if (!finishing) {
                    cropSeekBar.setWaiting(false);
                }
                if(isFromSharingExposure) nextButton.setEnabled(true);
            }

            @Override
            public void onCancel(String url) {
                
            }

            @Override
            public boolean isEnabled() {
                return cancelled;
            }
        });
    }

    /**
     * Does nothing while next is disabled. The report flow keeps the stored image for the source
     * only if it is marked available, probes the resolution with a 1920x1080 fallback and exports
     * report stills; other flows open the filter screen.
     */
    private void goNext() {
        if (nextButton.isEnabled()) {
            VideoOperateMgr.getInstance().setVideoActive(videoView, false);
            if(isFromSharingExposure){
                cropInfo = SdkCore.getInstance().mediaCacheManager.imageDao.findByAttachVideoName(sourceVideoPath, true);
                if(cropInfo!=null && cropInfo.isAvailable()){
                }else{
                    cropInfo = null;
                }
                String rs = VideoOperateService.getVideoResolution(sourceVideoPath, "1920x1080");
                if (rs == null) rs = "1920x1080";
                exportReportImages(getCurrentVideoPath(), rs);
            }else{
                openFilterActivity();
            }
        }
    }

    /**
     * Clears any queued 65538 message so the screen is not opened twice, sets supportWatermark
     * from the source's sport index, forwards both source and cut paths with the flags, and
     * finishes.
     */
    private void openFilterActivity() {
        cropSeekBar.setWaiting(false);
        handler.removeMessages(65538);

        supportWatermark = SportHelper.queryDataStatus(sourceVideoPath) >= 0;
        Intent intent = new Intent(this, ShareVideoFilterActivity.class);
        intent.putExtra("extra_video_cover", coverPath);
        intent.putExtra("share_filter_videopath", sourceVideoPath);
        intent.putExtra("share_filter_crop_videopath", cropVideoPath);
        intent.putExtra("extra_video_duration", videoDuration);
        intent.putExtra("extra_video_resolution",videoResolution);
        intent.putExtra("extra_video_iskeepquality",keepQuality);
        intent.putExtra("extra_video_support_watermark",supportWatermark);
        intent.putExtra("extra_video_iscrop",isCropped);
        intent.putExtra("extra_video_share",isVideoShare);
        intent.putExtra("extra_is_from_playback",isFromPlayback);
        startActivity(intent);
        finish();
    }
    
    @Override
    public boolean onMessage(int what, Object arg2) {
        return false;
    }

    /**
     * Queues the three still exports on the executor and calls openReportEdit right away on the UI
     * thread, without waiting for them.
     */
    private void exportReportImages(final String path, final String dstResolution) {
        TaskExecutor.execute(new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                return runExport(params);
            }

            @Override
            protected void onPostExecute(Object o) {
                onExportResult((Integer) o);
            }

            protected Integer runExport(Object ...params) {
                int toValue = 0;
                try {


                    // The first image is either a copy of the stored image with its GPS info
                    // written back onto the copy, or an extraction with argument 5; the second and
                    // third use 2 and 8, and a service message follows each. The returned code is
                    // the last extraction's; an exception is logged and leaves toValue as last
                    // set.
                    if (cropInfo != null) {
                        JpegGpsInfo info = MapUtils.readExifGps( cropInfo.localUrl);
                        FileUtils.copyFile(cropInfo.localUrl, ReportEditActivity.trafficEvtImagePath1, true);
                        MapUtils.writeExifGps(VApplication.getAppContext(), ReportEditActivity.trafficEvtImagePath1, info);
                    } else {
                        toValue = VideoOperateService.extractFrame(path, ReportEditActivity.trafficEvtImagePath1, dstResolution, 5);
                    }
                    SdkCore.getInstance().videoOperateService.dispatch(196612, null);
                    toValue = VideoOperateService.extractFrame(path, ReportEditActivity.trafficEvtImagePath2, dstResolution, 2);
                    SdkCore.getInstance().videoOperateService.dispatch(196613, null);
                    toValue = VideoOperateService.extractFrame(path, ReportEditActivity.trafficEvtImagePath3, dstResolution, 8);
                    SdkCore.getInstance().videoOperateService.dispatch(196614, null);
                } catch (Exception e) {
                    Logger.error("ShareVideoCropActivity", e);
                }
                return toValue;
            }

            protected void onExportResult(Integer result) {
                super.onPostExecute(result);
            }
        });
        openReportEdit();
    }

    /**
     * Forwards the current path, cut if a cut happened, with length, resolution and the three
     * fixed image paths from ReportEditActivity, then finishes.
     */
    private void openReportEdit() {
        Intent intent = new Intent(this, ReportEditActivity.class);
        intent.putExtra("extra_src_video_path", getCurrentVideoPath());
        intent.putExtra("extra_video_duration", videoDuration);
        intent.putExtra("extra_video_resolution",videoResolution);
        intent.putExtra("extra_src_image_path1", ReportEditActivity.trafficEvtImagePath1);
        intent.putExtra("extra_src_image_path2", ReportEditActivity.trafficEvtImagePath2);
        intent.putExtra("extra_src_image_path3", ReportEditActivity.trafficEvtImagePath3);
        startActivity(intent);
        finish();
    }

    /**
     * Everything that plays, previews, cuts or exports the video reads its path here, so a
     * successful cut redirects all later steps to the new file.
     */
    final String getCurrentVideoPath(){
        return isCropped ? cropVideoPath : sourceVideoPath;
    }

    /**
     * Selects the whole video: 0 up to videoDuration.
     */
    private void resetSeekRange() {
        setCropStart(0);
        setCropEnd(videoDuration);
    }

    private boolean isHighResolution() {
        return resolutionLevel >= 4;
    }

    /**
     * Applies the same limits as validateCropRange to the whole current length; true means
     * invalid, and a tip has been shown.
     */
    private boolean checkDurationInvalid() {
        if(!isVideoShare && !isFromSharingExposure){

        }
        if (videoDuration > (isFromSharingExposure? 20000 :30999)) {
            showCropTip(true, isFromSharingExposure ? MessageFormat.format(getString(R.string.share_video_report_crop_tips), 20) : MessageFormat.format(getString(R.string.report_video_time_too_long), 30));
            return true;
        } else if (videoDuration < 5000) {
            showCropTip(true, getString(R.string.share_video_time_too_short));
            return true;
        }
        return false;
    }

    /**
     * Dismisses the quality dialog, releases the handler so no queued message runs afterwards, and
     * releases the video view.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(cropDialog != null){
            cropDialog.dismiss();
            cropDialog = null;
        }
        if(handler != null) handler.clearMessages();
        if (videoView != null) videoView.release();
    }

    /**
     * Every exit goes through here (back, home, and the switch to the filter or report screen),
     * resetting VideoOperateService after the activity finishes.
     */
    @Override
    public void finish() {
        super.finish();
        VideoOperateService.init();
    }
}
