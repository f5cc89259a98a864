/*
 * Base activity for playback screens. onCreate inflates the player layout and binds the surface,
 * map, vertical, horizontal and status views. It then calls the subclass hooks initPlayer and
 * initLayout, and after that hands one shared controller to every frame view. Playback events
 * reach playerHandler, which onResume registers with the EventHandler singleton and which onPause
 * and release remove. The handler updates the loading overlay, the snapshot thumbnail and the
 * playBackVideoOut flag, then passes the message on to handleExtraMessage. Lifecycle callbacks
 * forward pause, resume and release to the map view and the frame layout. The back key and
 * finishPlayer close the screen through the controller's hide callback.
 */
package com.bririrex.app.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.callback.Converter;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.player.AbsMediaPlayer;
import com.bririrex.app.sdk.service.locale.LocaleFeatures;
import com.bririrex.app.sdk.settings.PreferenceHelper;
import com.bririrex.app.sdk.utils.ImageUrlUtils;
import com.bririrex.app.sdk.utils.ImageUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerView;
import com.bririrex.app.ui.helper.DisplayUtils;
import com.bririrex.app.ui.player.FrameHorizontalShowView;
import com.bririrex.app.ui.player.FrameMapView;
import com.bririrex.app.ui.player.FrameSurfaceView;
import com.bririrex.app.ui.player.FrameVerticalShowView;
import com.bririrex.app.ui.player.LocalMediaController;
import com.bririrex.app.ui.player.PlayerFrameLayout;
import com.bririrex.app.ui.player.PlayerMediaController;
import com.bririrex.app.ui.player.PlayerOverlayController;
import com.bririrex.app.ui.player.PlayerStatusRelativeLayout;

import org.videolan.libvlc.EventHandler;

/**
 * 播放基类
 */
public abstract class AbsPlayerActivity extends AbsMediaPageActivity {
    /**
     * Lets this page open without a device connection; the returned flag is read by the parent
     * page class.
     */
    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }

    private static final String TAG            = "AbsPlayerActivity";
    protected String            mediaPath;
    protected AbsMediaPlayer    mediaPlayerLib = null;
    private EventHandler        eventHandler;
    protected SurfaceView       contentSurface = null;
    protected View              playPauseButton;
    protected ImageView         playPauseIcon;
    protected PlayerMediaController mediaCtrl;
    protected PlayerFrameLayout playerFrame;
    protected FrameSurfaceView  surfaceView;
    protected FrameMapView      mapView;
    protected FrameVerticalShowView verticalShowView;
    protected FrameHorizontalShowView horizontalShowView;
    protected SportHandlerView sportHandlerView;
    protected ImageView          srAddButton;
    protected SportHandlerView  secondSportHandlerView;

    protected PlayerStatusRelativeLayout statusView      = null;
    protected LinearLayout bottomLayout;
    protected ProgressBar        srOverlayProgress;
    public View                 srAddingTextLayout;
    protected View loadingView;
    protected TextView waitting_text;
    protected ImageView   captureImage;

    /**
     * Checked right after initPlayer and initLayout: when true, onCreate skips all controller
     * wiring, and playerHandler drops every message before its switch.
     */
    protected boolean           destroyed      = false;

    /**
     * When true, message 274 leaves the loading overlay visible; message 0 still hides it.
     */
    protected boolean           keepLoading    = false;
    protected boolean           defaultVariant;
    /**
     * Starts at -1 so the first system UI visibility callback always counts as a change.
     */
    private int                 mLastSystemUiVis = -1;

    public void setPlayBackVideoOut(boolean playBackVideoOut) {
        Logger.info(TAG,"setPlayBackVideoOut isPlayBackVideoOut = "+playBackVideoOut);
        this.playBackVideoOut = playBackVideoOut;
    }

    /**
     * Set true by messages 274 and 0, and false by end-reached, 4098 and errors, but only while a
     * controller exists and is not a live stream.
     */
    protected boolean playBackVideoOut = false;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.player_activity_layout);
        playPauseButton = this.findViewById(R.id.play_pause);
        playPauseIcon = (ImageView) this.findViewById(R.id.iv_play_pause);
        srAddButton = (ImageView) this.findViewById(R.id.sr_add_btn);
        srOverlayProgress = (ProgressBar) this.findViewById(R.id.sr_overlay_progress);
        srAddingTextLayout = this.findViewById(R.id.layout_sr_adding_text);
        captureImage = (ImageView) findViewById(R.id.capture_img_id);
        playerFrame = (PlayerFrameLayout) findViewById(R.id.playerFramelayout);
        surfaceView = (FrameSurfaceView) findViewById(R.id.surface_view_lay);
        mapView = (FrameMapView) findViewById(R.id.map_view_lay);
        verticalShowView = (FrameVerticalShowView) findViewById(R.id.vertical_show_view);
        horizontalShowView = (FrameHorizontalShowView) findViewById(R.id.horizontal_show_view);
        // The map view receives the saved state here. It is also forwarded the pause, resume and
        // destroy callbacks below.
        mapView.initView(this, savedInstanceState);
        // The raw SurfaceView inside the frame surface view, kept for subclasses that render video
        // onto it.
        contentSurface = surfaceView.getContentView();
        surfaceView.touchEnabled = true;
        statusView = (PlayerStatusRelativeLayout) findViewById(R.id.status_view);
        statusView.setDevice(null);
        if (DisplayUtils.isTablet()) {
            getWindow().getDecorView().findViewById(android.R.id.content)
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // Reacts only to real changes. On a change to 0, meaning no system UI
                            // flags are set, the controls are shown unless they already are.
                            if (mLastSystemUiVis != visibility) {
                                if (!destroyed && visibility == 0 && !mediaCtrl.isShowing()) {
                                    mediaCtrl.show();
                                }
                                mLastSystemUiVis = visibility;
                            }
                        }
                    });
        }

        loadingView = findViewById(R.id.video_loading);
        waitting_text = (TextView) findViewById(R.id.waitting_text);
        loadingView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // consumes taps on the loading overlay
            }
        });
        // Order matters: initPlayer must create mediaPlayerLib before it is handed to surfaceView.
        // setupControls dereferences mediaCtrl, so a subclass must assign the controller in
        // initPlayer or initLayout, or set destroyed.
        initPlayer();
        surfaceView.setMediaPlayerLib(mediaPlayerLib);
        initLayout();
        if (!destroyed) {
            this.setupControls();
            // Reads mediaPath, so a subclass must call setMediaPath during initPlayer or
            // initLayout for the path to be seen here.
            this.checkMediaPath(this.mediaPath);
            surfaceView.setMediaCtrl(mediaCtrl);
            mapView.setMediaCtrl(mediaCtrl);
            verticalShowView.setMediaCtrl(mediaCtrl);
            horizontalShowView.setMediaCtrl(mediaCtrl);
            playerFrame.setMediaCtrl(mediaCtrl);
            defaultVariant = LocaleFeatures.isNotVolvoOrSaic(null);
            boolean LivePlayerActivity_hiddenTitle = (boolean) PreferenceHelper.getValue(
                    "port_liveplayeractivity_tagboolean", false);
            if(!LivePlayerActivity_hiddenTitle && (this instanceof LivePlayerActivity)){

            }
            DisplayUtils.applyImmersive(this,true);
            if (DisplayUtils.isTablet()) {

            }
        }
    }

    // 初始化
    protected abstract void initPlayer();

    // 初始化界面
    protected abstract void initLayout();

    /**
     * Stores the path that onCreate passes to checkMediaPath; it is not applied to the player
     * here.
     */
    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    /**
     * Called from onResume. It attaches both the controller and playerHandler to the process-wide
     * EventHandler, so playback events only arrive while the page is resumed.
     */
    private void registerHandler() {
        eventHandler = EventHandler.getInstance();
        mediaCtrl.registerHandler(eventHandler);
        eventHandler.addHandler(playerHandler);
    }

    /**
     * Runs from onPause and again from release during onDestroy, so it can run twice. It fetches
     * the singleton afresh and null-checks the controller, so it also works when registerHandler
     * never ran.
     */
    private void unregisterHandler() {
        eventHandler = EventHandler.getInstance();
        if(mediaCtrl != null){
            mediaCtrl.unregisterHandler(eventHandler);
        }
        eventHandler.removeHandler(playerHandler);
    }

    /**
     * Subclass hook called after the switch for every message that was not dropped, including
     * messages the switch already handled.
     */
    protected void handleExtraMessage(Message msg) {

    }

    private void checkMediaPath(String path) {
        if (StringUtils.isEmpty(path)) {
            return;
        }
    }

    /**
     * Subclass hook driven by message 4097.
     */
    protected void onPlaybackTick() {

    }

    /**
     * Maps a result code to a final player state: any nonzero value, such as the -1 the error case
     * passes, gives PLAYER_ERR, and 0 gives PLAYER_END. The extras are ignored here. After release
     * has nulled the player, the method does nothing.
     */
    public void handlePlayerResult(int result, Bundle extras) {
        if (mediaPlayerLib != null) {
            if (result != 0) {
                mediaPlayerLib.setState(AbsMediaPlayer.PlayerState.PLAYER_ERR);
            } else {
                mediaPlayerLib.setState(AbsMediaPlayer.PlayerState.PLAYER_END);
            }
        }
    }

    protected WeakHandler<AbsPlayerActivity> playerHandler = new WeakHandler<AbsPlayerActivity>(this) {
        @Override
        public void handleMessage(android.os.Message msg) {
            // Once destroyed is set, messages are dropped entirely, and handleExtraMessage is not
            // called either.
            if(destroyed){
                return;
            }
            switch (msg.what) {
                case 4097:
                    onPlaybackTick();
                    break;
                case EventHandler.MediaPlayerEndReached:
                    // The instanceof test also excludes a null controller. The play icon reappears
                    // only when a local controller is not cycling (cycleMode 0).
                    if (mediaCtrl instanceof LocalMediaController && ((LocalMediaController) mediaCtrl).cycleMode == 0) {
                        playPauseIcon.setVisibility(View.VISIBLE);
                    }
                    if(mediaCtrl != null&&!mediaCtrl.isLiveStream()){
                        Logger.info(TAG,"isPlayBackVideoOut = false");
                        playBackVideoOut = false;
                    }
                    break;
                case 4098:
                    if(mediaCtrl != null&&!mediaCtrl.isLiveStream()){
                        Logger.info(TAG,"isPlayBackVideoOut = false");
                        playBackVideoOut = false;
                    }
                    break;
                case EventHandler.MediaPlayerEncounteredError:
                    waitting_text.setText(R.string.player_playing_err);
                    Bundle bundle = null;
                    // Extras are taken only when the message carries a Bundle; anything else
                    // passes null to handlePlayerResult.
                    if (msg.obj != null && msg.obj instanceof Bundle) {
                        bundle = (Bundle) msg.obj;
                    }
                    handlePlayerResult(-1, bundle);
                    if(mediaCtrl != null&&!mediaCtrl.isLiveStream()){
                        Logger.info(TAG,"isPlayBackVideoOut = false");
                        playBackVideoOut = false;
                    }
                    break;
                case 274:
                    if (!keepLoading) {
                        loadingView.setVisibility(View.GONE);
                    }
                    if(mediaCtrl != null&&!mediaCtrl.isLiveStream()){

                        Logger.info(TAG,"isPlayBackVideoOut = true");
                        playBackVideoOut = true;
                    }
                    break;
                case 0:
                    loadingView.setVisibility(View.GONE);
                    // Only a live player shows its controls once the first frame message (0) hides
                    // the loading overlay.
                    if(getOwner()!=null&&(getOwner() instanceof LivePlayerActivity)){

                        mediaCtrl.show();
                    }
                    if(mediaCtrl != null&&!mediaCtrl.isLiveStream()){
                        Logger.info(TAG,"isPlayBackVideoOut = true");
                        playBackVideoOut = true;
                    }
                    break;
                case 2:
                    // hide the capture thumbnail
                    if(captureImage != null){
                        captureImage.setImageBitmap(null);
                        captureImage.setVisibility(View.GONE);
                    }
                    break;
                // Message 9 closes the page; onDestroy removes any pending copy.
                case 9:
                    finish();
                    break;
                default:
                    break;
            }
            handleExtraMessage(msg);
        }
    };

    /**
     * Shows a capture thumbnail decoded into a square box, since the width dimension is used for
     * both sides. The file path is stored as the view tag, so the click handler in setupControls
     * can open the full image later.
     */
    public void showSnapshot(String path) {
        captureImage.setVisibility(View.VISIBLE);
        captureImage.setTag(path);
        captureImage.setImageBitmap(ImageUtils.decodeScaled(path, 
                    getResources().getDimensionPixelSize(R.dimen.capture_thumb_width),
                    getResources().getDimensionPixelSize(R.dimen.capture_thumb_width)));
        if (playerHandler != null) {
            // Message 2 hides and clears the thumbnail after 5000 ms. A newer capture replaces
            // any earlier pending hide.
            playerHandler.removeMessages(2);
            playerHandler.sendEmptyMessageDelayed(2, 5000);
        }
    }

    /**
     * Installs the tap and visibility handlers; it is called once from onCreate, after the
     * controller exists.
     */
    private void setupControls() {
        mediaCtrl.addListener(new PlayerOverlayController.VisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean isVisible) {
                if (DisplayUtils.isTablet() && !isVisible) {

                }
            }
        });
        surfaceView.setOnSingleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the video toggles the controls. Hiding happens only while the
                // controller is enabled, but showing always happens.
                if (mediaCtrl != null) {
                    if (mediaCtrl.isShowing()) {
                        if (mediaCtrl.isEnabled()) {
                            mediaCtrl.hide(true);
                        }
                    } else {
                        mediaCtrl.show();
                    }
                }
            }
        });
        captureImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The capture path is read back from the tag that showSnapshot stored.
                String destPaths = (String)v.getTag();
                // Opens the image pager with a one-element path array starting at index 0.
                Intent intent = new Intent(AbsPlayerActivity.this,ImagePagerActivity.class);
                String[] photoPaths = new String[1];
                photoPaths[0] = destPaths;
                intent.putExtra("imgs_extr", photoPaths);
                intent.putExtra("img_pos", 0);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Calls start on the player on every configuration change, not only on rotation.
        if (mediaPlayerLib != null)
            mediaPlayerLib.start();

        if(this instanceof LivePlayerActivity) {
            // Only live players forward orientation. Any orientation other than portrait,
            // including undefined, is treated as landscape.
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                // 竖屏
                surfaceView.onOrientationChanged(false, newConfig);
            } else {
                // 横屏
                surfaceView.onOrientationChanged(true, newConfig);
            }
            playerFrame.onOrientationChanged(newConfig);
        }

        boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        Logger.info(TAG, "onConfigurationChanged isLandscape = " + isLandscape);
    }

    @Override
    public void onDestroy() {
        // release runs first, so the player is stopped and handlers are unregistered before the
        // views below are torn down.
        super.onDestroy();
        release();
        // One try block covers all the teardown steps, so an exception in one step is logged and
        // skips the steps after it.
        try {
            if (playerHandler != null) {
                playerHandler.removeMessages(2);
                playerHandler.removeMessages(9);
                // Clears pending messages as well as the explicit hide-thumbnail (2) and finish
                // (9) ones, so none fire after destruction.
                playerHandler.clearMessages();
            }
            if (mediaCtrl != null) {
                mediaCtrl.release();
            }
            if (mapView != null) {
                mapView.release();
                // Nulled so the later onPause, onLowMemory and onSaveInstanceState guards skip the
                // released map.
                mapView = null;
            }
            if (playerFrame != null) {
                playerFrame.pause();
            }
            if(this instanceof LivePlayerActivity) {
                surfaceView.onOrientationChanged(false, null);
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * 释放能播放器 相应资源，停止 播放等操作
     */
    public void release() {
        Logger.info(TAG, "release...");
        try {
            if (mediaPlayerLib != null) {
                Logger.info(TAG, "player mLib stop.");
                try {
                    // Calls prepare on the player before release. Its exceptions are caught
                    // separately, so release and the nulling of the field still run.
                    mediaPlayerLib.prepare();
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
                mediaPlayerLib.release();
                // Nulling makes a repeated call skip the player part, while the handler
                // unregistration still runs.
                mediaPlayerLib = null;
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        // Kept in its own try so the handlers are removed even when releasing the player threw.
        try {
            unregisterHandler();
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if(this instanceof LivePlayerActivity){

                }
                Converter converter = new Converter() {
                    @Override
                    public Object convert(Object result) {
                        if((boolean)result){
                            mediaCtrl.hide(true);
                            finish();
                        }
                        return null;
                    }
                };
                // When hideWithCallback returns true, the page finishes at once. Otherwise the
                // converter finishes it later, if the callback reports true. Back is always
                // consumed, so the parent class never sees it.
                if (mediaCtrl.hideWithCallback(true,converter)) {
                    finish();
                }
                handled = true;
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    /**
     * Closes the player for its controller (title back, back key): right away when immediate,
     * otherwise after the controls' hide animation, as the back key in onKeyDown does. The
     * controller's seek flag needs no work here: the position is not carried back.
     */
    public void finishPlayer(boolean immediate, boolean useSeek) {
        // With no controller there is no hide callback to wait for, so a null controller also
        // finishes at once.
        if (immediate || mediaCtrl == null) {
            finish();
            return;
        }
        if (mediaCtrl.hideWithCallback(true, new Converter() {
            @Override
            public Object convert(Object result) {
                if ((boolean) result) {
                    finish();
                }
                return null;
            }
        })) {
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hides the controls with false passed to hide when the page stops, unlike the hide(true)
        // used for taps and back.
        if (mediaCtrl.isEnabled())
            mediaCtrl.hide(false);
    }

    @Override
    public void onPause() {
        Logger.info(TAG, "onPause");
        super.onPause();
        // Unregisters the handler first so no playback events reach a paused page.
        unregisterHandler();
        if (mapView != null) {
            mapView.onPauseMap();
        }
        playerFrame.hideMap();
        if(this instanceof LivePlayerActivity) {
            // Resets a live player's surface to portrait layout while paused; onResume restores
            // landscape if needed.
            surfaceView.onOrientationChanged(false, null);
        }
    }

    @Override
    public void onResume() {
        Logger.info(TAG, "onResume");
        super.onResume();
        registerHandler();
        if (mapView != null) {
            mapView.onResume();
        }
        playerFrame.refreshFrame();
        // Only landscape is reapplied on resume; portrait relies on the reset done in onPause.
        Configuration newConfig = this.getResources().getConfiguration();
        if (newConfig != null && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            surfaceView.onOrientationChanged(true, newConfig);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
        }
        if (playerFrame != null) {
            // On low memory, the frame layout is told to resume.
            playerFrame.resume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
        }
        if (playerFrame != null) {

        }
    }


    public void exitFullScreen(){
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Clears FLAG_FULLSCREEN by masking it out of the current flags and leaves the other
        // window flags untouched. FLAG_LAYOUT_NO_LIMITS is then cleared as well, though
        // enterFullScreen never sets it.
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    public void enterFullScreen(){
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    //显示遮罩
    public void setCoverImage(boolean visible,String coverImage,String coverImageUrlAppend,int width,int height){
        // Does nothing until the surface view and its cover image view exist. When visible is
        // false, the image arguments are ignored and the cover is just hidden.
        if(surfaceView != null && surfaceView.coverImageView != null){
            if(visible){
                // Builds a sized image URL from width and height before loading, with the append
                // string passed alongside.
                coverImage = ImageUrlUtils.getImgUrl(coverImage,width,height);
                surfaceView.coverImageView.setImageUrl(coverImage,coverImageUrlAppend);
            }
            surfaceView.coverImageView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
