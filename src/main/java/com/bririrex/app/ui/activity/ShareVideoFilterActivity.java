/*
 * Previews a recorded or cropped video with an optional music track, muting, a sport data overlay
 * and watermark templates, then encodes the result to save or share it. onCreate reads the intent
 * extras, sizes the player to the screen's short side and starts playback through VideoOperateMgr.
 * Clicks in the lists change audioPath, isMuted, watermarkPos and isSportOverlay; each change goes
 * to the player's current bean at once, or waits in pendingAudio or pendingMute until
 * onPlayStarted. The publish and save buttons call doCopyAndZip, which runs
 * SportHandlerMgr.joinWaterBitmap with zipCallback; that callback stops any running conversion and
 * then starts processVideo with overlayListener, which updates the loading dialog, saves or hands
 * the result on, and gives up once homeReceiver has seen the home key.
 */
package com.bririrex.app.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cache.model.VideoFile;
import com.bririrex.app.sdk.bz.ddsport.model.WatermarkModel;
import com.bririrex.app.sdk.bz.ddsport.sportfile.SportFileUtils;
import com.bririrex.app.sdk.bz.ddsport.sportfile.WatermarkManager;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.bz.video.StatusListener;
import com.bririrex.app.sdk.bz.video.VideoOperateService;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.service.MsgListener;
import com.bririrex.app.sdk.utils.Converter;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.ThreadUtil;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerMgr;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerView;
import com.bririrex.app.ui.handlerview.ddsport.SportsWaterManager;
import com.bririrex.app.ui.helper.CacheManager;
import com.bririrex.app.ui.helper.DisplayUtils;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.statusbar.StatusBarUtil;
import com.bririrex.app.ui.video.VideoOperateBean;
import com.bririrex.app.ui.video.VideoOperateListener;
import com.bririrex.app.ui.video.VideoOperateMgr;
import com.bririrex.app.ui.widget.LinearLayoutForListView.LinearLayoutListAdapter;
import com.bririrex.app.ui.widget.LinearLayoutForListView.LinearLayoutForListView;
import com.bririrex.app.ui.widget.VVideoView;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.LoadingDialog;
import com.bririrex.app.ui.widget.dialog.ToastDialog;
import com.bririrex.app.ui.widget.dialog.TwoButtonDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Registered on the video operate service under bus id 2162689 in onCreate and removed by
 * unregisterAll in onDestroy; onMessage receives the bus ids.
 */
public class ShareVideoFilterActivity extends AbsActionbarActivity implements View.OnClickListener, MsgListener {

    private static final String TAG = "ShareVideoFilterActivity";
    /**
     * Drives the overlay poll: while a watermark other than none is chosen, the player position is
     * read every progressIntervalMs and turned into an overlay step.
     */
    private static final int MSG_UPDATE_PLAY_PROGRESS = 0x20002;
    /**
     * Sent once, 200 ms after onCreate, to start the preview of the play path.
     */
    private static final int MSG_PRE_PLAY = 0x1101;
    /**
     * Drives the two-step watermark layout in progressHandler: the first message lays out the
     * model, and the second, 100 ms later, attaches the view and restarts the video.
     */
    private static final int MSG_UPDATE_PROGRESS = 0x10002;

    private int videoWidth;
    private String sourcePath;

    private LoadingDialog progressDialog = null;
    private String cropPath;
    private FrameLayout videoContainer;
    private TextView watermarkText;
    private TextView musicText;
    private ImageView watermarkIcon;
    private ImageView musicIcon;
    private boolean isMusicTab;
    /**
     * Starts from the intent extra and is then forced false below API 16 and in share mode by
     * checkWatermarkSupport. It gates the music tab title click and whether sport analysis may
     * switch the overlay on.
     */
    private boolean supportsWatermark;
    private View watermarkTitle;
    private View musicTitle;
    private View titleLine;
    private View watermarkLayout;
    private View musicLayout;
    private View watermarkSelectLine;
    private View musicSelectLine;
    private ActionBar actionBar;
    private VVideoView videoView;
    private RelativeLayout filterContainer;
    private Button publishButton;
    private ImageView muteIcon;
    private ToastDialog tipDialog;
    /**
     * True when the original soundtrack is dropped. It is applied to the player bean through
     * setSelected and passed to processVideo, and prepareZipInput may force it to true.
     */
    private boolean isMuted;
    private ViewGroup.LayoutParams videoLayoutParams;
    private LinearLayoutForListView musicList;
    LinearLayoutForListView watermarkList;
    private boolean keepQuality;
    private ImageView sportIcon;
    private Button saveButton;
    /**
     * Set by the click that starts processing: true for the save entries, false for publish.
     * overlayListener.onDone uses it to choose between copying to a timestamped file and opening
     * ShareEditActivity.
     */
    private boolean isSaveMode;
    private View selectedWatermarkView;
    private View lastMusicView;
    private long videoDuration;
    private String videoResolution;
    private String coverPath;
    private boolean isShareMode;
    /**
     * Encoder output path, fixed in prepareZipInput. overlayListener.onDone may rename the file
     * and update this field before the path goes to the next activity.
     */
    private String zipOutputPath;
    private VideoOperateService videoManager;
    /**
     * Becomes true at the first window focus, and onWindowFocusChanged never clears it, so publish
     * and save clicks are ignored only until the window first gains focus.
     */
    private boolean hasFocus;
    /**
     * Blocks a second publish or save while one runs. It is cleared when overlayListener reports
     * done, failure or cancel, and again in onResume.
     */
    private boolean isProcessing = false;
    private int screenLongSide;
    private int screenShortSide;
    private boolean isCancelled;
    /**
     * Set by homeReceiver on the home key and cleared in onResume; while it is set,
     * overlayListener drops its progress and result work.
     */
    private boolean isHomePressed;
    /**
     * Whether the sport data overlay goes into the encoded video. It is passed to processVideo and
     * getCropVideoTargetName and selects the f_sport_ prefix in buildOutputPath.
     */
    private boolean isSportOverlay;
    private boolean isCropped;
    /**
     * Cleared whenever the watermark or the music changes; publish and save start a new encode
     * only while it is false.
     */
    private boolean isOverlayReady;
    /**
     * Records that the user muted with the mute icon, so choosing "no music" in the list does not
     * unmute the original sound.
     */
    private boolean isMuteChosen;
    /**
     * Set once overlayListener.onError receives a non-empty message. After that, buildOutputPath
     * leaves "_H" off the saved name, and onDone strips the sport marker from the output name
     * instead of adding it.
     */
    private boolean isEncodeEx;
    private boolean isFromPlayback = false;

    private SportHandlerView sportView;
    private SportHandlerMgr handlerView;
    private SportHandlerView sportViewWater;

    WatermarkManager watermarkManager;
    /**
     * Shared with WatermarkLoadTask, which appends to it. Index 0 is the empty model that
     * setupPlaceholder puts first, shown as "none".
     */
    List<WatermarkModel> watermarkModels = new ArrayList<WatermarkModel>();
    LinearLayoutListAdapter<WatermarkModel> watermarkListAdapter;
    /**
     * Index into watermarkModels. At 0 (none) the overlay poll does not run; any other value
     * enables it.
     */
    private int watermarkPos = 0;

    private int videoHeight;
    private long progressIntervalMs = 50L;
    private SportsWaterManager watermarkView;

    private List<MusicItem> musicItems = new ArrayList<MusicItem>();
    /**
     * 0 means no music track, with audioPath left null; other values index musicItems.
     */
    private int musicPos = 0;
    private LinearLayoutListAdapter<MusicItem> musicAdapter;
    private String audioPath;
    /**
     * Overlay steps per second. applyWatermark sizes the model to (seconds + 1) * progressFactor
     * steps, and the poll divides the position by 1000 / progressFactor.
     */
    private int progressFactor = 1;
    /**
     * Last overlay step sent to the watermark view. It only grows during playback and is reset to
     * 0 when playback starts or the music changes.
     */
    private int currentProgress;
    /**
     * True between the two MSG_UPDATE_PROGRESS steps; watermark clicks are ignored while it is
     * set.
     */
    private boolean isProgressRunning;
    boolean isPlaying = false;
    /**
     * Set when audioPath or the mute state changed while the player had no current bean.
     * onPlayStarted applies the stored value to the bean and clears the flag.
     */
    private boolean pendingAudio = false;
    private boolean pendingMute = false;

    /**
     * Static entry point that lets WatermarkItemClickListener reach the private watermark
     * selection handler.
     */
    static void selectWatermarkItem(ShareVideoFilterActivity activity, View view, int position) {
        activity.onWatermarkItemSelected(view, position);
    }

    /**
     * The order of the setup calls matters. The views must exist before readIntentExtras sets the
     * button visibility, and the extras (resolution, duration, cover, crop flag) must be read
     * before setupPlayer starts the video. The home receiver registered here is unregistered in
     * onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_video_filter_activity);
        StatusBarUtil.setStatusBarColor(this, getResources().getColor(R.color.color_black_1a1c1e));
        initViews();
        readIntentExtras();
        setupPlayer();
        setupPlaceholder();
        setupMusicList();
        onSetupComplete();
        SdkCore.getInstance().videoOperateService.register(2162689, this);
        // When Home is pressed, the system sends this broadcast with the reason "homekey";
        // homeReceiver checks for that reason.
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homeReceiver, homeFilter);
        videoView.coverImage.setVisibility(View.GONE);
        progressHandler.sendEmptyMessageDelayed(MSG_PRE_PLAY, 200L);
    }

    private void initViews() {
        actionBar = getSupportActionBar();
        videoView = (VVideoView) findViewById(R.id.share_video_crop_view);
        videoView.setSupportSport(false);
        videoView.setCoverImage(R.drawable.background_share_video);
        publishButton = (Button) findViewById(R.id.share_video_publish_bt);
        saveButton = (Button) findViewById(R.id.share_video_save_bt);
        publishButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        videoContainer = (FrameLayout) findViewById(R.id.shareVideoLy);
        videoLayoutParams = videoView.getLayoutParams();
        muteIcon = (ImageView) findViewById(R.id.share_video_mute_iv);
        muteIcon.setOnClickListener(this);
        watermarkList = (LinearLayoutForListView) findViewById(R.id.share_video_watermark_List);
        musicList = (LinearLayoutForListView) findViewById(R.id.share_video_music_List);

        watermarkLayout = findViewById(R.id.share_video_watermark_layout);
        musicLayout = findViewById(R.id.share_video_music_layout);
        watermarkTitle = findViewById(R.id.share_video_watermark_title);
        musicTitle = findViewById(R.id.share_video_music_title);
        titleLine = findViewById(R.id.share_video_tilte_line);
        watermarkSelectLine = findViewById(R.id.share_video_watermark_title_select_line);
        musicSelectLine = findViewById(R.id.share_video_music_title_select_line);
        watermarkIcon = (ImageView) findViewById(R.id.share_video_watermark_img);
        watermarkText = (TextView) findViewById(R.id.share_video_watermark_text);
        musicIcon = (ImageView) findViewById(R.id.share_video_music_img);
        musicText = (TextView) findViewById(R.id.share_video_music_text);
        filterContainer = (RelativeLayout) findViewById(R.id.share_video_file_watermark_layout);
        watermarkTitle.setOnClickListener(this);
        musicTitle.setOnClickListener(this);
        sportIcon = (ImageView) findViewById(R.id.share_video_sportview_iv);
        sportView = (SportHandlerView) findViewById(R.id.sport_view_lay);
        sportViewWater = (SportHandlerView) findViewById(R.id.sport_view_lay_water);
        sportIcon.setOnClickListener(this);
    }

    /**
     * Only one action button is visible: publish in share mode, save otherwise.
     * checkWatermarkSupport runs after the supportsWatermark extra is read, so it can override
     * that value.
     */
    private void readIntentExtras() {
        watermarkManager = SdkCore.getInstance().ddsportMgr;
        sourcePath = getIntent().getStringExtra("share_filter_videopath");
        cropPath = getIntent().getStringExtra("share_filter_crop_videopath");
        videoDuration = getIntent().getLongExtra("extra_video_duration", 0L);
        videoResolution = getIntent().getStringExtra("extra_video_resolution");
        coverPath = getIntent().getStringExtra("extra_video_cover");
        supportsWatermark = getIntent().getBooleanExtra("extra_video_support_watermark", false);
        keepQuality = getIntent().getBooleanExtra("extra_video_iskeepquality", false);
        isCropped = getIntent().getBooleanExtra("extra_video_iscrop", false);
        isShareMode = getIntent().getBooleanExtra("extra_video_share", false);
        isFromPlayback = getIntent().getBooleanExtra("extra_is_from_playback", false);
        publishButton.setVisibility(isShareMode ? View.VISIBLE : View.GONE);
        saveButton.setVisibility(isShareMode ? View.GONE : View.VISIBLE);
        videoManager = SdkCore.getInstance().videoOperateService;
        checkWatermarkSupport();
        initDefaultTab();
        updateTabState();
    }

    /**
     * Returns the flag after clearing it below API 16 or in share mode, so the intent value
     * survives only outside those cases.
     */
    private boolean checkWatermarkSupport() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            supportsWatermark = false;
        }
        if (isShareMode) {
            supportsWatermark = false;
        }
        return supportsWatermark;
    }

    /**
     * Opens on the music tab, with the watermark tab title, the divider between the titles and the
     * watermark selection line hidden.
     */
    private void initDefaultTab() {
        isMusicTab = true;
        watermarkTitle.setVisibility(View.GONE);
        titleLine.setVisibility(View.GONE);
        watermarkSelectLine.setVisibility(View.GONE);
        if (SdkCore.getInstance().ddsportMgr.watermarkResList != null) {
        }
    }

    /**
     * Called from every onResume, so a new SportHandlerMgr replaces the one that onPause released.
     * analyzeVideo reports through the Converter whether the play path has sport data; the sport
     * icon appears and the overlay turns on only when the result is true and supportsWatermark is
     * set. In share mode isSrOn is cleared first, and because checkWatermarkSupport has already
     * cleared supportsWatermark there, the callback leaves the overlay off.
     */
    private void initHandlerView() {
        if (isShareMode) {
            isSrOn = false;
        }
        handlerView = new SportHandlerMgr(sportView, sportViewWater, VideoOperateMgr.getInstance().getPlayer());
        handlerView.analyzeVideo(getPlayPath(), null, videoDuration, new Converter() {
            @Override
            public Object convert(Object object) {
                // The result is unboxed as a Boolean, so a null result would throw here.
                if ((Boolean) object && supportsWatermark) {
                    sportIcon.setVisibility(View.VISIBLE);
                    isSrOn = true;
                    isSportOverlay = isSrOn;
                }
                Logger.info(TAG, "initNewWaterView:" + isSrOn);
                return isSrOn;
            }
        });
    }

    /**
     * Replaces the action bar content with the custom title layout, stretched over the full bar
     * width and centred.
     */
    @Override
    public void onSetupComplete() {
        super.onSetupComplete();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        View customView = getLayoutInflater().inflate(R.layout.share_video_custom_layout, null);
        ((TextView) customView.findViewById(R.id.share_video_back_tv)).setText(R.string.album_fragment_select_file_back);
        ((TextView) customView.findViewById(R.id.edit_title)).setText(R.string.share_video_cut);
        ((ImageView) customView.findViewById(R.id.share_video_back_iv)).setImageResource(R.drawable.web_browser_exit_btn_nor);
        ((TextView) customView.findViewById(R.id.share_video_save_text)).setText(R.string.share_travels_cover_title);
        ActionBar.LayoutParams actionbarParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        actionbarParams.gravity = Gravity.CENTER_HORIZONTAL;
        actionBar.setCustomView(customView, actionbarParams);
        {
            // When the support action bar is backed by a Toolbar, its padding and content insets
            // are zeroed so the custom view reaches both edges.
            ViewParent parent = customView.getParent();
            if (parent instanceof Toolbar) {
                Toolbar titleBar = (Toolbar) parent;
                titleBar.setPadding(0, 0, 0, 0);
                titleBar.setContentInsetsAbsolute(0, 0);
            }
        }
        findViewById(R.id.share_video_back_ly).setOnClickListener(this);
        findViewById(R.id.share_video_save_ly).setOnClickListener(this);
        // Outside share mode the top save entry becomes INVISIBLE rather than GONE, so it keeps
        // its space in the title layout; the bottom save button is used instead.
        if (!isShareMode) {
            findViewById(R.id.share_video_save_ly).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The preview is sized as a 16:9 box on the screen's short side. On a 1080 x 1920 screen,
     * videoWidth is 1080 and videoHeight is 1080 * 9 / 16 = 607 after integer division.
     */
    private void setupPlayer() {
        // The level taken from the resolution extra is used both for keepOriSize and as the
        // library type passed to startVideo.
        int videoLibType = VideoOperateService.getResolutionLevel(videoResolution);
        DisplayMetrics displayMetrics = DisplayUtils.getDisplayMetrics(this);
        screenLongSide = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
        screenShortSide = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        Logger.info(TAG, "videoLanWidth:" + screenLongSide + " videoLanHeight:" + screenShortSide);

        videoWidth = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        videoHeight = videoWidth * 9 / 16;

        videoLayoutParams.width = videoWidth;
        videoLayoutParams.height = videoHeight;
        videoView.setLayoutParams(videoLayoutParams);
        // lib type 6 with kept quality needs room for the title bar below the video
        boolean keepOriSize = keepQuality && videoLibType == 6;
        {
            ViewGroup.LayoutParams containerParams = videoContainer.getLayoutParams();
            containerParams.width = videoWidth;
            // With keepOriSize and a width of 1080, the container is 1080 * 10 / 16 = 675 high,
            // and setTitleLayout below receives 675 - 607 = 68 pixels.
            containerParams.height = keepOriSize ? (videoWidth * 10 / 16) : videoHeight;
            videoContainer.setLayoutParams(containerParams);
            sportView.setViewWidthAndHight(videoWidth, videoHeight);
            {
                ViewGroup.LayoutParams params = sportViewWater.getLayoutParams();
                params.width = containerParams.width;
                params.height = containerParams.height;
                sportViewWater.setLayoutParams(params);
                if (keepOriSize) {
                    sportViewWater.setTitleLayout(containerParams.height - videoHeight);
                }
            }
        }
        VideoOperateMgr.getInstance().addVideoView(this, videoView);

        VideoOperateMgr.getInstance().startVideo(videoView, "file://" + getPlayPath(),
                videoLibType, false, videoDuration, coverPath, null, videoLayoutParams.width, videoLayoutParams.height);
        videoView.setSupportPause(true);
        videoView.setSupportFullPlay(false);
        videoView.setSurfaceViewEnable(true);
        videoView.setIsSupportSeekBar(false);
        videoView.setSupportShowOsd(false);
        {
            // The watermark container matches the video size, not the taller container, so
            // overlays are laid out over the picture area.
            ViewGroup.LayoutParams params = filterContainer.getLayoutParams();
            params.width = videoWidth;
            params.height = videoHeight;
            filterContainer.setLayoutParams(params);
        }
    }

    /**
     * Fills the watermark list: the "none" entry first, then what WatermarkLoadTask loads (the
     * downloaded templates, or the default one copied from the assets). Run again when new
     * templates have been downloaded.
     */
    private void setupPlaceholder() {
        watermarkModels.clear();
        watermarkModels.add(new WatermarkModel());
        new WatermarkLoadTask(this);
    }

    /**
     * The loop runs once per icon entry and reads the name and path arrays at the same index. With
     * the empty icon array no item is added, and the check at the end hides the music tab title
     * and its line.
     */
    private void setupMusicList() {
        int[] musicIconRes = new int[]{}; // no music icons
        String[] musicNames = getResources().getStringArray(R.array.music_names);
        String[] musicPaths = getResources().getStringArray(R.array.music_paths);
        for (int i = 0; i < musicIconRes.length; i++) {
            musicItems.add(new MusicItem(musicNames[i], musicIconRes[i], musicPaths[i]));
        }
        musicAdapter = new MusicAdapter(this, musicItems);
        musicList.setAdapter(musicAdapter);
        musicList.setOnItemClickListener(new LinearLayoutForListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, Object object, int position) {
                // When the play path supports the mc library, music and the original sound are
                // kept apart. Choosing a track mutes the original without a tip, and going back to
                // "no music" unmutes it unless the user muted with the icon.
                if (VideoOperateService.isMcLibSupported(getPlayPath())) {
                    if (position > 0 && !isMuted) {
                        toggleMute(false);
                    }
                    if (position == 0 && isMuted && !isMuteChosen) {
                        toggleMute(false);
                    }
                }
                onMusicItemSelected(view, position);
            }
        });

        // Player callbacks tied to this activity. onPlayStarted resets currentProgress and
        // restarts the overlay poll; once the video is past loading, it applies any audio path or
        // mute state that could not be set earlier for lack of a current bean. Stop and resume
        // pause the poll.
        VideoOperateMgr.getInstance().putActivityBean(this, new VideoOperateListener() {
            @Override
            public void onPlayStarted(Activity activity, VVideoView videoView, String url, boolean isLoading) {
                isPlaying = false;
                currentProgress = 0;
                VideoOperateMgr.getInstance().getHandler().sendEmptyMessage(4068);
                resumeProgress();
                if (isLoading) return;
                if (pendingAudio) {
                    VideoOperateBean currentBean = VideoOperateMgr.getInstance().getCurrentBean();
                    if (currentBean != null) {
                        pendingAudio = false;
                        currentBean.setPlayUrl(audioPath);
                    }
                }
                if (pendingMute) {
                    VideoOperateBean currentBean = VideoOperateMgr.getInstance().getCurrentBean();
                    if (currentBean != null) {
                        pendingMute = false;
                        currentBean.setSelected(isMuted);
                    }
                }
                // The sport view can be GONE after toggleSportView; it is shown again when the
                // icon is visible and the overlay is on.
                if (sportIcon.getVisibility() == View.VISIBLE && isSrOn) {
                    if (sportView.getVisibility() == View.GONE){
                        sportView.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onPlayStopped(Activity activity, VVideoView videoView, String url) {
                isPlaying = true;
                pauseProgress();
            }

            @Override
            public void onPlayResumed(Activity activity, VVideoView videoView, String url) {
                isPlaying = true;
                pauseProgress();
            }

            @Override
            public void onFullScreenOpen(Activity activity, VVideoView videoView, String url) {

            }
        });
        if (musicItems.isEmpty()) {
            musicTitle.setVisibility(View.GONE);
            musicSelectLine.setVisibility(View.GONE);
        }
    }

    /**
     * Highlights the active tab's text and icon and shows only that tab's content layout.
     */
    private void updateTabState() {
        if (isMusicTab) {
            musicText.setTextColor(getResources().getColor(R.color.white));
            musicIcon.setImageResource(R.drawable.share_video_filter_music_pre);
            watermarkText.setTextColor(getResources().getColor(R.color.black));
            watermarkIcon.setImageResource(R.drawable.share_video_filter_watermark_nor);
            watermarkSelectLine.setVisibility(View.GONE);
            musicSelectLine.setVisibility(View.VISIBLE);
            watermarkLayout.setVisibility(View.GONE);
            musicLayout.setVisibility(View.VISIBLE);
        } else {
            musicText.setTextColor(getResources().getColor(R.color.black));
            musicIcon.setImageResource(R.drawable.share_video_filter_music_nor);
            watermarkText.setTextColor(getResources().getColor(R.color.white));
            watermarkIcon.setImageResource(R.drawable.share_video_filter_watermark_pre);
            watermarkLayout.setVisibility(View.VISIBLE);
            musicLayout.setVisibility(View.GONE);
            watermarkSelectLine.setVisibility(View.VISIBLE);
            musicSelectLine.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Everything that plays, analyzes or encodes uses the cropped file when the crop flag is set,
     * while buildOutputPath still takes the folder and extension from sourcePath.
     */
    private String getPlayPath() {
        return isCropped ? cropPath : sourcePath;
    }

    /**
     * For example, a sourcePath of /dir/a.mp4 without the overlay gives
     * /dir/f_video_<yyyyMMddHHmmss>.mp4. The prefix becomes f_sport_ when the overlay is on or the
     * source name already contains f_sport_. "_H" is added before the extension when the play
     * path's name is a marked sport file and no encode error was reported.
     */
    private String buildOutputPath() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String time = sdf.format(System.currentTimeMillis());
        String prefix = isSportOverlay ? "f_sport_" : "f_video_";
        if (FileUtils.getFileName(sourcePath).contains("f_sport_")) {
            prefix = "f_sport_";
        }
        String fileName = prefix + time;
        if (SportFileUtils.isMarkedSportFile(FileUtils.getFileName(getPlayPath())) && !isEncodeEx) fileName += "_H";
        return FileUtils.getParentPath(sourcePath) + "/" + fileName + "." + FileUtils.getExtension(sourcePath);
    }

    /**
     * Flips isMuted and applies it to the current player bean through setSelected; without a bean
     * it sets pendingMute so that onPlayStarted applies it. The music list passes showTip false,
     * so automatic muting shows no dialog.
     */
    private void toggleMute(boolean showTip) {
        isMuted = !isMuted;
        VideoOperateBean currentBean = VideoOperateMgr.getInstance().getCurrentBean();
        if (currentBean != null) {
            pendingMute = false;
            currentBean.setSelected(isMuted);
        } else {
            pendingMute = true;
            Logger.error("ShareVideoFilterActivity", "set mute faild:" + audioPath);
        }

        if (isMuted) {
            muteIcon.setImageResource(R.drawable.content_icon_sel_voice);
            if (showTip) {
                ensureTipDialog();
                tipDialog.setIconResource(R.drawable.share_video_voice_close);
                tipDialog.setMessage(getString(R.string.share_video_music_close_succeed));
                tipDialog.showFor(1);
            }
        } else {
            muteIcon.setImageResource(R.drawable.content_icon_nor_voice);
            if (showTip) {
                ensureTipDialog();
                tipDialog.setIconResource(R.drawable.share_video_voice_open);
                tipDialog.setMessage(getString(R.string.share_video_music_open_succeed));
                tipDialog.showFor(1);
            }
        }
    }

    private void ensureTipDialog() {
        if (tipDialog == null) {
            tipDialog = new ToastDialog(this);
        }
    }

    /**
     * Ignored while the two-step layout runs or before a watermark view exists. isSportOverlay
     * follows the position before the duplicate check, so choosing the same entry again still
     * updates it.
     */
    private void onWatermarkItemSelected(View view, int position) {
        if (isProgressRunning || watermarkView == null) return;
        isSportOverlay = position == 0 ? false : true;
        {
            // same watermark selected again
            if (watermarkPos == position) {
                return;
            }
        }
        // Moves the check mark from the previous item to the clicked one; a null view clears the
        // old mark and sets none.
        if (selectedWatermarkView != null) {
            ImageView selectView = (ImageView) selectedWatermarkView.findViewById(R.id.img_watermark_item_select);
            selectView.setImageResource(0);
        }
        if (view != null) {
            ImageView selectView = (ImageView) view.findViewById(R.id.img_watermark_item_select);
            selectView.setImageResource(R.drawable.share_video_filter_water_select);
            selectedWatermarkView = view;
        }
        watermarkPos = position;
        isOverlayReady = false;
        watermarkView.stop();
        filterContainer.removeAllViews();
        // Position 0 (none) stops the overlay poll and restarts plain playback from 0. Any other
        // position stops playback, shows the cache view and starts the layout steps 100 ms later
        // through MSG_UPDATE_PROGRESS.
        if (watermarkPos == 0) {
            progressHandler.removeMessages(MSG_UPDATE_PLAY_PROGRESS);
            VideoOperateMgr.getInstance().setVideoUrl(videoView, getPlayPath(), 0L, -1L);
        } else {
            // stop playback
            VideoOperateMgr.getInstance().setVideoActive(videoView, false);
            videoView.updatePlayCacheView(true, 1);
            progressHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, 100L);
        }
    }

    /**
     * A repeated position is ignored. Position 0 clears audioPath; other positions join
     * StoreManager.musicDir with the item's path. The path goes to the current bean or waits in
     * pendingAudio, the highlight moves to the clicked row, and the video restarts from 0. When a
     * watermark is active, its progress is first reset to step 0.
     */
    private void onMusicItemSelected(View view, int position) {
        if (this.musicPos == position) return;
        this.musicPos = position;
        isOverlayReady = false;
        if (this.musicPos == 0) {
            audioPath = null;
        } else {
            audioPath = StoreManager.musicDir + ((MusicItem) musicAdapter.getItem(position)).path;
        }
        VideoOperateBean currentBean = VideoOperateMgr.getInstance().getCurrentBean();
        if (currentBean != null) {
            pendingAudio = false;
            currentBean.setPlayUrl(audioPath);
        } else {
            pendingAudio = true;
            Logger.error("ShareVideoFilterActivity", "set audiopath faild:" + audioPath);
        }

        if (lastMusicView != null) {
            TextView nameView = (TextView) lastMusicView.findViewById(R.id.txt_music_item);
            nameView.setTextColor(getResources().getColor(R.color.gray_80));
            ImageView iconView = (ImageView) lastMusicView.findViewById(R.id.img_music_item);
            iconView.setImageBitmap(null);
        }
        if (view != null) {
            TextView nameView = (TextView) view.findViewById(R.id.txt_music_item);
            nameView.setTextColor(getResources().getColor(R.color.white_full));
            ImageView iconView = (ImageView) view.findViewById(R.id.img_music_item);
            iconView.setImageResource(R.drawable.music_pic_pre);
            lastMusicView = view;
        }
        if (watermarkPos != 0) {
            currentProgress = 0;
            refreshProgress();
        }
        VideoOperateMgr.getInstance().setVideoUrl(videoView, getPlayPath(), 0L, -1L);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_video_publish_bt:
                // Publish starts an encode when no ready overlay exists; otherwise it goes
                // straight to ShareEditActivity.
                if (!hasFocus || isProcessing) return;
                isProcessing = true;
                isSaveMode = false;
                if (!isOverlayReady) {
                    doCopyAndZip();
                } else {
                    openShareEdit();
                }
                break;
            case R.id.share_video_back_ly:
                showCancelConfirm();
                break;
            case R.id.share_video_save_ly:
            case R.id.share_video_save_bt:
                if (!hasFocus || isProcessing) return;
                isProcessing = true;
                isSaveMode = true;
                // Outside share mode, save always starts an encode; in share mode with an overlay
                // ready, it only shows the filtered toast.
                if (!isOverlayReady || !isShareMode) {
                    doCopyAndZip();
                } else {
                    ToastUtil.showLongRes(R.string.share_video_filtered_text);
                }
                break;
            case R.id.share_video_watermark_title:
                isMusicTab = false;
                updateTabState();
                break;
            case R.id.share_video_music_title:
                // Switching to the music tab is allowed only when watermarks are supported.
                if (!supportsWatermark) return;
                isMusicTab = true;
                updateTabState();
                break;
            case R.id.share_video_sportview_iv:
                toggleSportView(true);
                break;
            case R.id.share_video_mute_iv:
                toggleMute(true);
                // isMuteChosen records the icon choice so the music list can tell it apart from
                // automatic muting. Unmuting under the mc library while music is selected resets
                // the music to none, keeping the original sound and music exclusive.
                isMuteChosen = isMuted;
                if (!isMuted && VideoOperateService.isMcLibSupported(getPlayPath()) && audioPath != null) {
                    onMusicItemSelected(null, 0);
                }
                break;
        }
    }

    /**
     * Whether the sport overlay view is on. It is set by analysis in initHandlerView and by the
     * sport icon, then passed to handlerView.setGpxEnabled and to SaveAndShareActivity.
     */
    private boolean isSrOn = false;

    /**
     * Flips the overlay between on and off, updating the view, icon, tip text and isSportOverlay
     * together; the tip is shown only when showToast is true.
     */
    private void toggleSportView(boolean showToast) {
        if (isSrOn) {
            isSportOverlay = false;
            sportView.setVisibility(View.GONE);
            sportIcon.setImageResource(R.drawable.btn_sr_share_close);
            ensureTipDialog();
            tipDialog.setIconResource(R.drawable.share_sr_video_close);
            tipDialog.setMessage(getString(R.string.share_video_sr_close_succeed));
            if (showToast) tipDialog.showFor(1);
            isSrOn = false;
        } else {
            sportView.setVisibility(View.VISIBLE);
            sportIcon.setImageResource(R.drawable.btn_sr_share_open);
            ensureTipDialog();
            tipDialog.setIconResource(R.drawable.share_sr_video_open);
            tipDialog.setMessage(getString(R.string.share_video_sr_open_succeed));
            if (showToast) tipDialog.showFor(1);
            isSrOn = true;
            isSportOverlay = true;
        }
    }

    /**
     * Given to handlerView.joinWaterBitmap in doCopyAndZip. It starts a background task that stops
     * any running conversion and then launches processVideo. The onDone and onFailure handlers of
     * the stop do the same, so encoding starts either way, with overlayListener registered under
     * zipOutputPath first.
     */
    private Converter zipCallback = new Converter() {
        @Override
        public Object convert(Object object) {// separate thread that stops the recording thread
            TaskExecutor.execute(new AsyncTask() {

                @Override
                protected Object doInBackground(Object[] params) {
                    // videoManager is refreshed from SdkCore, and the service is initialised on
                    // the worker task before the stop request.
                    videoManager = SdkCore.getInstance().videoOperateService;
                    VideoOperateService.init();
                    videoManager.stopConvert(new StatusListener() {
                        @Override
                        public void onStart(String tag) {
                            Logger.info(TAG, "videoMgr.stop(new VideoOperateListener() onStart");
                        }

                        @Override
                        public void onDone(String tag) {
                            Logger.info(TAG, "videoMgr.stop(new VideoOperateListener() onFinish");
                            videoManager.setStatus(zipOutputPath, 1);
                            Logger.info(TAG, "start to zipVideo:mute=" + isMuted + ",isKeepQuality=" + keepQuality + ",curSeltMusicPos=" + musicPos + "zipVideo=" + getPlayPath() + " zipOutputFile=" + zipOutputPath);
                            videoManager.addListener(zipOutputPath, overlayListener);
                            videoManager.processVideo(getPlayPath(), zipOutputPath, keepQuality, isSportOverlay, isMuted, audioPath, videoDuration, videoResolution, overlayListener);
                        }

                        @Override
                        public void onFailure(String tag) {
                            Logger.info(TAG, "videoMgr.stop(new VideoOperateListener() onError");
                            videoManager.setStatus(zipOutputPath, 1);
                            Logger.info(TAG, "start to zipVideo:mute=" + isMuted + ",isKeepQuality=" + keepQuality + ",curSeltMusicPos=" + musicPos + "zipVideo=" + getPlayPath() + " zipOutputFile=" + zipOutputPath);
                            videoManager.addListener(zipOutputPath, overlayListener);
                            videoManager.processVideo(getPlayPath(), zipOutputPath, keepQuality, isSportOverlay, isMuted, audioPath, videoDuration, videoResolution, overlayListener);
                        }

                        @Override
                        public void onFinish(String tag, int progress, Object fData) {

                        }

                        @Override
                        public void onProgress(String tag, int progress, long current, long max, Object fData) {

                        }

                        @Override
                        public boolean isEnabled() {
                            return false;
                        }

                        @Override
                        public void onCancel(String tag) {

                        }

                        @Override
                        public void onError(String targetFile, String source, String tag) {

                        }
                    });
                    return 0;
                }
            });
            return null;
        }
    };

    /**
     * Receives the encoder callbacks for zipOutputPath. Every result handler checks isHomePressed
     * and stops early once Home was pressed; onDone, onFailure and onCancel clear isProcessing
     * before that check.
     */
    private StatusListener overlayListener = new StatusListener() {

        @Override
        public void onStart(String tag) {
            // Hands the service to handlerView, which uses it as the bitmap recycler while the
            // encode runs.
            handlerView.setBitmapRecycler(videoManager);
        }

        @Override
        public void onDone(final String targetFile) {
            isProcessing = false;
            if (isHomePressed) return;

            Logger.debug(TAG, "------onFinish-------targetFile:" + targetFile + " isHomeOnclick:" + isHomePressed);
            if (audioPath != null) {
                countMusicOverlay();
            }
            if (isSportOverlay) {
                countDataOverlay();
            }
            // Save mode: the encoded file is copied to a new name from buildOutputPath, inserted
            // into or updated in the video database by path, media-scanned, given the cover as its
            // thumbnail, and announced with dispatch 197892.
            if (isSaveMode) {
                String savePath = buildOutputPath();
                File saveFile = new File(savePath);
                boolean isCopyOk = FileUtils.copyFile(targetFile, savePath);
                // retry the copy up to three times
                for (int i = 0; !isCopyOk && i < 3; i++) {
                    ThreadUtil.sleep(200L);
                    isCopyOk = FileUtils.copyFile(targetFile, savePath);
                }
                Logger.info(TAG, "saveName = " + savePath + " isCopyOK=" + isCopyOk);
                if (!isCopyOk) {
                    showFailure(R.string.comm_msg_save_failed);
                    return;
                }
                VideoFile videoFile = new VideoFile(saveFile);
                videoFile.duration = VideoOperateService.getVideoDuration(savePath);
                videoFile.isCropFile = true;
                if (SdkCore.getInstance().mediaCacheManager.videoDao.findByPath(videoFile.localUrl) == null) {
                    SdkCore.getInstance().mediaCacheManager.videoDao.insert(videoFile);
                } else {
                    SdkCore.getInstance().mediaCacheManager.videoDao.update(videoFile);
                }
                SdkCore.getInstance().mediaCacheManager.videoDao.scanFiles(new String[]{videoFile.localUrl});
                videoFile.cacheImgUrl = videoFile.getThumbPath(true);
                FileUtils.copyFile(coverPath, videoFile.cacheImgUrl);
                SdkCore.getInstance().mediaCacheManager.dispatch(197892, null);
            }
            // Runs on the main handler 200 ms later, because it renames the output, closes dialogs
            // and starts activities.
            VApplication.getInstance().mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Output naming follows the source. Without an encode error, a source that is
                    // a marked sport file gets the marker added to the output name; after an
                    // encode error, the marker is removed. zipOutputPath changes only when the
                    // file exists and renameTo succeeds, so a failed rename keeps the old path.
                    if (!isEncodeEx) {
                        if (SportFileUtils.isMarkedSportFile(getPlayPath()) && !SportFileUtils.isMarkedSportFile(zipOutputPath)) {
                            String renameStr = FileUtils.getParentPath(zipOutputPath) + "/" + SportFileUtils.buildSportFileName(FileUtils.getFileName(zipOutputPath));
                            if (FileUtils.exists(zipOutputPath)
                                    && new File(zipOutputPath).renameTo(new File(renameStr))) {
                                zipOutputPath = renameStr;
                            }
                            Logger.info(TAG, "!isEncodeEX getOptFile = " + getPlayPath() + ", zipOutputFile = " + zipOutputPath);
                        }
                    }
                    if (isEncodeEx) {
                        if (SportFileUtils.isMarkedSportFile(zipOutputPath)) {
                            String renameStr = FileUtils.getParentPath(zipOutputPath) + "/" + SportFileUtils.stripSportFileSuffix(FileUtils.getFileName(zipOutputPath));
                            if (FileUtils.exists(zipOutputPath)
                                    && new File(zipOutputPath).renameTo(new File(renameStr))) {
                                zipOutputPath = renameStr;
                            }
                        }
                    }
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    SdkCore.getInstance().statisticMgr.recordInfo(new StatisticCountInfo(
                            StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_EDIT_VIDEO_SUCCESS));
                    // Save mode shows the saved tip; outside share mode it also empties the
                    // compress directory except .nomedia and opens SaveAndShareActivity without
                    // finishing this activity. Publish mode opens ShareEditActivity, which
                    // finishes it.
                    if (isSaveMode) {
                        ensureTipDialog();
                        tipDialog.setIconResource(R.drawable.share_video_filtered_save_img);
                        tipDialog.setMessage(getString(R.string.share_video_filtered_text));
                        tipDialog.showFor(1);
                        if (!isShareMode) {
                            FileUtils.deleteDirectory(StoreManager.compressDir, new String[]{".nomedia"});
                            openSaveAndShare();
                        }
                    } else {
                        openShareEdit();
                    }
                }
            }, 200L);
        }

        @Override
        public void onFailure(String targetFile) {
            isProcessing = false;
            if (isHomePressed) return;
            Logger.error(TAG, "video overlay onError() isHomeOnclick:" + isHomePressed);
            // The progress dialog is closed and an error message is shown.
            showFailure(R.string.share_video_filter_unsupport);
        }

        // A progress above 100 is shown as 100%, so 130 reads "100%". The dialog is updated
        // through the main handler.
        @Override
        public void onFinish(String tag, final int progress, Object fData) {
            if (isHomePressed) return;
            Logger.info(TAG, "setAddOverlayBitmap progress " + progress);
            VApplication.getInstance().mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.setMessage(String.format(getString(R.string.share_video_compressing), ((progress <= 100 ? progress : 100) + "%")));
                    }
                }
            });
        }

        @Override
        public void onProgress(String tag, final int progress, long current, long max, Object fData) {
            if (isHomePressed) return;
            Logger.info(TAG, "curZipProgress " + current + " progress=" + progress + " max=16843062");
            // Passes the encoder position (current of max) to handlerView before updating the
            // dialog on the main handler.
            handlerView.recycleBitmaps(current, max);
            VApplication.getInstance().mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.setMessage(String.format(getString(R.string.share_video_compressing), ((progress <= 100 ? progress : 100) + "%")));
                    }
                }
            });
        }

        // Only a non-empty message counts. It sets isEncodeEx, which later decides how the sport
        // marker is handled in file names.
        @Override
        public void onError(String targetFile, final String shareHandlerType, final String errMsg) {
            if (!StringUtils.isEmpty(errMsg)) {
                Logger.info(TAG, "sour:" + shareHandlerType + " ,tag:" + errMsg + " ,targetFile:" + targetFile);
                isEncodeEx = true;
            }
        }

        // Handled like a failure: unless Home was pressed, the dialog closes and the unsupported
        // message is shown.
        @Override
        public void onCancel(String tag) {
            isProcessing = false;
            Logger.error(TAG, "video overlay onInterrupt() isHomeOnclick:" + isHomePressed + " isAddOverlay:" + isSportOverlay);
            if (isHomePressed) return;
            showFailure(R.string.share_video_filter_unsupport);
        }

        @Override
        public boolean isEnabled() {
            return false;
        }
    };
    /**
     * Only a close-system-dialogs broadcast with the reason "homekey" counts, and it always sets
     * isHomePressed. Only while the service exists and the sport overlay is on does it also close
     * the progress dialog, clear the overlay flag, and release the video library and the handler
     * manager.
     */
    private final BroadcastReceiver homeReceiver = new BroadcastReceiver() {
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                if (reason != null && reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                    Logger.info(TAG, "homeReceiver on down ok");
                    isHomePressed = true;
                    if (SdkCore.getInstance().videoOperateService == null) return;
                    if (!isSportOverlay) return;
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    isSportOverlay = false;
                    SdkCore.getInstance().videoOperateService.releaseVideoLib();
                    if (handlerView != null) handlerView.release();
                }
            }
        }
    };

    private void countMusicOverlay() {
        SdkCore.getInstance().statisticMgr.recordInfo(new StatisticCountInfo(
                StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_MUSIC_OVERLAY));
    }

    private void countDataOverlay() {
        SdkCore.getInstance().statisticMgr.recordInfo(new StatisticCountInfo(
                StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_DATA_OVERLAY));
    }

    /** Closes the progress dialog and shows the message, on the main thread. */
    private void showFailure(final int msgRes) {
        VApplication.getInstance().mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                ToastUtil.showLongRes(msgRes);
            }
        });
    }

    /**
     * Passes both the play path and the encoded path, and stores the audio, mute and quality
     * settings in VideoOperateMgr, then finishes this activity. openSaveAndShare sends the same
     * data without the share flag, adds the sport flag and the playback origin, and does not
     * finish.
     */
    private void openShareEdit() {
        Intent intentShareEdit = new Intent(ShareVideoFilterActivity.this, ShareEditActivity.class);
        intentShareEdit.putExtra("extra_video_flag", true);
        intentShareEdit.putExtra("extra_video_cover", coverPath);
        intentShareEdit.putExtra("extra_src_video_path", getPlayPath());
        intentShareEdit.putExtra("extra_zip_video_path", zipOutputPath);
        intentShareEdit.putExtra("extra_video_duration", videoDuration);
        intentShareEdit.putExtra("extra_video_resolution", videoResolution);
        intentShareEdit.putExtra("extra_video_filtered", true);
        intentShareEdit.putExtra("extra_video_share", isShareMode);
        VideoOperateMgr.getInstance().saveVideoInfo("file://" + getPlayPath(), audioPath, isMuted, keepQuality, videoResolution);
        startActivity(intentShareEdit);
        finish();
    }

    private void openSaveAndShare() {
        Intent intentFilteredVideoTip = new Intent(ShareVideoFilterActivity.this, SaveAndShareActivity.class);
        intentFilteredVideoTip.putExtra("extra_video_flag", true);
        intentFilteredVideoTip.putExtra("extra_video_cover", coverPath);
        intentFilteredVideoTip.putExtra("extra_src_video_path", getPlayPath());
        intentFilteredVideoTip.putExtra("extra_zip_video_path", zipOutputPath);
        intentFilteredVideoTip.putExtra("extra_video_duration", videoDuration);
        intentFilteredVideoTip.putExtra("extra_video_resolution", videoResolution);
        intentFilteredVideoTip.putExtra("extra_video_filtered", true);
        intentFilteredVideoTip.putExtra("extra_video_isopen_sport", isSrOn);
        intentFilteredVideoTip.putExtra("extra_is_from_playback", isFromPlayback);
        VideoOperateMgr.getInstance().saveVideoInfo("file://" + getPlayPath(), audioPath, isMuted, keepQuality, videoResolution);
        startActivity(intentFilteredVideoTip);
    }

    /**
     * Stops the preview before encoding and fixes the output path. With keepQuality, a chosen
     * music track and sound on, isMuted is forced to true before processVideo reads it.
     */
    private void prepareZipInput() {
        VideoOperateMgr.getInstance().setVideoActive(videoView, false);
        if (keepQuality && !isMuted && musicPos == 0) {
        } else if (keepQuality && musicPos != 0 && !isMuted) {
            isMuted = true;
            Logger.error("ShareVideoFilterActivity", "force mute!");
        }
        // The target name depends on the play path and on whether the sport overlay is included.
        zipOutputPath = VideoOperateService.getCropVideoTargetName(getPlayPath(), isSportOverlay);
    }

    /**
     * Both the action bar back item and the system Back key ask before leaving. Confirming stops
     * the video library, deletes the crop temp folder for sourcePath, stops the thumbnail queue,
     * clears the service cache, releases the library when a handler manager exists, and then
     * finishes.
     */
    private void showCancelConfirm() {
        final TwoButtonDialog dialog = DialogFactory.createInfoDialog(ShareVideoFilterActivity.this, getString(R.string.share_video_filter_cancel));
        dialog.setConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCancelled = true;
                dialog.dismiss();
                videoManager.stopVideoLib(); // stop the background video overlay library
                videoManager.deleteCropTemp(VideoOperateService.getTempDir(sourcePath));
                SdkCore.getInstance().mediaCacheManager.thumbnailQueue.stop();
                VideoOperateService.clearCache();
                if (handlerView != null) videoManager.releaseVideoLib();
                finish();
            }
        });
        dialog.cancelable = true;
        dialog.show();
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }

    /**
     * The handler manager is released on every pause and rebuilt by initHandlerView in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        VideoOperateMgr.getInstance().onActivityStop(this);
        if (handlerView != null) handlerView.release();
    }

    /**
     * The list cached under obj_watermark_list is what WatermarkLoadTask reads when the manager
     * has none. Clearing the handler messages stops the overlay poll and the layout steps after
     * destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (watermarkManager.watermarkResList != null) {
            // cache the list so it can be used when the network fails
            Logger.info(TAG, "save watermarkResList cacheObject");
            CacheManager.cache.put("obj_watermark_list", watermarkManager.watermarkResList);
        }
        SdkCore.getInstance().videoOperateService.unregisterAll(this);
        if (progressHandler != null) progressHandler.clearMessages();
        if (watermarkView != null) watermarkView.reset();
        if (handlerView != null) handlerView.release();
        videoView.release();
        unregisterReceiver(homeReceiver);
    }

    /**
     * Bus id 2162689, the one registered in onCreate, finishes the activity, and 18874385 reloads
     * the watermark list through setupPlaceholder. Returns false for every id.
     */
    @Override
    public boolean onMessage(int busId, Object fromObj) {
        super.onMessage(busId, fromObj);
        switch (busId) {
        case 2162689:
            finish();
            break;
        case 18874385:
            setupPlaceholder();
            break;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        showCancelConfirm();
    }

    /**
     * Inflates a new row for each position, with the item's icon as background and its name as
     * text; onMusicItemSelected later changes the text color and icon image of the chosen row.
     */
    private static class MusicAdapter extends LinearLayoutListAdapter<MusicItem> {

        public MusicAdapter(Context context, List<MusicItem> list) {
            super(context, list);
        }

        @Override
        public View getView(int position) {
            View convertView = getInflater().inflate(R.layout.item_music_layout, null);
            ImageView iconView = (ImageView) convertView.findViewById(R.id.img_music_item);
            TextView tv = (TextView) convertView.findViewById(R.id.txt_music_item);
            MusicItem item = (MusicItem) getItem(position);
            iconView.setBackgroundResource(item.iconRes);
            tv.setText(item.name);
            return convertView;
        }
    }

    /**
     * path is relative to StoreManager.musicDir, which onMusicItemSelected puts in front of it.
     */
    static class MusicItem {
        private int iconRes;
        private String name;
        private String path;

        public MusicItem(String name, int icon, String path) {
            this.iconRes = icon;
            this.name = name;
            this.path = path;
        }
    }

    /**
     * One handler serves the delayed first play, the two-step watermark layout and the overlay
     * poll; onDestroy clears its messages.
     */
    private WeakHandler<ShareVideoFilterActivity> progressHandler = new WeakHandler<ShareVideoFilterActivity>(this) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MSG_PRE_PLAY:
                VideoOperateMgr.getInstance().setVideoUrl(videoView, getPlayPath(), 0L, -1L);
                break;
            // Two passes 100 ms apart. The first lays out the selected model and marks the run as
            // active. The second resets progress, puts the watermark view in place of whatever the
            // container held, and restarts the video so the overlay and the picture both start at
            // 0.
            case MSG_UPDATE_PROGRESS:
                if (!isProgressRunning) {
                    applyWatermark();
                }
                if (!isProgressRunning) {
                    isProgressRunning = true;
                    progressHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, 100L);
                } else {
                    isProgressRunning = false;
                    progressHandler.removeMessages(MSG_UPDATE_PROGRESS);
                    currentProgress = 0;
                    filterContainer.removeAllViews();
                    filterContainer.addView(watermarkView.getView());
                    VideoOperateMgr.getInstance().setVideoUrl(videoView, getPlayPath(), 0L, -1L);
                }
                break;
            case MSG_UPDATE_PLAY_PROGRESS:
                // Until the player exists, the poll only reschedules itself.
                if (VideoOperateMgr.getInstance().getPlayer() == null) {
                    progressHandler.sendEmptyMessageDelayed(MSG_UPDATE_PLAY_PROGRESS, progressIntervalMs);
                    return;
                }
                long curPlayProgress = VideoOperateMgr.getInstance().getPlayer().getPosition();
                Logger.info(TAG, "curPlayProgress:" + curPlayProgress);
                // With progressFactor 1 the divisor is 1000, so a position of 2500 ms gives step
                // 2. Only a step larger than the last one updates the overlay, so a position that
                // goes back does not move it back.
                int progressPer = (int) (curPlayProgress / (1000 / progressFactor));
                if (progressPer > currentProgress) {
                    currentProgress = progressPer;
                    Logger.info(TAG, "curPlayProgress:" + currentProgress + " " + progressFactor);
                    refreshProgress();
                }
                progressHandler.sendEmptyMessageDelayed(MSG_UPDATE_PLAY_PROGRESS, progressIntervalMs);
                break;
            }
        }
    };

    /**
     * The poll restarts only when a watermark other than none is chosen. Removing pending messages
     * first keeps a single poll chain running.
     */
    private void resumeProgress() {
        if (watermarkPos != 0) {
            progressHandler.removeMessages(MSG_UPDATE_PLAY_PROGRESS);
            progressHandler.sendEmptyMessage(MSG_UPDATE_PLAY_PROGRESS);
        }
    }

    /**
     * Stops the poll only when a watermark is active; with none chosen, no poll is running.
     */
    private void pauseProgress() {
        if (watermarkPos != 0) {
            progressHandler.removeMessages(MSG_UPDATE_PLAY_PROGRESS);
        }
    }

    /**
     * Row 0 always shows the built-in none icon. Other rows decode the model's icon file on each
     * getView, and when the path is null or decoding fails, the icon stays empty.
     */
    static class WatermarkAdapter extends LinearLayoutListAdapter<WatermarkModel> {

        public WatermarkAdapter(Context context, List<WatermarkModel> list) {
            super(context, list);
        }

        @Override
        public View getView(int position) {
            View convertView = getInflater().inflate(R.layout.item_watermark_template_layout, null);
            ImageView iconView = (ImageView) convertView.findViewById(R.id.img_watermark_item);

            WatermarkModel model = (WatermarkModel) getItem(position);
            if (position == 0) {
                iconView.setImageResource(R.drawable.share_video_filter_water_none);
            } else {
                Bitmap bmp = null;
                if (model.getFilePath(model.iconName) != null) {
                    bmp = BitmapFactory.decodeFile(model.getFilePath(model.iconName));
                }
                if (bmp != null) {
                    iconView.setImageBitmap(bmp);
                }
            }
            return convertView;
        }
    }

    /**
     * The model gets one step per second plus one, times progressFactor: a 12500 ms video gives 12
     * + 1 = 13 steps with factor 1. The layout uses the preview's video size.
     */
    private void applyWatermark() {
        final WatermarkModel model = watermarkModels.get(watermarkPos);
        watermarkView.setModel(model, (int) (videoDuration / 1000 + 1) * progressFactor);
        boolean isNewStyle = false;
        watermarkView.initLayout(videoWidth, videoHeight, isNewStyle);
    }

    /**
     * Does nothing until a watermark view exists.
     */
    private void refreshProgress() {
        if (watermarkView != null) {
            watermarkView.onGpsUpdate(currentProgress);
        }
    }

    /**
     * Loads the template from watermarkJSON.txt in the default watermark folder, passing true
     * where downloaded templates pass false.
     */
    final WatermarkModel getDefaultWatermark() {
        final String  defPath = StoreManager.waterDefaultDir + "watermarkJSON.txt";
        Logger.info(TAG, "defaultWaterPath:" + defPath);
        return watermarkManager.loadWatermarkModel(defPath, true);
    }

    /**
     * prepareZipInput fixes the mute state and zipOutputPath first, then the dialog appears, then
     * handlerView gets the quality and overlay options and joins the overlay bitmaps, calling
     * zipCallback to begin encoding. Without a handler manager, only the dialog is shown.
     */
    private void doCopyAndZip() {
        Logger.info(TAG, "doCopyAndZipShare");
        prepareZipInput();
        progressDialog = LoadingDialog.create(this, String.format(getString(R.string.share_video_compressing), ""));
        progressDialog.showFor(600);
        if (handlerView != null) {
            handlerView.setKeepOriginalSize(keepQuality);
            handlerView.setGpxEnabled(isSrOn);
            handlerView.joinWaterBitmap(zipCallback);
        }
    }

    /**
     * Rebuilds the handler manager and resets the home and processing flags, so a new encode can
     * start after the activity returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initHandlerView();
        isHomePressed = false;
        isProcessing = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) this.hasFocus = true;
    }
}
