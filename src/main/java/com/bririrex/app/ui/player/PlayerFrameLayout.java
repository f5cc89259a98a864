/*
 * Hosts every view drawn over the player picture and decides which of them is shown, how the video
 * surface shares the screen with the map, and which child fills the system windows. Child views
 * are looked up on the first layout pass. Until then, setFrameMode and updateFrame only store
 * their arguments, and initViews applies them once the children exist. updateFrame is the central
 * step: it keeps the GPS state only in mode 2, picks content modes from the state count and the
 * orientation, then passes the state to the media controller and the child views. updateOsdShow
 * and updateFrame together decide the sport view's visibility through the Boolean stored in its
 * tag.
 */
package com.bririrex.app.ui.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.gps.model.GpsCounter;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerView;
import com.bririrex.app.ui.helper.DisplayUtils;

import java.util.HashSet;

import org.videolan.libvlc.Util;

/**
 * 所有需要显示在播放画面上面的内容的容器
 */
public class PlayerFrameLayout extends FrameLayout{
    private PlayerMediaController mediaCtrl;

    public FrameSurfaceView surfaceView;
    private FrameMapView mapView;
    private FrameHorizontalShowView horizontalShowView;
    public FrameVerticalShowView verticalShowView;
    protected SportHandlerView sportView;
    PlayerStatusRelativeLayout statusLayout;
    private MediaCtrlLineLayouter controlLayouter;
    /**
     * Filled with the surface and map views when the children are first looked up; the code shown
     * here only adds to it.
     */
    private HashSet<Object> osdViews = new HashSet<>();

    private boolean inited;
    /**
     * Last state accepted by updateFrame; it is null whenever frameMode is not 2.
     */
    private GpsCounter frameState;
    /**
     * Starts as true in every constructor until the first layout reads the real orientation; after
     * that only onOrientationChanged updates it.
     */
    private boolean landscape;
    /**
     * When false, the sport view is set to GONE in both updateOsdShow and updateFrame.
     */
    protected boolean sportEnabled = true;
    private boolean osdShow;
    /**
     * Device whose model type decides the GPS-info and OSD behaviour; null is handled like a
     * device whose type is not 1.
     */
    private Device curOprDevice;
    /** 播放器标题（可为空），LivePlaybackController 同步标题文字 */
    public TextView titleView;
    /** "更多"菜单的显示者（由播放界面设置） */
    public MenuCallback menuCallback;

    public interface MenuCallback {
        void showMoreMenu(boolean show, boolean userVideo);
    }
    /** 画质/画面模式菜单的显示者（由播放界面设置） */
    public MenuView menuView;

    public interface MenuView {
        void showQualityMenu(int quality);
        void showDisplayModeMenu(int displayMode);
        void hide();
    }

    /**
     * Mode 2 is the only mode that keeps the GPS state and can show dial info; modes 0 and 1 hide
     * the GPS info, and any other value leaves visibility unchanged.
     */
    private int frameMode = 0;
    public PlayerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        landscape = true;
        inited = false;
    }

    public PlayerFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        landscape = true;
        inited = false;
    }

    public PlayerFrameLayout(Context context) {
        super(context);
        landscape = true;
        inited = false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // initViews runs on every layout pass but only does work the first time.
        super.onLayout(changed, left, top, right, bottom);
        initViews(getContext());
    }

    @SuppressLint("NewApi")
    private void initViews(Context context) {
        // The order matters here: inited must be true before setFrameMode and updateFrame run, or
        // both return early and the mode and state stored before layout would never be applied.
        if(!inited) {
            // The orientation read here replaces the default of true set by the constructors.
            landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

            surfaceView = (FrameSurfaceView) findViewById(R.id.surface_view_lay);
            mapView = (FrameMapView) findViewById(R.id.map_view_lay);
            horizontalShowView = (FrameHorizontalShowView) findViewById(R.id.horizontal_show_view);
            verticalShowView = (FrameVerticalShowView) findViewById(R.id.vertical_show_view);
            statusLayout = (PlayerStatusRelativeLayout)findViewById(R.id.status_view);
            controlLayouter = (MediaCtrlLineLayouter) findViewById(R.id.control_surface_view);
            osdViews.add(surfaceView);
            osdViews.add(mapView);

            inited = true;
            setFrameMode(frameMode);
            updateFrame(frameState);
        }
    }

    public void inflateSportView() {
        // The stub is inflated only once; later calls do nothing. Until it is inflated, sportView
        // is null and every sport-view step below is skipped.
        if(sportView == null) {
            ViewStub sportStub = (ViewStub)findViewById(R.id.sport_view_lay_stub);
            sportStub.inflate();
            sportView = (SportHandlerView) findViewById(R.id.sport_view_lay);
        }
    }

    public void setMediaCtrl(PlayerMediaController mediaCtrl) {
        this.mediaCtrl = mediaCtrl;
        // Registers this layout back on the controller, so the argument must not be null.
        this.mediaCtrl.setPlayerFrameLayout(this);
    }

    /**
     * 根据模式，确定哪些控件要隐藏
     */
    public void setFrameMode(int mode) {
        // The mode is stored even before the children exist, so that initViews can apply it later.
        this.frameMode = mode;
        if (!inited) {
            return;
        }

        if (frameMode == 0) {
            horizontalShowView.setGpsInfoVisibility(false);
            surfaceView.setGpsInfoVisibility(false);
        } else if (frameMode == 1) {
            horizontalShowView.setGpsInfoVisibility(false);
            surfaceView.setGpsInfoVisibility(false);
        } else if (frameMode == 2) {
            // In mode 2, a device whose model maps to type 1 never shows GPS info; other devices
            // follow the config flag isShowPlayerDial.
            if(curOprDevice != null && DeviceUtils.getDeviceType(curOprDevice.model) == 1) {
                horizontalShowView.setGpsInfoVisibility(false);
                surfaceView.setGpsInfoVisibility(false);
            }else {
                horizontalShowView.setGpsInfoVisibility(SdkCore.getInstance().dataMgr.config.isShowPlayerDial);
                surfaceView.setGpsInfoVisibility(SdkCore.getInstance().dataMgr.config.isShowPlayerDial);
            }
        }
    }

    public void updateOsdShow(boolean show) {
        this.osdShow = show;
        Logger.info("PlayerFrameLayout", "updateFrameOsdShow:"+show+" "+curOprDevice);
        // Here the type comes from the root device's model. For any device other than type 1,
        // osdShow hides the horizontal bar and sets the preview state; type 1 devices keep the OSD
        // visible and toggle the sport view instead.
        if(curOprDevice == null || DeviceUtils.getDeviceType(curOprDevice.getRootDevice().model) != 1) {
            if(horizontalShowView != null) {
                horizontalShowView.setHidden(osdShow);
            }
            if(surfaceView != null) {
                surfaceView.setPreviewState(osdShow);
            }
        }
        //型号类型为1的设备，OSD始终显示
        else{
            if(sportView != null) {
                if(SdkCore.getInstance().dataMgr.config.isShowPlayerDial) {
                    // With no controller, the stream is treated as live, which keeps the sport
                    // view hidden.
                    boolean isLiveStream = mediaCtrl == null ? true:mediaCtrl.isLiveStream();
                    sportView.setSportType(1);
                    //其他的情况是在横屏，非直播的情况下，固定显示
                    boolean bViewSh = !sportEnabled ? false : (show ? false : landscape ? (isLiveStream ? false:true) : false);
                    sportView.setVisibility(bViewSh?VISIBLE:GONE);
                    // Records the last show flag so that updateFrame does not show the sport view
                    // again while the OSD is up.
                    sportView.setTag(show);
                }else{
                    sportView.setVisibility(GONE);
                }
            }
            if(horizontalShowView != null) {
                horizontalShowView.setHidden(false);
            }
            if(surfaceView != null) {
                surfaceView.setPreviewState(false);
            }
        }
    }

    /**
     * 根据状态及横竖屏更新各个控件
     */
    public void updateFrame(GpsCounter frameState) {
        if(frameState != null) {
            Logger.info("PlayerFrameLayout", "updateFrameView "+frameMode+" "+inited+" "+frameState.count);
        }

        // Outside mode 2 the state is dropped, so every later branch treats the frame as having no
        // GPS state.
        this.frameState = frameMode == 2 ? frameState : null;

        // Runs before the inited check; the method returns on its own if the children are not
        // ready.
        updateFitsSystemWindows();

        if(!inited) {
            return;
        }

        // Counts 0 and 3, or no state, mean no map. In landscape the video is full screen. In
        // portrait it takes the top half and the map stays INVISIBLE, so it keeps its space. When
        // GlobalConfig.isBeltetixCar() is true, the video is full screen in both orientations.
        if(this.frameState == null || this.frameState.count == 0 || this.frameState.count == 3) {
            if (GlobalConfig.isBeltetixCar()){
                mapView.setVisibility(View.GONE);
                surfaceView.setContentMode(AbsFrameView.ContentMode.full);
            }else {
                mapView.setVisibility(landscape ? View.GONE : View.INVISIBLE);
                surfaceView.setContentMode(landscape ? AbsFrameView.ContentMode.full:AbsFrameView.ContentMode.half_top);
            }
        }
        else if(this.frameState.count == 1 || this.frameState.count == 2) {
            if (landscape) {
                mapView.setVisibility(View.GONE);
                surfaceView.setContentMode(AbsFrameView.ContentMode.full);
            } else {
                mapView.setVisibility(View.VISIBLE);
                surfaceView.setContentMode(AbsFrameView.ContentMode.half_top);
                mapView.setContentMode(AbsFrameView.ContentMode.half_bottom);
            }
        }
        // The state is passed on after the layout step, even when it is null.
        mapView.updateGpsStatus(this.frameState);
        horizontalShowView.updateGpsIcon(this.frameState);

        if(mediaCtrl != null) {
            mediaCtrl.onStatusChanged(this.frameState, landscape);
        }
        verticalShowView.updateState(this.frameState, landscape);
        horizontalShowView.updatePlayStatus(this.frameState, landscape);
        surfaceView.onPlayStatus(this.frameState, landscape);
        if(sportView != null) {
            if (landscape) {
                if(SdkCore.getInstance().dataMgr.config.isShowPlayerDial) {
                    // A null or false tag means the OSD is not showing, so the sport view may
                    // appear; while the tag is true, the visibility set by updateOsdShow is left
                    // alone.
                    if (sportView.getTag() == null || (!(Boolean) sportView.getTag())) {
                        boolean isLiveStream = mediaCtrl == null ? true : mediaCtrl.isLiveStream();
                        sportView.setVisibility(sportEnabled ? (isLiveStream ? GONE : VISIBLE) : GONE);
                    }
                }else{
                    sportView.setVisibility(GONE);
                }

                // In landscape, the sport view is sized to the full display metrics.
                DisplayMetrics outMetrics = DisplayUtils.getDisplayMetrics(getContext());
                sportView.setViewWidthAndHight(outMetrics.widthPixels, outMetrics.heightPixels);
                //横屏固定好
                sportView.setFixationView(true);
            } else{
                sportView.setVisibility(GONE);
            }
        }
    }

    /**
     * onUIThread为true时通过handler投递更新，否则直接更新
     */
    public void updateFrameDelayed(final GpsCounter frameState, boolean onUIThread) {
        // When true, the update is posted to uiHandler and runs later. The state is captured as a
        // final variable, and pause drops posts that have not run yet.
        if(onUIThread) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateFrame(frameState);
                }
            });
        } else{
            updateFrame(frameState);
        }
    }

    /**
     * 根据状态调整系统窗口填充，只让一个子控件填充系统窗口
     */
    private void updateFitsSystemWindows() {
        // Only one child gets fitsSystemWindows set to true. Every other child also has its
        // padding reset to zero, so inset padding from an earlier choice does not stay. Example:
        // count 1 in portrait picks verticalShowView, while landscape or a state with no map picks
        // controlLayouter.
        if(!Util.isICSOrLater() || !inited) {
            return;
        }
        ViewGroup vg = controlLayouter;
        if(frameState == null || frameState.count == 0 || frameState.count == 3) {
            vg = controlLayouter;
        }
        //横屏时用横屏控件，竖屏时用竖屏控件填充系统窗口
        else if(frameState.count == 1 || frameState.count == 2) {
            vg = landscape ? controlLayouter : verticalShowView;
        }

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if(child.equals(vg)) {
                child.setFitsSystemWindows(true);
            } else{
                child.setFitsSystemWindows(false);
                child.setPadding(0, 0, 0, 0);
            }
        }
    }

    /**
     * Handler used to post delayed frame updates; pause clears its pending messages.
     */
    public WeakHandler<PlayerFrameLayout> uiHandler = new WeakHandler<PlayerFrameLayout>(this){
    };

    @Override
    @SuppressLint("NewApi")
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mediaCtrl != null) {
            mediaCtrl.onConfigChanged(newConfig);
        }

        // Live controllers also schedule their auto-hide again after the configuration change.
        if(mediaCtrl instanceof LiveMediaController) {
            ((LiveMediaController) mediaCtrl).scheduleHide();
        }
    }

    public void hideMap() {
        // Calls onBeforeContentModeChange; refreshFrame later re-runs updateFrame and then calls
        // onContentModeChanged.
        if (mapView != null) {
            mapView.setVisibility(GONE);
            mapView.onBeforeContentModeChange();
        }
    }

    public void refreshFrame(){
        updateFrame(frameState);
        if (mapView != null) {
            mapView.onContentModeChanged();
        }
    }

    public void pause(){
        // Only runs after the children have been looked up, since they are null before that.
        // Pending posted updates are cleared first, so none of them runs on the released views.
        if(inited) {
            uiHandler.clearMessages();
            surfaceView.release();
            mapView.release();
            horizontalShowView.release();
            verticalShowView.release();
        }
    }

    public void onViewChanged(View view) {
    }

    public void resume(){
        if (mapView != null) {
            mapView.onResume();
        }
    }

    public void onOrientationChanged(Configuration newConfig) {
        boolean landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        // The local variable shadows the field; the frame is updated again only when the
        // orientation really changes.
        if (this.landscape != landscape) {
            this.landscape = landscape;
            updateFrame(frameState);
        }
    }

    public void setCurOprDevice(Device device) {
        this.curOprDevice = device;
    }
}
