/*
 * Builds a video preview widget that inflates a layout holding a SurfaceView, a cover, a
 * play/cache button, a bottom control bar with a seek bar, and an optional sport data overlay.
 * Clicks from those views arrive in onClick. From there they go to the VideoOperateBean callbacks
 * or to the AbsMediaPlayer that setOperateBean takes from the bean's manager, so setOperateBean
 * must be called before any click has an effect. While the control OSD is visible, osdHandler
 * message 2 repeats every refreshInterval ms to refresh the play/pause icon and seek bar, and it
 * hides the OSD after more than 10 ticks with no interaction. release drops the sport handler and
 * the pending handler messages.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.player.AbsMediaPlayer;
import com.bririrex.app.sdk.player.AbsMediaPlayer.PlayerState;
import com.bririrex.app.sdk.utils.Converter;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerMgr;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerView;
import com.bririrex.app.ui.video.VideoOperateBean;

/**
 * 视频预览控件
 */
public class VVideoView extends FrameLayout implements View.OnClickListener {
    private View                rootView;
    public LinearLayout         surfaceParentLayout;
    private TextView            resolutionText;
    private TextView            compressText;
    private TextView            hdTipText;
    public RelativeLayout       videoInfoLayout;
    public SurfaceView          surfaceView;
    private View                coverView;
    public VNetworkImageView    coverImage;
    public TextView             timeText;
    public ImageView            fullButton;
    private View                playCacheLayout;
    private CircleLoadPlayView  loadPlayView;
    private ProgressBar         waitProgress;
    private View                controlBar;
    private SeekBar             seekBar;
    private ImageView           playPauseButton;
    private ImageView           sportSwitch;
    private VideoOperateBean    operateBean;
    private AbsMediaPlayer      player;
    /**
     * True at start because the inflated layout already holds surfaceView inside
     * surfaceParentLayout; setSurfaceViewEnable checks it so the view is never added or removed
     * twice.
     */
    private boolean             surfaceAttached  = true;
    private boolean             supportPause     = true;
    private boolean             supportFullPlay  = true;
    /**
     * Copied into operateBean.localOnly both in setOperateBean and whenever
     * setSupportStopResetCover changes it, so the bean sees the current value.
     */
    private boolean             supportStopResetCover = true;
    /**
     * Chooses the loading indicator shown while caching: the circular progress view when true, the
     * indeterminate ProgressBar when false.
     */
    private boolean               supportCacheProgress = false;
    /**
     * Delay in milliseconds between OSD refresh ticks (handler message 2).
     */
    protected int             refreshInterval = 500;
    /**
     * Counts ticks since the last click or seek, and the OSD hides once it exceeds 10. showOsd
     * sends tick 1 at once and later ticks follow every 500 ms, so tick 11 lands about 5000 ms
     * after the last interaction.
     */
    protected int           mRefreshCount = 0;
    /**
     * Set while the user drags the seek bar; updateProgress then returns early, so a tick neither
     * moves the thumb nor schedules the next tick until tracking stops.
     */
    protected  boolean        mSeekTracking = false;
    private Context             context;
    protected SportHandlerMgr sportHandler;
    /**
     * Last value returned by sportHandler.toggleSportView; it picks the switch icon and is
     * returned to the sport data callback.
     */
    private boolean sportSwitchOn = true;
    /**
     * Passed to SportHandlerMgr.setForceReparse each time the sport overlay is opened.
     */
    public boolean sportActive;
    private boolean supportSport = true;
    /**
     * When false, a tap on the video surface skips the OSD toggle and goes to
     * operateBean.onCancelClick if pause is supported; the sport overlay is also not opened.
     */
    public boolean showOsdEnabled = true;
    /**
     * Requested overlay size, where zero means unset; the inflated sport view keeps its own layout
     * size unless both values are non-zero.
     */
    private int sportWidth;
    private int sportHeight;
    private SportHandlerView sportView;

    public VVideoView(Context context) {
        super(context);
        initView(context);
    }

    public VVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public VVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Looks up every child view once, and later methods rely on these fields being non-null. The
     * setters are replayed with the default flags so visibility matches the fields.
     * updatePlayCacheView(true, -1) then starts the widget showing the play button with the OSD
     * hidden.
     */
    private void initView(Context context) {
        this.context = context;
        rootView = View.inflate(context, R.layout.widget_video_view_layout, this);
        surfaceParentLayout = (LinearLayout) findViewById(R.id.surface_parent_layout);
        resolutionText = (TextView) findViewById(R.id.resolution_text);
        compressText = (TextView) findViewById(R.id.compress_text);
        hdTipText = (TextView) findViewById(R.id.hdvideo_tip);
        videoInfoLayout = (RelativeLayout) findViewById(R.id.video_info_layout);
        surfaceView = (SurfaceView) findViewById(R.id.surface_view);
        coverView = findViewById(R.id.surface_cover_view);
        coverImage = (VNetworkImageView) findViewById(R.id.cover_img);
        timeText = (TextView) findViewById(R.id.time_text);
        fullButton = (ImageView) findViewById(R.id.full_btn);
        playCacheLayout = findViewById(R.id.play_cache_btn_layout);
        loadPlayView = (CircleLoadPlayView) findViewById(R.id.paly_load_view);
        waitProgress = (ProgressBar) findViewById(R.id.wait_progress);
        controlBar = findViewById(R.id.controlbar_bottom);
        seekBar = (SeekBar) findViewById(R.id.timeseek_bar);
        playPauseButton = (ImageView) findViewById(R.id.pause);
        sportSwitch = (ImageView) findViewById(R.id.sport_data_switch);

        surfaceParentLayout.setOnClickListener(this);
        fullButton.setOnClickListener(this);
        loadPlayView.setOnClickListener(this);
        surfaceView.setBackgroundResource(R.drawable.comm_empty_inexist);

        setSupportPause(supportPause);
        setSupportFullPlay(supportFullPlay);
        setSupportStopResetCover(supportStopResetCover);
        setSupportCacheProgress(supportCacheProgress);

        updatePlayCacheView(true, -1);
        initSeekBarListener();
    }

    /**
     * Inflates the ViewStub only on first use. sportView serves as the guard because a ViewStub
     * leaves the hierarchy once inflated and could not be found again. A size stored earlier by
     * setSportViewLayout is applied here, and a size set later is applied by that method directly.
     */
    private void initSportView(){
        if(sportView == null){
            ViewStub stub = (ViewStub)findViewById(R.id.widget_sport_handle_view_id);
            stub.inflate();
            sportView = (SportHandlerView) findViewById(R.id.sport_view_water_lay_id);
            if(sportHeight!=0 && sportWidth !=0){
                FrameLayout.LayoutParams vlp = (FrameLayout.LayoutParams) sportView.getLayoutParams();
                vlp.height =sportHeight;
                vlp.width =sportWidth;
                sportView.setLayoutParams(vlp);
                sportView.setFixationView(true);
            }
        }
    }

    /**
     * The bean is dereferenced at once, so it must be non-null. player is replaced only when the
     * bean carries a manager; otherwise the previous player stays in use.
     */
    public void setOperateBean(VideoOperateBean operateBean) {
        this.operateBean = operateBean;
        this.operateBean.localOnly = supportStopResetCover;
        if (this.operateBean.manager != null) {
            player = this.operateBean.manager.getPlayer();
        }
    }

    /**
     * Read only in onClick, where it gates onCancelClick when OSD toggling is disabled.
     */
    public void setSupportPause(boolean flag) {
        supportPause = flag;
    }

    public void setSupportFullPlay(boolean flag) {
        supportFullPlay = flag;
        findViewById(R.id.full_btn).setVisibility(supportFullPlay ? View.VISIBLE : View.GONE);
    }

    public void setSupportStopResetCover(boolean flag) {
        supportStopResetCover = flag;
        if (operateBean != null) {
            operateBean.localOnly = supportStopResetCover;
        }
    }

    public void setSupportCacheProgress(boolean flag) {
        supportCacheProgress = flag;
        if(supportCacheProgress){
            loadPlayView.setVisibility(VISIBLE);
            waitProgress.setVisibility(GONE);
        }else{
            loadPlayView.setVisibility(GONE);
            waitProgress.setVisibility(VISIBLE);
        }
    }

    /**
     * Detaches or reattaches the surface and shows coverView in its place while it is detached.
     * Re-adding at index 0 puts the surface back behind the other children of surfaceParentLayout.
     * The surfaceAttached check avoids adding a view that already has a parent, which Android
     * rejects with an exception.
     */
    public void setSurfaceViewEnable(boolean enable) {
        synchronized (surfaceView) {
            if (enable) {
                if (!surfaceAttached) {
                    surfaceParentLayout.addView(surfaceView, 0);
                    surfaceAttached = true;
                }
            } else {
                if (surfaceAttached) {
                    surfaceParentLayout.removeView(surfaceView);
                    surfaceAttached = false;
                }
            }
            coverView.setVisibility(enable ? View.GONE : View.VISIBLE);
        }
    }

    public void setHdVideoPlayTipVisiable(boolean enable) {
        if (enable) {
            hdTipText.setVisibility(View.INVISIBLE);
        } else {
            hdTipText.setVisibility(View.INVISIBLE);
        }
    }

    public void setCompressTvTitle(String title) {
        if (!StringUtils.isEmpty(title)) {
            compressText.setVisibility(View.INVISIBLE);
            compressText.setText(title);
        } else {
            compressText.setVisibility(View.INVISIBLE);
        }
    }

    public void setResolutionTitle(String title) {
        if (!StringUtils.isEmpty(title)) {
            resolutionText.setVisibility(View.INVISIBLE);
            resolutionText.setText(title);
        } else {
            resolutionText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A cacheProgess of -1 is the idle state: the circular view takes its resume look, the spinner
     * hides and the OSD closes. Any other value goes to the circular view as load progress, and
     * supportCacheProgress decides whether that view or the spinner is shown. showPlayBtn false
     * hides the whole play/cache layout and ignores the progress.
     */
    public void updatePlayCacheView(boolean showPlayBtn, int cacheProgess) {
        Logger.log("VVideoView", "updatePlayCacheView:"+showPlayBtn+" "+cacheProgess);
        if (showPlayBtn) {
            playCacheLayout.setVisibility(View.VISIBLE);
            if (cacheProgess == -1) {
                loadPlayView.setResume();
                loadPlayView.setVisibility(View.VISIBLE);
                waitProgress.setVisibility(GONE);
                hideOsd();
            } else {
                loadPlayView.setLoadProgress(cacheProgess);
                if(supportCacheProgress){
                    loadPlayView.setVisibility(VISIBLE);
                    waitProgress.setVisibility(GONE);
                }else{
                    loadPlayView.setVisibility(GONE);
                    waitProgress.setVisibility(VISIBLE);
                }
            }
        } else {
            playCacheLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fits the surface to the video's aspect ratio inside this view's current size. A relatively
     * wider view keeps the height and scales the width; a narrower view keeps the width and scales
     * the height. Example: a 1080x1920 view with 1920x1080 video gives v1 0.5625 < v2 1.78, so the
     * surface becomes 1080 wide and 1080/1.78 ≈ 607 high.
     */
    public void setSurfaceParams(int width, int height) {
        int vwidth = getWidth();
        int vheight = getHeight();
        // Returns before either division by zero, which also skips the call while this view has
        // not been laid out yet.
        if (vheight == 0 || height == 0) {
            return;
        }
        float v1 = (float) vwidth / vheight;
        float v2 = (float) width / height;
        android.view.ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        if (v1 > v2) {
            params.width = (int) (vheight * v2);
            params.height = vheight;
        } else if (v1 < v2) {
            params.width = vwidth;
            params.height = (int) (vwidth / v2);
        } else {
            params.width = vwidth;
            params.height = vheight;
        }
        surfaceView.setLayoutParams(params);
    }

    public void setCoverImage(int id) {
        coverImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), id));
    }

    @Override
    public void onClick(final View v) {
        // Any click restarts the OSD auto-hide countdown, even before a bean is set.
        mRefreshCount = 0;
        if (null == operateBean) {
            return;
        }
        switch (v.getId()) {
        case R.id.surface_parent_layout:
            // Surface taps are ignored while the play/cache button is showing.
            if (playCacheLayout.getVisibility() == View.VISIBLE) {
                break;
            }
            if (playCacheLayout.getVisibility() == View.VISIBLE) {
                break;
            }
            if(!showOsdEnabled){
                if (supportPause) {
                    operateBean.onCancelClick(v, this);
                }
            }else{
                if (isOsdVisible()) {
                    hideOsd();
                } else {
                    showOsd();
                }
            }
            break;
        case R.id.paly_load_view:
            // The load view acts only while the spinner is hidden, so taps during indeterminate
            // loading do nothing.
            if(waitProgress.getVisibility() != VISIBLE){
                handleSportClick(v);
            }
            break;
        case R.id.pause:
            if (player.getState() == PlayerState.PLAYER_PLAYING) {
                player.resume();
            } else if (player.getState() == PlayerState.PLAYER_PAUSE) {
                player.pause();
            }
            break;
        case R.id.sport_data_switch:
            if(sportHandler !=null){
                // toggleSportView returns the new on/off state, which selects the switch icon.
                sportSwitchOn = sportHandler.toggleSportView();
                sportSwitch.setImageResource(sportSwitchOn ? R.drawable.btn_player_sr_review_open:R.drawable.btn_player_sr_review_close);
            }
            break;
        case R.id.full_btn:
            // Refreshes the bean's sport flag before handing the full-screen click to it.
            operateBean.setNoNeedSport(supportSport);
            operateBean.onPlayClick(v, this);
            break;
        default:
            break;
        }
    }

    public void setvideoInfoLayoutVisiable(boolean show) {
        videoInfoLayout.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Also cancels queued refresh ticks, so the polling loop stops together with the OSD.
     */
    public void hideOsd() {
        findViewById(R.id.control_osd).setVisibility(GONE);
        if(osdHandler!=null){
            osdHandler.removeMessages(2);
        }
    }

    /**
     * Sends one tick at once; the handler keeps rescheduling itself while the OSD stays visible.
     */
    public void showOsd() {
        findViewById(R.id.control_osd).setVisibility(VISIBLE);
        if(osdHandler!=null){
            osdHandler.sendEmptyMessage(2);
        }
    }

    public boolean isOsdVisible() {
        return findViewById(R.id.control_osd).getVisibility() == VISIBLE;
    }

    /**
     * Schedules the next tick first, then syncs the seek bar. Its max follows the player's
     * duration, and the position is clamped so it never passes the duration. Example: a duration
     * of 60000 with a position of 60020 sets progress 60000.
     */
    protected void updateProgress() {
        if (mSeekTracking)
            return;
        osdHandler.sendEmptyMessageDelayed(2, refreshInterval);
        if (player.getDuration() != seekBar.getMax()) {
            seekBar.setMax((int) player.getDuration());
        }
        long position = player.getPosition();
        if (position > player.getDuration()) {
            position = player.getDuration();
        }
        seekBar.setProgress((int) position);
    }

    public void setIsSupportSeekBar(boolean isShow) {
        controlBar.setVisibility(isShow ? VISIBLE : INVISIBLE);
    }

    public void setIsSuportSportView(boolean isShow){
        sportSwitch.setVisibility(isShow ? VISIBLE:GONE);
    }

    /**
     * The play/pause and sport switch clicks are registered here rather than in initView, but they
     * still land in onClick.
     */
    private void initSeekBarListener() {
        playPauseButton.setOnClickListener(this);
        sportSwitch.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags made while the OSD is shown restart the countdown and pause the
                // sport overlay's playback; setProgress calls from updateProgress arrive with
                // fromUser false.
                if (fromUser && isOsdVisible()) {
                    mRefreshCount = 0;
                    if(sportHandler!=null){
                        sportHandler.pausePlayback();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mSeekTracking = true;
                mRefreshCount = 0;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The thumb value goes straight to seekTo because updateProgress sets the bar's
                // max to the player's duration. The queued tick is replaced by an immediate one to
                // restart the polling that updateProgress stopped during the drag.
                int progress = seekBar.getProgress();
                osdHandler.removeMessages(2);
                osdHandler.sendEmptyMessage(2);
                player.seekTo(progress);
                mSeekTracking = false;
                if(sportHandler!=null){
                    sportHandler.resetProgress();
                }
            }
        });
    }

    /**
     * Changes only the icon: prepared and playing show the pause icon, while idle, pause, end and
     * error show the play icon. The button is enabled in each listed state, and any other state
     * leaves it untouched.
     */
    public void setPlayerStatus(PlayerState playerStatus) {
        Log.v("VVideoView", "playerStatus:" + playerStatus);
        if (playerStatus == PlayerState.PLAYER_IDLE) {
            playPauseButton.setEnabled(true);
            playPauseButton.setImageResource(getPlayBtnPlayId());
        } else if (playerStatus == PlayerState.PLAYER_PREPARED) {
            playPauseButton.setEnabled(true);
            playPauseButton.setImageResource(getPlayBtnPauseId());
        } else if (playerStatus == PlayerState.PLAYER_PLAYING) {
            playPauseButton.setEnabled(true);
            playPauseButton.setImageResource(getPlayBtnPauseId());
        } else if (playerStatus == PlayerState.PLAYER_PAUSE) {
            playPauseButton.setEnabled(true);
            playPauseButton.setImageResource(getPlayBtnPlayId());
        } else if (playerStatus == PlayerState.PLAYER_END) {
            playPauseButton.setEnabled(true);
            playPauseButton.setImageResource(getPlayBtnPlayId());
        } else if (playerStatus == PlayerState.PLAYER_ERR) {
            playPauseButton.setEnabled(true);
            playPauseButton.setImageResource(getPlayBtnPlayId());
        }
    }

    /**
     * Protected so a subclass can supply its own pause and play drawables.
     */
    protected int getPlayBtnPauseId() {
        return R.drawable.player_sel_pause;
    }

    protected int getPlayBtnPlayId() {
        return R.drawable.player_sel_play;
    }

    /**
     * Stores the overlay size for a later initSportView and applies it now if the view is already
     * inflated; setFixationView(true) accompanies every applied size.
     */
    public void setSportViewLayout(int width, int height){
        sportWidth = width;
        sportHeight = height;
        if(sportView != null){
            FrameLayout.LayoutParams vlp = (FrameLayout.LayoutParams) sportView.getLayoutParams();
            vlp.height =sportHeight;
            vlp.width =sportWidth;
            sportView.setLayoutParams(vlp);
            sportView.setFixationView(true);
        }
    }

    /**
     * Bound to this view through WeakHandler; message 1 hides the OSD and message 2 is the refresh
     * tick. Each tick counts itself and, while the OSD is visible, updates the button icon and
     * hides the OSD after more than 10 ticks. It then reschedules directly when the player is not
     * playing, or through updateProgress when it is. Once the OSD is hidden, the next tick does
     * nothing, which ends the loop.
     */
    private WeakHandler<VVideoView> osdHandler = new WeakHandler<VVideoView>(this) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                hideOsd();
                break;
            case 2:
                // Removing first keeps a single tick queued even when showOsd or
                // onStopTrackingTouch send extra ones.
                osdHandler.removeMessages(2);
                mRefreshCount++;
                if(isOsdVisible()){
                    setPlayerStatus(player.getState());
                    if (mRefreshCount > 10) {
                        Logger.log("VVideoView", "mRefreshCount hide OSD.");
                        hideOsd();
                        mRefreshCount = 0;
                    }
                    if(player!=null && player.getState()!=PlayerState.PLAYER_PLAYING){
                        osdHandler.sendEmptyMessageDelayed(2, refreshInterval);
                    }else{
                        updateProgress();
                    }
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * The overlay path runs only when sport is supported, the OSD is enabled and the bean has a
     * sport URL. SportHandlerMgr is created once per release cycle with the player from the bean's
     * manager. openData reports back through the Converter, whose callback posts onDownloadClick
     * and switch visibility to the SdkCore handler and returns sportSwitchOn. Otherwise the
     * overlay and switch are hidden and onDownloadClick runs at once.
     */
    private void handleSportClick(final View view){
        if(supportSport && showOsdEnabled && !StringUtils.isEmpty(operateBean.sportUrl)){
            initSportView();
            if(sportHandler == null){
                sportHandler = new SportHandlerMgr(sportView, null, operateBean.manager.getPlayer());
            }
            sportHandler.setForceReparse(sportActive);
            sportHandler.openData(operateBean.videoUrl, operateBean.sportUrl, operateBean.durationMs, new Converter() {
                @Override
                public Object convert(final Object data) {
                    SdkCore.getInstance().handler.post(new Runnable() {
                        @Override
                        public void run() {
                            operateBean.onDownloadClick(view, VVideoView.this);
                            if((Boolean) data){
                                sportSwitch.setVisibility(VISIBLE);
                            }else{
                                sportSwitch.setVisibility(GONE);
                            }
                        }
                    });
                    return sportSwitchOn;
                }
            });
        }else{
            if(sportView!=null){
                sportView.setVisibility(GONE);
            }
            sportSwitch.setVisibility(GONE);
            operateBean.onDownloadClick(view, VVideoView.this);
        }
    }

    /**
     * Also pushes the flag to the bean if one is set; setOperateBean does not copy it, which is
     * why full_btn clicks refresh it.
     */
    public void setSupportSport(boolean supportSport) {
        this.supportSport = supportSport;
        if (operateBean != null) {
            operateBean.setNoNeedSport(supportSport);
        }
    }

    public void setSupportShowOsd(boolean showOsd){
        showOsdEnabled = showOsd;
    }

    /**
     * reset(0L) runs before release, and nulling the manager makes the next sport click build a
     * fresh one. The OSD handler's messages are then cleared, ending the refresh loop.
     */
    public void release(){
        if(sportHandler!=null){
            sportHandler.reset(0L);
            sportHandler.release();
            sportHandler = null;
        }
        osdHandler.clearMessages();
    }
}
