/*
 * Overlay for landscape playback that shows a GPS track with a position marker, drive speed and
 * compass dials, average and max speed circles, a g-sensor dial, sharing time and data used, and a
 * media switch button. Public setters store display state (gpsInfoVisible, statusOk, landscape,
 * hidden, mediaCtrl, trackData) and call refresh. refresh posts message 0x1a20, and handleMessage
 * then applies all of that state to the views on the handler's thread. Device events come in
 * through onMessage for the four codes registered in init, and most are posted to the same handler
 * before they touch views. release clears queued messages and unregisters the listener.
 */
package com.bririrex.app.ui.player;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cluster.VLatLng;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.gps.model.GpsCounter;
import com.bririrex.app.sdk.bz.gps.model.GpsRmcInfo;
import com.bririrex.app.sdk.bz.gps.model.GpsTrack;
import com.bririrex.app.sdk.bz.gps.model.SensorData;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.service.MsgListener;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.helper.TouchHitTest;
import com.bririrex.app.ui.widget.VCompassView;
import com.bririrex.app.ui.widget.VMarkerView;
import com.bririrex.app.ui.widget.VSpeedDialView;
import com.bririrex.app.ui.widget.VTrackView;
import com.bririrex.app.ui.widget.ddsport.view2.SportGsensorView;
import com.bririrex.app.ui.widget.dial.LandscapeAverageSpeedCircleView;
import com.bririrex.app.ui.widget.dial.LandscapeCompassDialView;
import com.bririrex.app.ui.widget.dial.LandscapeDriveSpeedDialView;
import com.bririrex.app.ui.widget.dial.LandscapeMaxSpeedCircleView;

public class FrameHorizontalShowView extends RelativeLayout implements View.OnClickListener, MsgListener {
    private Context                     context;
    private View                        topRightView;
    private VTrackView                  trackView;
    private VMarkerView                 markerView;
    private GpsTrack                    trackData;
    /**
     * Read once in init from the currently connected device; no other shown code reassigns it.
     */
    private Device playInfo;

    private VCompassView                compassView;

    private VSpeedDialView              speedDialView;
    
    private ImageView                   gpsStatusIcon;
    private LandscapeDriveSpeedDialView driveSpeedDial;
    private LandscapeAverageSpeedCircleView averageSpeedCircle;
    private LandscapeMaxSpeedCircleView maxSpeedCircle;
    private LandscapeCompassDialView compassDial;
    private SportGsensorView sensorDial;
    private LinearLayout averageMaxSpeedLayout;
    
    private ImageView                   mediaSwitchBtn;
    private LinearLayout vodTimeFlowLayout;
    private RelativeLayout  vodArea;
    private TextView vodTimeText;
    private TextView vodNetworkFlowText;
    private ImageView stopShareBtn;

    private PlayerMediaController mediaCtrl;

    /**
     * Together with statusOk, decides whether the landscape dials are shown.
     */
    private boolean gpsInfoVisible   = false;
    private boolean landscape = true;
    /**
     * The view is shown only while this is true and landscape is true; setHidden stores the
     * inverse of its argument.
     */
    private boolean hidden = true;
    /**
     * Set from the GPS counter in updatePlayStatus; starts true so the dials can show before any
     * status arrives.
     */
    private boolean statusOk = true;
    public WeakHandler<FrameHorizontalShowView> handler = new WeakHandler<FrameHorizontalShowView>(this) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Applies all stored display state at once, so setters only need to change fields and
            // call refresh.
            case 0x1a20:
                // Single play means a media controller is set and it is not playing a live stream;
                // the switch button can show only in this case.
                boolean isSinglePlay = mediaCtrl != null && !mediaCtrl.isLiveStream();
                // topRightView, compassView and speedDialView are set to GONE in both branches;
                // only the landscape dials and the sensor dial follow the GPS state.
                if (gpsInfoVisible && statusOk) {
                    topRightView.setVisibility(View.GONE);
                    compassView.setVisibility(View.GONE);
                    speedDialView.setVisibility(View.GONE);
                    driveSpeedDial.setVisibility(View.VISIBLE);
                    compassDial.setVisibility(View.VISIBLE);
                    averageMaxSpeedLayout.setVisibility(View.VISIBLE);
                    sensorDial.setVisibility(View.VISIBLE);
                } else {
                    topRightView.setVisibility(View.GONE);
                    compassView.setVisibility(View.GONE);
                    speedDialView.setVisibility(View.GONE);
                    driveSpeedDial.setVisibility(View.GONE);
                    compassDial.setVisibility(View.GONE);
                    averageMaxSpeedLayout.setVisibility(View.GONE);
                    sensorDial.setVisibility(View.GONE);
                }
                // playInfo is checked for null here, like the other uses in
                // this class.
                mediaSwitchBtn.setVisibility(isSinglePlay&&playInfo!=null&&playInfo.hasParent()?View.VISIBLE:View.GONE);
                updateMediaSwitchIcon();
                // For example, setHidden(false) in landscape gives hidden true and the view shows;
                // in portrait it is always GONE.
                setVisibility(!landscape||!hidden ? View.GONE : View.VISIBLE);
                // Runs after the visibility changes above because updateCircleSpeed checks whether
                // averageMaxSpeedLayout is visible.
                updateCircleSpeed();
                // Passes the track again on every refresh, including null when no track has been
                // set.
                trackView.setTrack(trackData, true);
                break;
            }
        }
    };

    public FrameHorizontalShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        playInfo = SdkCore.getInstance().deviceMgr.getCurConnectDev();
        // Starting value only; updatePlayStatus later replaces it with the caller's flag.
        landscape = context.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE;
        inflate(context, R.layout.frame_horizontal_show_view_lay, this);
        topRightView = findViewById(R.id.top_right_view);
        trackView = (VTrackView) findViewById(R.id.track_view);
        markerView = (VMarkerView) findViewById(R.id.marker_view);
        // The marker view is linked to the track view so markers can be placed against the track.
        markerView.setTrackView(trackView);
        compassView = (VCompassView) findViewById(R.id.bottom_left_view);
        speedDialView = (VSpeedDialView) findViewById(R.id.bottom_right_view);
        driveSpeedDial = (LandscapeDriveSpeedDialView) findViewById(R.id.drive_speed_view);
        compassDial = (LandscapeCompassDialView) findViewById(R.id.compass_dial_view);
        sensorDial = (SportGsensorView) findViewById(R.id.sensor_dial_view);
        averageSpeedCircle = (LandscapeAverageSpeedCircleView) findViewById(R.id.average_speed_circle_view);
        maxSpeedCircle = (LandscapeMaxSpeedCircleView) findViewById(R.id.average_max_speed_circle_view);
        averageMaxSpeedLayout = (LinearLayout)findViewById(R.id.average_max_sped_layout);
        gpsStatusIcon = (ImageView) findViewById(R.id.gps_status_iv);
        vodTimeFlowLayout = (LinearLayout) findViewById(R.id.vod_time_flow_show);
        vodArea  = (RelativeLayout) findViewById(R.id.vod_area);
        vodTimeText = (TextView)findViewById(R.id.vod_time);
        vodNetworkFlowText = (TextView)findViewById(R.id.vod_networkflow);
        stopShareBtn = (ImageView) findViewById(R.id.stop_share_btn);
        stopShareBtn.setOnClickListener(this);
        // Called before mediaSwitchBtn is looked up, which works because updateShareViews does not
        // touch that button; updateMediaSwitchIcon has to wait until after the lookup.
        updateShareViews();
        mediaSwitchBtn = (ImageView) findViewById(R.id.media_switch_btn);
        mediaSwitchBtn.setOnClickListener(this);
        updateMediaSwitchIcon();
        // Subscribes to the four message codes handled in onMessage; release removes them.
        SdkCore.getInstance().deviceMgr.register(265220, this);
        SdkCore.getInstance().deviceMgr.register(721156, this);
        SdkCore.getInstance().deviceMgr.register(1114114, this);
        SdkCore.getInstance().deviceMgr.register(1114115, this);
    }

    private void updateShareViews(){
        // The sharing views show only when the device supports cloud connection and is currently
        // sharing; when shown, the time and flow text are filled in right away.
        if(playInfo != null && playInfo.isSupportCloudConnect() && playInfo.vodDevice.isSharing()){
            vodArea.setVisibility(View.VISIBLE);
            vodTimeFlowLayout.setVisibility(View.VISIBLE);
            stopShareBtn.setVisibility(View.VISIBLE);
            updateShareDuration();
            updateShareFlow();
        } else{
            vodArea.setVisibility(View.GONE);
            vodTimeFlowLayout.setVisibility(View.GONE);
            stopShareBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles only the time and flow row; vodArea and the stop button keep their state.
     */
    public void setVodLayoutVisibility(boolean visible){
        if (visible) {
            vodTimeFlowLayout.setVisibility(View.VISIBLE);
        } else {
            vodTimeFlowLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing when not sharing, so the last text stays on screen.
     */
    public void updateShareDuration(){
        if (playInfo != null && playInfo.vodDevice.isSharing()) {
            String shareTime =playInfo.vodDevice.shareInfo.getShareDurationStr();
            vodTimeText.setText(shareTime);
        }
    }

    public void updateShareFlow(){
        if (playInfo != null && playInfo.vodDevice.isSharing()) {
            String shareFlow = playInfo.vodDevice.shareInfo.getFlowUsedStr();
            vodNetworkFlowText.setText(shareFlow);
        }
    }

    /**
     * The icon only shows whether a connected child device exists; whether the button is visible
     * is decided elsewhere.
     */
    private void  updateMediaSwitchIcon(){
        if(playInfo != null && playInfo.hasConnectedChild()){
            mediaSwitchBtn.setImageResource(R.drawable.player_sel_media_switch);
        } else{
            mediaSwitchBtn.setImageResource(R.drawable.player_sel_media_not_switch);
        }
    }
    
    /**
     * Turns a touch that lands inside the visible switch button into a click; the event's action
     * is not checked here, so every event passed in that hits the button triggers performClick.
     */
    public void handleTouchEvent(MotionEvent event) {
        if(mediaSwitchBtn!=null&&mediaSwitchBtn.getVisibility()==View.VISIBLE&&TouchHitTest.isInsideView(mediaSwitchBtn, event)){
            mediaSwitchBtn.performClick();
        }
    }
    
    public void setGpsInfoVisibility(boolean visible) {
        gpsInfoVisible = visible;
        refresh();
    }
    
    public void setHidden(boolean hide){
    	// Stored inverted: setHidden(true) makes hidden false, which hides the view on the next
    	// refresh.
    	hidden = !hide;
    	refresh();
    }

    public void updatePlayStatus(GpsCounter gpsCounter, boolean land) {
        landscape = land;
        // A null counter or a count of 0 or 3 marks the GPS status bad, and 1 or 2 marks it good;
        // any other count, such as 5, leaves statusOk as it was but still refreshes.
        if (gpsCounter == null || gpsCounter.count == 0 || gpsCounter.count==3) {
            statusOk = false;
        } else if(gpsCounter.count==1||gpsCounter.count==2){
        	statusOk = true;
        }
        refresh();
    }

    private void refresh() {
        // Each call queues its own message, so several setters in a row cause several full
        // refreshes.
        handler.sendEmptyMessage(0x1a20);
    }

    public void setMediaCtrl(PlayerMediaController mediaCtrl) {
        this.mediaCtrl = mediaCtrl;
        refresh();
    }

    public void setTrackData(GpsTrack data) {
        trackData = data;
        if(data!=null){
            Logger.log("FrameHorizontalShowView",data.toString());
        }
        refresh();
    }

    private void updateCircleSpeed() {
    	if(trackData!=null&&averageMaxSpeedLayout!=null){
    		// The circles update only while their layout is visible, so a hidden state skips this
    		// work.
    		if(averageMaxSpeedLayout.getVisibility()==View.VISIBLE){
    			averageSpeedCircle.updateTrack(trackData);
    			maxSpeedCircle.updateTrack(trackData);
    		}
    	}
    }
    
    private void updateDialViews(GpsRmcInfo rmcInfo){
    	if(rmcInfo!=null&&driveSpeedDial!=null){
    		// Speed and direction are each applied only when the fix carries them, so a missing
    		// value leaves the dial at its last reading.
    		if(rmcInfo.hasSpeed){
    			driveSpeedDial.setSpeed(rmcInfo.getSpeedKmh());
    		}
    		if(rmcInfo.hasDirection){
    			compassDial.setRotate(rmcInfo.direction);
    		}
    	}
    }
    
    private void updateSensorView(SensorData data){
    	// Invalid samples are dropped, leaving the dial at its last position.
    	if(data!=null&&data.valid&&sensorDial!=null){
    		sensorDial.setProgress(data.x, data.y);
    	}
    }

    public void setPlayTime(long time) {

    }

    public void postPlayInfo(final GpsRmcInfo info) {
        // Posted to the handler so the caller may be on any thread; the marker is updated even
        // when info is null, but the dials and sensor are not.
        handler.post(new Runnable() {
            @Override
            public void run() {
                markerView.updateMarker(info);
                updateDialViews(info);
                if(info!=null)
                	updateSensorView(info.extraInfo);
            }
        });

    }

    public void updateLatLng(VLatLng latLng) {
        // Runs on the caller's thread, unlike postPlayInfo, and resets the compass direction and
        // speed dial to 0.
        markerView.updateMarker(latLng);
        compassView.setDirection(0);
        speedDialView.setSpeed(0);
    }

    public void release() {
        handler.clearMessages();
        SdkCore.getInstance().deviceMgr.unregisterAll(this);
        SdkCore.getInstance().deviceMgr.unregisterAll(this);
    }
    
    public void updateGpsIcon(GpsCounter gpsCounter){
    	// Uses the same count mapping as updatePlayStatus: 1 shows the disabled icon, 2 the normal
    	// one, and other counts above 3 leave the icon unchanged.
    	if (gpsCounter == null || gpsCounter.count == 0 || gpsCounter.count==3) {
    		gpsStatusIcon.setVisibility(View.GONE);
        	return ;
    	}
    	if(gpsCounter.count==1){
    		gpsStatusIcon.setVisibility(View.VISIBLE);
    		gpsStatusIcon.setImageResource(R.drawable.gps_status_disable);
    	}else if(gpsCounter.count==2){
    		gpsStatusIcon.setVisibility(View.VISIBLE);
    		gpsStatusIcon.setImageResource(R.drawable.gps_status_nor);
    	}
    }

    @Override
    public boolean onMessage(int what, Object arg) {
        switch (what) {
            case 265220:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Repeats the switch button logic from handleMessage without refreshing
                        // the other views.
                        boolean isSinglePlay = mediaCtrl != null && !mediaCtrl.isLiveStream();
                        mediaSwitchBtn.setVisibility(isSinglePlay&&playInfo!=null&&playInfo.hasParent()?View.VISIBLE:View.GONE);
                        updateMediaSwitchIcon();
                    }
                });
                break;
            case 721156:
            	// Sensor data from the device is used only during a live stream; in other
            	// playback, sensor values come through postPlayInfo. This update is not posted to
            	// the handler.
            	if(mediaCtrl!=null&&mediaCtrl.isLiveStream()){
            		updateSensorView((SensorData) arg);
            	}
            	break;
            case 1114114:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A change in sharing state rebuilds all the sharing views, while code
                        // 1114115 below updates only the data-used text.
                        updateShareViews();
                    }
                });
                break;
            case 1114115:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateShareFlow();
                    }
                });
                break;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.media_switch_btn:
                // Switching is passed to the media controller only when a child device is
                // connected; otherwise a toast says switching is not supported.
                if (playInfo != null && playInfo.hasConnectedChild()) {
                    mediaCtrl.handleClick(v,null);
                }else {
                    ToastUtil.showLongRes(R.string.double_camera_not_support_switch);
                }
                break;
            case R.id.stop_share_btn:
                // Stopping a share is passed to the media controller only while the device is
                // sharing.
                if(playInfo!= null &&  playInfo.vodDevice.isSharing()){
                    mediaCtrl.handleClick(v,null);
                }
                break;
        }
    }
}
