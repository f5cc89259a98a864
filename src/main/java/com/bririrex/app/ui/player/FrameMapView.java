/*
 * Drives a map panel on the player screen. It shows a GPS track loaded from a file or built live,
 * with a marker for each typed track point, and moves the camera to the playback position. It also
 * hosts a sport detail fragment that slides in, and a strip listing shared users. initView binds
 * the views and the map adapter, centres the map on the best known location and starts in compass
 * mode; the mode button then cycles through the tracking modes. The track methods share
 * trackOverlay, trackLiveCache, markerMap and pendingMarkers, and the host forwards map lifecycle
 * calls through onCreateMap, onResume, onPauseMap and release.
 */
package com.bririrex.app.ui.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.fennera.gazer.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.gps.model.GpsCounter;
import com.bririrex.app.sdk.bz.gps.model.GpsRmcInfo;
import com.bririrex.app.sdk.bz.gps.model.GpsTrack;
import com.bririrex.app.sdk.bz.gps.model.VLocationInfo;
import com.bririrex.app.sdk.map.BaseMapAdapter;
import com.bririrex.app.sdk.map.MapConfig;
import com.bririrex.app.sdk.map.coord.MapUtils;
import com.bririrex.app.sdk.bz.j.error.OverlayException;
import com.bririrex.app.sdk.map.baidu.GoogleMapAdapter;
import com.bririrex.app.sdk.bz.cluster.CameraState;
import com.bririrex.app.sdk.bz.cluster.MarkerWrapper;
import com.bririrex.app.sdk.bz.cluster.PolylineOptionsBuilder;
import com.bririrex.app.sdk.bz.cluster.PolylineWrapper;
import com.bririrex.app.sdk.bz.cluster.VLatLng;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.settings.PreferenceHelper;
import com.bririrex.app.sdk.utils.CancelableTimer;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.fragment.PlayerSportDetailVerticalfragment;
import com.bririrex.app.ui.widget.CircleNetworkImageView;
import com.bririrex.app.ui.widget.PopupHelper;
import com.bririrex.app.ui.widget.VHorizontalListView;
import com.bririrex.app.ui.widget.VMapView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;

/**
 * 播放器地图
 */
@SuppressLint("InflateParams")
public class FrameMapView extends AbsFrameView<View> {
    private static final String TAG = "FrameMapView";
    
    /**
     * Holds the context passed to initView. showFirstUseTip only goes on when it is a resumed
     * AbsActionbarActivity that is not finishing.
     */
    private Context context2;
    private ImageView locationModeBtn,gpsStatusView,moreBtn;
    private FrameLayout fragmentArea;
    
    // 地图管理类
    private BaseMapAdapter mapAdapter;
    private VMapView  mapView;
    private View mapContainer;
    /**
     * Current tracking mode. initView sets it to COMPASS before the first setTrackMode, so NORMAL
     * here is never applied at start-up; setContentMode forces FOLLOWING for the small and hidden
     * modes.
     */
    private MapConfig.TrackMode mapMode = MapConfig.TrackMode.NORMAL;
    /**
     * At most one tip timer exists at a time, because startTipTimer cancels any earlier one first.
     */
    private CancelableTimer tipTimer;
    // 更多
    private boolean isOpening = false;
    private PopupWindow tipPopup;
    /**
     * Loaded from preferences in initView. It is cleared and saved as false when the tip is shown,
     * so the tip appears at most once while that preference stays false.
     */
    private boolean showFirstUseTip = true;
    /**
     * Written by updateGpsStatus. It reaches moreBtn only when the handler processes message 0x42,
     * and it also gates the first-use tip.
     */
    private boolean moreVisible = true;
    // 标志
    private boolean unusedFlag = false;
    /**
     * True only while the mode-button click handler runs.
     */
    private boolean isSwitchingMode = false;
    /**
     * True only while moveToLocation runs; the finally block resets it even on early return or
     * exception.
     */
    private boolean isLocating = false;
    
    /**
     * trackLiveCache is the live polyline, created once by setTrackByLiveCache and extended by
     * setFollowLocation. trackOverlay is the file-track polyline, which setTrackByFile removes and
     * rebuilds on each call.
     */
    private PolylineWrapper trackLiveCache,trackOverlay;
    
    private AbsActionbarActivity activity;
    private PlayerMediaController mediaCtrl;
    private PlayerSportDetailVerticalfragment sportDetailFragment;
    
    public MKOfflineMap offlineMap = null;
    
    private RelativeLayout shareUserLayout;
    private TextView userStatisticsText;
    private VHorizontalListView shareUserList;
    private ShareUserAdapter shareUserAdapter;
    /**
     * 运动信息
     */
    private GpsTrack sportInfo;
    
    // 2: 关闭提示弹窗; 0x42: 刷新“更多”按钮的显示
    WeakHandler<FrameMapView> uiHandler = new WeakHandler<FrameMapView>(this) {
        @Override
        public void handleMessage(Message msg) {
            // The tip timer fires on its own thread and only sends message 2, so the popup is
            // dismissed here on the handler's thread. Exceptions from dismissing are logged, not
            // thrown.
            if (msg.what == 2) {
                try {
                    if (tipPopup.isShowing()) {
                        tipPopup.dismiss();
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            } else if (msg.what == 0x42) {
                // moreVisible is read when the message is handled, not when it is sent, so several
                // quick updateGpsStatus calls end with the latest value.
                if (moreVisible) {
                    moreBtn.setVisibility(View.VISIBLE);
                } else {
                    moreBtn.setVisibility(View.GONE);
                }
            }
        }
    };
    
    /**
     * Each constructor forwards to AbsFrameView with -1 as the last argument. No view or map setup
     * happens here; that waits for initView.
     */
    @SuppressWarnings("unused")
    public FrameMapView(Context context) {
        super(context, -1);
    }
    public FrameMapView(Context context, AttributeSet attrs) {
        super(context, attrs, -1);
    }
    public FrameMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, -1);
    }
    
    /**
     * Must run before any other method that touches mapAdapter or the bound views, since all of
     * them are assigned here. The content view must be a VMapView. The bundle argument is not
     * used.
     */
    public void initView(Context context, Bundle bundle) {
        context2 = context;
        // Set before initMapLocation so the first setTrackMode call applies compass mode, which
        // matches the icon set at the end of this method.
        mapMode = MapConfig.TrackMode.COMPASS;
        
        mapView = (VMapView)getContentView();
        mapAdapter = mapView.getAdapter();
        mapContainer = mapAdapter.getMapView();
        
        locationModeBtn = (ImageView) findViewById(R.id.location_mode_btn);
        gpsStatusView = (ImageView)findViewById(R.id.gps_status_iv);
        moreBtn = (ImageView)findViewById(R.id.iv_sport_more);
        fragmentArea = (FrameLayout)findViewById(R.id.fragment_area_rl);
        
        // Defaults to true, so on first use the tip is shown once the conditions in
        // showFirstUseTip hold.
        showFirstUseTip = (Boolean) PreferenceHelper.getValue("app_first_use_player_detail_view_tagboolean", Boolean.valueOf(true));
        // 共享用户
        shareUserLayout = (RelativeLayout)findViewById(R.id.dinbo_user_info_layout);
        userStatisticsText = (TextView)findViewById(R.id.user_statistics_num);
        shareUserList = (VHorizontalListView) findViewById(R.id.horizontal_list_share_user);
        shareUserList.listView.setVerticalScrollBarEnabled(false);
        shareUserList.listView.setHorizontalScrollBarEnabled(false);
        shareUserAdapter = new ShareUserAdapter();
        shareUserList.setAdapter(shareUserAdapter);
        
        // Needs mapAdapter, so it must come after the adapter is taken from mapView above.
        initMapLocation();

        refreshShareUserCount();
        
        // half_bottom is neither small_right_top nor hide, so setContentMode enables the map,
        // shows the mode button and leaves mapMode as COMPASS.
        this.setContentMode(ContentMode.half_bottom);
        
        mapAdapter.setCompassEnabled(false);
        // 显示交通
        mapAdapter.setTrafficEnabled(false);
        mapAdapter.setScrollEnabled(true);
        // 地图指南针
        mapAdapter.setCompassVisible(false);
        locationModeBtn.setImageResource(R.drawable.mapmode_sel_compass);
        bindClickListeners();
    }
    
    /**
     * The two branches differ only in the starting zoom: 16 for Google maps and 17 otherwise. Each
     * then applies the current tracking mode and calls moveToLocation with 0 as the second
     * argument.
     */
    private void initMapLocation(){
        // 初始化地图状态
        VLatLng curLocation = getShowFirstLocation();
        Logger.info(TAG, "initMapFirstStutas GlobalConfig.IS_GOOGLE_MAP = " + GlobalConfig.googleMap);
        if (GlobalConfig.googleMap) {
            mapAdapter.setCenter(curLocation, 16.0f, 1);
            mapAdapter.setTrackMode(mapMode, true, null);
            moveToLocation(curLocation, 0.0f);
        }else{
            mapAdapter.setCenter(curLocation, 17.0f, 1);
            mapAdapter.setTrackMode(mapMode, true, null);
            moveToLocation(curLocation, 0.0f);
        }
    }
    
    /**
     * Tries three sources in order. First a location-manager fix, if it is valid. Next the GPS
     * record built from the connected device's root file path, if its valid flag is set. Last
     * MapConfig.DEFAULT_CENTER. For example, with no fix and no connected device, the default
     * centre is returned.
     */
    protected VLatLng getShowFirstLocation(){
        VLatLng curLocation = null;
        VLocationInfo mapGps = SdkCore.getInstance().locationMgr.getLocation(0);
        //当前坐标
        if (mapGps != null) {
            curLocation = mapGps.toGpsInfo();
            if(curLocation.isValid())
                return curLocation;
        }

        //内置gps
        Device header = SdkCore.getInstance().deviceMgr.getCurConnectDev();
        if (header != null) {
            GpsRmcInfo gpsRmcInfo = new GpsRmcInfo(header.getRootDevice().filePath);
            if(gpsRmcInfo.valid)
                return gpsRmcInfo.toLocation();
        }

        //默认地图点
        curLocation = MapConfig.DEFAULT_CENTER;
        return curLocation;
    }   
       
    /**
     * Replaces any pending timer with a one-shot task that fires after 5000 ms. The task does not
     * touch views; it only sends message 2 for the handler to dismiss the popup.
     */
    private void startTipTimer() {
        cancelTipTimer();
        
        //启动5秒关闭提示的定时器
        tipTimer = new CancelableTimer("more_tip_timer");
        tipTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                uiHandler.sendEmptyMessage(2);
            }
        }, 5000);
    }
    
    /**
     * Cancels and purges the timer, then clears the field so the next startTipTimer builds a new
     * one. Calling it with no timer does nothing.
     */
    private void cancelTipTimer() {
        if (tipTimer != null) {
            tipTimer.cancel();
            tipTimer.purge();
            tipTimer = null;
        }
    }
    
    /**
     * Runs 2 s after onContentModeChanged. It checks both moreBtn's real visibility and
     * moreVisible, because the button's visibility is updated later through the handler.
     */
    private void showFirstUseTip() {
        if (context2 == null || !(context2 instanceof AbsActionbarActivity) ||((AbsActionbarActivity)context2).isFinishing()
            || !((AbsActionbarActivity)context2).isActivityResumed()) {
            return;
        }
        if (showFirstUseTip && moreBtn.getVisibility() == View.VISIBLE && moreVisible) {
            showFirstUseTip = false;
            // The flag is saved before the popup is built, so a failure while showing still stops
            // the tip from appearing again.
            PreferenceHelper.putValue("app_first_use_player_detail_view_tagboolean", false);
            View view = View.inflate(context2, R.layout.sport_player_detail_view_tip, null);
            tipPopup = new PopupHelper().showBelowAnchor(context2, moreBtn, view, 0);
            
            //定时关闭
            startTipTimer();
        }
    }
    
    /**
     * Maps the counter to the status icon. A null counter or a count of 0 or 3 hides both the icon
     * and the more button. A count of 1 shows the disabled icon. Any other count, for example 2,
     * shows the normal icon. In the last two cases the more button is shown.
     */
    public void updateGpsStatus(GpsCounter counter) {
        if (counter == null || counter.count == 0 || counter.count == 3) {
            gpsStatusView.setVisibility(View.GONE);
            moreVisible = false;
        }else if (counter.count == 1) {
            moreVisible = true;
            gpsStatusView.setVisibility(View.VISIBLE);
            gpsStatusView.setImageResource(R.drawable.gps_status_disable);
        }else {
            moreVisible = true;
            gpsStatusView.setVisibility(View.VISIBLE);
            gpsStatusView.setImageResource(R.drawable.gps_status_nor);
        }
        updateMoreButton();
    }
    
    /**
     * Only queues message 0x42; the handler applies moreVisible to moreBtn when the message is
     * processed.
     */
    private void updateMoreButton() {
        uiHandler.sendEmptyMessage(0x42);
    }
    
    //更新数据
    public void setSportInfo(GpsTrack info) {
        this.sportInfo = info;
        if (this.sportDetailFragment != null && sportDetailFragment.isVisible()) {
            this.sportDetailFragment.setSources(info, mediaCtrl);
        }
    }
    //更新播控对象
    public void setMediaCtrl(PlayerMediaController ctrl) {
        this.mediaCtrl = ctrl;
        if (this.sportDetailFragment != null) {
            this.sportDetailFragment.setPlayerState(ctrl);
        }
    }
    /**
     * The activity supplies the fragment manager and animation context, so it must be set before
     * the more button is clicked or the fragment is closed.
     */
    public void setmActivity(AbsActionbarActivity activity){
        this.activity = activity;
    }
    
    /**
     * 创建运动详情fragment
     */
    private void createSportDetailFragment() {
        // The new fragment captures sportInfo and mediaCtrl as they are now. Its close callback
        // routes to removeSportDetailFragment, which clears this field.
        sportDetailFragment = new PlayerSportDetailVerticalfragment(this.sportInfo, this.mediaCtrl);
        sportDetailFragment.setCloseListener(new PlayerSportDetailVerticalfragment.CloseListener() {
            @Override
            public void onClose() {
                removeSportDetailFragment();
            }
        });
    }

    @Override
    public void setContentMode(ContentMode mode) {
        if (mode == ContentMode.small_right_top || mode == ContentMode.hide) {
            // 地图放大缩小
            mapAdapter.setEnabled(false);
            
            locationModeBtn.setImageResource(R.drawable.mapmode_sel_follow);
            locationModeBtn.setVisibility(View.GONE);
            
            mapMode = MapConfig.TrackMode.FOLLOWING;
            mapAdapter.setTrackMode(mapMode, true, null);
        }else {
            // 地图放大缩小
            mapAdapter.setEnabled(true);
            locationModeBtn.setVisibility(View.VISIBLE);
            
        }
        super.setContentMode(mode);
    }
    
    private void bindClickListeners() {
        
        // 地图模式变化
        locationModeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click advances the cycle: COMPASS to NORMAL, NORMAL to FOLLOWING, FOLLOWING
                // to COMPASS, and the icon is updated to match.
                isSwitchingMode = true;
                switch (mapMode) {
                case NORMAL:
                    mapMode = MapConfig.TrackMode.FOLLOWING;
                    locationModeBtn.setImageResource(R.drawable.mapmode_sel_follow);
                    mapAdapter.setTrackMode(mapMode,true,null);
                    // Entering FOLLOWING resets the camera status. On Google maps the current
                    // camera position is re-applied through setStatus, and a RuntimeException from
                    // reading it is only printed. On other maps the status becomes
                    // CameraState.ofTiltBearing(0, 0).
                    if(GlobalConfig.googleMap){
                        try {
                            if(mapAdapter.getNativeMap() != null)
                                mapAdapter.setStatus(new CameraState(((GoogleMap)mapAdapter.getNativeMap()).getCameraPosition()),1);
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                    }else {
                        mapAdapter.setStatus(CameraState.ofTiltBearing(0, 0),1);
                    }
                    
                    break;
                    
                case FOLLOWING:
                    mapMode = MapConfig.TrackMode.COMPASS;
                    locationModeBtn.setImageResource(R.drawable.mapmode_sel_compass);
                    mapAdapter.setTrackMode(mapMode,true,null);
                    break;
                case COMPASS:
                    mapMode = MapConfig.TrackMode.NORMAL;
                    locationModeBtn.setImageResource(R.drawable.mapmode_sel_normal);
                    mapAdapter.setTrackMode(mapMode,true,null);
                    break;               
                default:
                    break;
                }
                isSwitchingMode = false;
            }
        });
        
        moreBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // isOpening is set and cleared within this one synchronous handler, so it only
                // blocks re-entry while the handler is running.
                if (isOpening) {
                    return;
                }
                isOpening = true;
                
                // The fragment is reused on later clicks until removeSportDetailFragment clears
                // it.
                if (sportDetailFragment == null) {
                    createSportDetailFragment();
                }
                // The fragment replaces whatever is in fragment_area_rl and is put on the back
                // stack. commitAllowingStateLoss avoids the exception a plain commit throws after
                // the activity has saved its state.
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_area_rl, sportDetailFragment);
                transaction.addToBackStack(null);
                transaction.commitAllowingStateLoss();
                // The slide-in animation plays only when the area was hidden, so reopening while
                // it is shown does not replay it.
                if (fragmentArea.getVisibility() != View.VISIBLE) {
                    fragmentArea.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_in_right));
                    fragmentArea.setVisibility(View.VISIBLE);
                }
                
                isOpening = false;
            };
        });
    }
    
    /**
     * Pops the back stack, removes the fragment, calls its onDestroy directly and clears the
     * field, so the next click builds a new fragment with the current sportInfo. Then the area is
     * emptied and hidden with the exit animation.
     */
    private void removeSportDetailFragment() {
        FragmentManager manager = activity.getSupportFragmentManager();
        manager.popBackStack();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.remove(sportDetailFragment);
        transaction.commit();
        sportDetailFragment.onDestroy();
        sportDetailFragment = null;
        
        fragmentArea.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_exit_toright));
        fragmentArea.removeAllViews();
        fragmentArea.setVisibility(View.GONE);
    }
    
    @Override
    public void onContentModeChanged() {
        // mapView onResume
        try {
            mapAdapter.onStart();
            mapContainer.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showFirstUseTip();
            }
        }, 2*1000);
    }
    @Override
    public void onBeforeContentModeChange() {
        // mapView onPause
        try {
            mapAdapter.onStop();
            mapContainer.setVisibility(View.GONE);
        } catch (Exception e) {
        }
    }
    @Override
    public void release() {
        super.release();
        try {
            mapAdapter.onDestroy();
            if (sportDetailFragment != null) {
                sportDetailFragment.onDestroy();
                sportDetailFragment = null;
            }
        }catch (Exception e) {
        }
    }
    
    /**
     * 设置回放时间
     * @param playTime
     */
    public void setPlayTime(long playTime) {
        // Forwards to an existing fragment even when it is not visible, unlike setPlayPoint.
        if (sportDetailFragment != null) {
            sportDetailFragment.updateTime(playTime);
        }
    }
    
    /**
     * 设置回放的当前位置
     * @param gpsInfo
     */
    public void setPlayPoint(GpsRmcInfo gpsInfo) {
        // The fragment gets the point only while visible, but the map follows any non-null point,
        // with the point's direction as the second argument of moveToLocation.
        if (sportDetailFragment != null && sportDetailFragment.isVisible()) {
            sportDetailFragment.setSportPoint(gpsInfo);
        }
        if (gpsInfo != null) {
            moveToLocation(gpsInfo.toLocation(), gpsInfo.direction);
        }
    }
    
    /**
     * 根据单个经纬度移动地图
     * @param gpsInfo
     */
    public void moveToLocation(VLatLng gpsInfo,float height){
        try {
            isLocating = true;
            if(gpsInfo == null){
                mapAdapter.setScrollEnabled(false);
                return;
            }
            mapAdapter.setScrollEnabled(true);
            mapAdapter.setCamera(10.0f,gpsInfo,height);
        } catch (Exception e) {
            Logger.error(TAG, e);
            return;
        } finally {
            isLocating = false;
        }
    }
    
    /**
     * Keyed by each point's originalFlag, so each flag gets at most one marker across all the
     * track methods. Entries are only added and their visibility changed here; none are removed,
     * so a flag seen once keeps its marker.
     */
    private HashMap<String,MarkerWrapper> markerMap = new HashMap<String,MarkerWrapper>();
    /**
     * 设置目标点
     */
    public void setTrackByFile(PolylineOptionsBuilder builder,List<TrackPointData> pointDatas ,boolean show) {
            if(trackLiveCache != null){
                trackLiveCache.setVisible(show);
            }
            for (String key : markerMap.keySet()) {
                markerMap.get(key).setVisible(show);
            }
            if(trackOverlay != null){
                trackOverlay.remove();
                trackOverlay = null;
            }
            for (MarkerWrapper marker : pendingMarkers) {
                marker.remove();
            }
            pendingMarkers.clear();
            
            if(builder != null)
                trackOverlay = mapAdapter.createOverlay(builder);
            
            for (TrackPointData trackPointData : pointDatas) {
                if(show){
                        MarkerWrapper marker = markerMap.get(trackPointData.originalFlag);
                        if(marker == null){
                            marker = createTrackMarker(trackPointData);
                            if(marker != null){
                                markerMap.put(trackPointData.originalFlag, marker);
                            }
                        }else {
                            continue;
                        }
                }else {
                    MarkerWrapper marker = createTrackMarker(trackPointData);
                    if(marker != null){
                        pendingMarkers.add(marker);
                    }
                }
            }
        }
    
    /** 正在活动的GPS*/
    public PolylineWrapper getTrackLiveCache() {
        return trackLiveCache;
    }
    
    /**
     * Acts only while trackLiveCache is null. Visibility is set both on the builder and on the
     * created wrapper. With a null builder no line is created, but markers are still added, so a
     * later call runs again and skips flags already in markerMap. Every keyed marker, including
     * those from file tracks, is then set to show.
     */
    public void setTrackByLiveCache(PolylineOptionsBuilder builder,List<TrackPointData> pointDatas ,boolean show) {
        if(getTrackLiveCache() == null){
            if(builder != null){
                trackLiveCache = mapAdapter.createOverlay(builder.setVisible(show));
                trackLiveCache.setVisible(show);
            }
            
            for (TrackPointData trackPointData : pointDatas) {
                MarkerWrapper marker = markerMap.get(trackPointData.originalFlag);
                if(marker == null){
                    marker = createTrackMarker(trackPointData);
                    if(marker != null){
                        markerMap.put(trackPointData.originalFlag, marker);
                    }
                }else {
                    continue;
                }
            }
            for (String key : markerMap.keySet()) {
                markerMap.get(key).setVisible(show);
            }
        }
    }
    
    /**
     * Returns false only when a location is given but no live line exists yet; a null location is
     * a no-op that returns true. The point is appended to the live line. The line and all markers
     * are toggled only when the line's visibility differs from show, which avoids looping over
     * markers on every point.
     */
    public boolean setFollowLocation(VLatLng location,boolean show){
        if(location == null){
            return true;
        }else {
            if(getTrackLiveCache() == null)
                return false;
            getTrackLiveCache().addPoint(location);
            if(getTrackLiveCache().isVisible() != show){
                getTrackLiveCache().setVisible(show);
                for (String key : markerMap.keySet()) {
                    markerMap.get(key).setVisible(show);
                }
            }
        }
        return true;
    }
    
    /**
     * trackPointData must not be null. A marker is created only for a new flag. Every call then
     * sets the live line and every keyed marker to show.
     */
    public void addTrackPoint(TrackPointData trackPointData,boolean show) {
        MarkerWrapper marker = markerMap.get(trackPointData.originalFlag);
        if(marker == null){
            marker = createTrackMarker(trackPointData);
            if(marker != null){
                markerMap.put(trackPointData.originalFlag, marker);
            }
        }
        if(trackLiveCache != null)
            trackLiveCache.setVisible(show);
        for (String key : markerMap.keySet()) {
            markerMap.get(key).setVisible(show);
        }
    }
    
    /**
     * One inflated view serves every marker. Its background is changed before each icon is taken
     * from it, so each marker keeps the look it had when it was created.
     */
    private View markerView;
    /**
     * Holds markers that setTrackByFile created with show false; they are removed at the start of
     * the next setTrackByFile call.
     */
    private List<MarkerWrapper> pendingMarkers = new ArrayList<MarkerWrapper>();
    @SuppressLint("NewApi")
    private MarkerWrapper createTrackMarker(TrackPointData trackPointData){
        MarkerWrapper marker = null;
        if(trackPointData != null  && (trackPointData.latitude != 0 || trackPointData.longitude != 0)) {
            if (markerView == null) {
                markerView = View.inflate(getContext(), R.layout.track_marker_pup, null);
            }
            switch (trackPointData.type) {
            case 2:
                markerView.setBackgroundResource(R.drawable.track_point_type_property_map);
                break;
            case 3:
                markerView.setBackgroundResource(R.drawable.track_point_type_image_map);
                break;
            case 4:
                markerView.setBackgroundResource(R.drawable.track_point_type_turn_map);
                break;
            case 5:
                markerView.setBackgroundResource(R.drawable.track_point_type_accelertion_map);
                break;
            case 6:
                markerView.setBackgroundResource(R.drawable.track_point_type_brake_map);
                break;
            case 7:
                markerView.setBackgroundResource(R.drawable.track_point_type_start);
                break;
            case 8:      
                markerView.setBackgroundResource(R.drawable.track_point_type_end);
                break;
            default:
                return marker;
            }
            
            // A GoogleMapAdapter gets Google marker options with a bitmap snapshot of markerView.
            // Any other adapter gets Baidu options built from the view. Either way the coordinates
            // are converted using the point's gpsType, and start and end points are anchored at
            // their centre.
            if(mapAdapter instanceof GoogleMapAdapter){
                BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(MapUtils.viewToBitmap(markerView));
                MarkerOptions options = new MarkerOptions().position(new VLatLng(trackPointData.latitude, trackPointData.longitude, trackPointData.gpsType).toGoogle()).icon(icon);
                // 起点和终点标记居中显示
                if(trackPointData.type == TrackPointData.TYPE_GPS_FIRST || trackPointData.type == TrackPointData.TYPE_GPS_LAST){
                    options.anchor(.5f,.5f);
                }
                marker = new MarkerWrapper(mapAdapter.convertMarker(options)); 
            }else {
                com.baidu.mapapi.map.BitmapDescriptor icon = com.baidu.mapapi.map.BitmapDescriptorFactory.fromView(markerView);
                com.baidu.mapapi.map.MarkerOptions options = new com.baidu.mapapi.map.MarkerOptions().position(new VLatLng(trackPointData.latitude, trackPointData.longitude, trackPointData.gpsType).toBaidu()).icon(icon);
                if(trackPointData.type == TrackPointData.TYPE_GPS_FIRST || trackPointData.type == TrackPointData.TYPE_GPS_LAST){
                    options.anchor(.5f,.5f);
                }
                marker = new MarkerWrapper(mapAdapter.convertMarker(options)); 
            }
        }
        return marker;
    }
    
    @Override
    public void setVisibility(int visibility) {
        if(visibility == View.VISIBLE){
            onContentModeChanged();
            isShown = true;
            if(contentLayout.indexOfChild(mapView) == -1){
                contentLayout.addView(mapView);
            }
        } else {
            onBeforeContentModeChange();
            if(contentLayout.indexOfChild(mapView) != -1){
                contentLayout.removeView(mapView);
            }
        }
        super.setVisibility(visibility);
        
    }
    
    private boolean isShown = false;
    /**
     * 创建一个地图，并生成地图容器
     * @param bundle
     */
    public void onCreateMap(Bundle bundle){
        // Passes the host's saved state to the adapter; onPauseMap and onResume below likewise
        // only forward to mapAdapter.
        mapAdapter.onCreate(bundle);
    }
    /**
     * 暂停
     */
    public void onPauseMap(){
        mapAdapter.onPause();
    }

    public void onResume() {
        mapAdapter.onResume();
    }
    
    public void setShareUserListVisibility(boolean shown) {
        if(shown){
            shareUserLayout.setVisibility(View.VISIBLE);
        }else {
            shareUserLayout.setVisibility(View.GONE);
        }
    }
    
    /**
     * Updates the count text first, then reloads the adapter's list and redraws the strip.
     */
    public void refreshShareUsers() {
        refreshShareUserCount();
        shareUserAdapter.refresh();
        shareUserAdapter.notifyDataSetChanged();
    }
        
    /**
     * While the connected device is sharing, shows the share-user count against 10; for example, 3
     * users shows 3/10. Otherwise the text is left as it was.
     */
    public void refreshShareUserCount() {
        Device device = SdkCore.getInstance().deviceMgr.getCurConnectDev();
        if(device != null && device.vodDevice.isSharing()) {
            int count = device.vodDevice.shareInfo.getShareUserList().size();
            userStatisticsText.setText(count+"/10");
        }
    }
    
    /**
     * The list starts empty and is filled from the connected device's share info when sharing.
     * refresh reads the top device's share info instead, and keeps the previous list when the
     * device is not sharing. Item clicks do nothing.
     */
    class ShareUserAdapter extends VHorizontalListView.Adapter implements OnClickListener {

        private List<User> shareUsers = new ArrayList<User>();
        
        public ShareUserAdapter() {
            Device device = SdkCore.getInstance().deviceMgr.getCurConnectDev();
            if(device != null && device.vodDevice.isSharing()) {
                shareUsers = device.vodDevice.shareInfo.getShareUserList();
            }
        }
        
        public void refresh() {
            Device device = SdkCore.getInstance().deviceMgr.getCurConnectDev();
            if(device != null && device.vodDevice.isSharing()) {
                shareUsers = device.getTopDevice().vodDevice.shareInfo.getShareUserList();
            }
        }

        @Override
        public int getCount() {
            return shareUsers.size();
        }
        @Override
        public Object getItem(int position) {
            return shareUsers.get(position);
        }

        @Override
        public void onClick(View v) {}

        @Override
        public View getItemView(int pos, View convertView) {
            ShareUserViewHolder holder;
            if(convertView == null) {
                holder = new ShareUserViewHolder();
                convertView = View.inflate(VApplication.getAppContext(), R.layout.device_share_user_list_item, null);
                holder.avatarView = (CircleNetworkImageView)convertView.findViewById(R.id.share_user_cover);
                holder.nameView = (TextView)convertView.findViewById(R.id.share_user_name);
                convertView.setTag(holder);
            }else {
                holder = (ShareUserViewHolder) convertView.getTag();
            }
            User user = (User) getItem(pos);
            holder.avatarView.setImageURI(Uri.parse(user.localCoverPath));
            holder.nameView.setText(user.nickName);
            // The filled row view goes back to the list widget.
            return convertView;
        }
        
    }
    
    /**
     * Caches a row's avatar and name views, stored as the row view's tag by getItemView.
     */
    static class ShareUserViewHolder{
        CircleNetworkImageView avatarView;
        TextView nameView;
    }
    
}
