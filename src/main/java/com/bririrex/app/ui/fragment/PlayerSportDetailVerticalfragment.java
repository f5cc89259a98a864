/*
 * Shows a sport panel for video playback or a live stream. It shows average speed, peak speed and
 * total mileage from a GpsTrack; altitude, speed and heading from the latest GpsRmcInfo point;
 * elapsed time on the speed dial; and g-sensor readings. setSources and setSportPoint each call
 * checkAppInitialized, which does nothing until onCreateView has bound the views and otherwise
 * redraws everything. Each update method moves to the main thread through uiHandler when called
 * from elsewhere. In live mode, g-sensor and time come from device message 721156, and onDestroy
 * clears pending posts and unregisters.
 */
package com.bririrex.app.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.gps.model.GpsRmcInfo;
import com.bririrex.app.sdk.bz.gps.model.GpsTrack;
import com.bririrex.app.sdk.bz.gps.model.SensorData;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.service.MsgListener;
import com.bririrex.app.sdk.utils.LengthUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.player.PlayerMediaController;
import com.bririrex.app.ui.widget.ddsport.view2.SportGsensorView;
import com.bririrex.app.ui.widget.dial.CompassDialView;
import com.bririrex.app.ui.widget.dial.DriveSpeedDialView;

public class PlayerSportDetailVerticalfragment extends AbsFragment implements MsgListener {
    private TextView averageSpeedView;
    private TextView elevationView;
    private TextView maxSpeedView;
    private TextView mileageView;
    private PlayerMediaController playerState;
    private SportGsensorView gsensorView;
    private DriveSpeedDialView driveSpeedDial;
    private CompassDialView compassDial;
    private GpsTrack sportStatistics;
    /**
     * Device boot time offset read in onCreateView; it stays 0 when no device is connected, which
     * turns off the live elapsed-time branch in updateTime.
     */
    private long       startTime;
    private ImageView  closeButton;
    private View       rootView;
    private CloseListener closeListener;
    private GpsRmcInfo sportPoint;
    public  WeakHandler<PlayerSportDetailVerticalfragment>   uiHandler;

    public void setCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    /**
     * Used when the framework re-creates the fragment; sportStatistics and playerState then stay
     * null until setSources or setPlayerState supplies them.
     */
    public PlayerSportDetailVerticalfragment() {
    }

    @SuppressLint("ValidFragment")
    public PlayerSportDetailVerticalfragment(final GpsTrack statistics,final PlayerMediaController playerState) {
        this.sportStatistics = statistics;
        this.playerState = playerState;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Created first because checkAppInitialized and the update methods may post to it.
        uiHandler = new WeakHandler<PlayerSportDetailVerticalfragment>(this){};
        rootView = inflater.inflate(R.layout.fragment_player_sport_detail_layout,null);
        updateTitle();
        Device device = SdkCore.getInstance().deviceMgr.getCurConnectDev();
        if(device != null) {
            startTime = device.params.bootTimeOffset;
        }
        // Renders any data set before the views existed, for example a point passed to
        // setSportPoint earlier.
        checkAppInitialized();
        bindCloseButton();
        // 721156: live sensor data message
        SdkCore.getInstance().deviceMgr.register(721156, this);
        return rootView;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
    }

    private void updateTitle() {
        averageSpeedView = (TextView) rootView.findViewById(R.id.tv_average_speed_value);
        TextView averageSpeedUnit = (TextView) rootView.findViewById(R.id.tv_average_speed_value_unit);
        averageSpeedUnit.setText(LengthUtils.speedUnitRes());
        gsensorView = (SportGsensorView) rootView.findViewById(R.id.sensorDial_view);
        elevationView = (TextView) rootView.findViewById(R.id.elevation_value);
        TextView elevationUnit = (TextView) rootView.findViewById(R.id.elevation_value_unit);
        elevationUnit.setText(LengthUtils.lengthUnitRes());

        driveSpeedDial = (DriveSpeedDialView) rootView.findViewById(R.id.driveSpeeddial_view);
        maxSpeedView = (TextView) rootView.findViewById(R.id.tv_max_speed_value);
        TextView maxSpeedUnit = (TextView) rootView.findViewById(R.id.tv_max_speed_valu_unit);
        maxSpeedUnit.setText(LengthUtils.speedUnitRes());
        compassDial = (CompassDialView) rootView.findViewById(R.id.compassdial_view);
        mileageView = (TextView) rootView.findViewById(R.id.tv_mileage_value);
        TextView mileageUnit = (TextView) rootView.findViewById(R.id.tv_mileage_value_unit);
        mileageUnit.setText(LengthUtils.distanceUnitRes());
        closeButton = (ImageView) rootView.findViewById(R.id.iv_close_detail);
    }

    private void checkAppInitialized(){
        // averageSpeedView is bound only in onCreateView, so earlier calls just keep their data
        // for the call made there.
        if(averageSpeedView == null){
            return;
        }
        // Off the main thread the whole check reruns through uiHandler, so views are only touched
        // on the UI thread.
        if(!TaskExecutor.isMainThread()){
            uiHandler.post(new Runnable() {
                public void run() {
                    checkAppInitialized();
                }
            });
            return;
        }

        updateStatistics();
        updateSportPoint(sportPoint);
        // During playback the g-sensor comes from the point's extraInfo; in live mode onMessage
        // supplies it instead.
        if (sportPoint != null && playerState != null) {
            if(!playerState.isLiveStream())
            updateGsensor(sportPoint.extraInfo);
        }
        if (playerState != null) {
            // Live streams use the wall clock; playback uses the point's own timestamp and skips
            // the time update when no point is set.
            if (playerState.isLiveStream())
                updateTime(System.currentTimeMillis());
            else
                if(sportPoint!=null)
                    updateTime(sportPoint.timeMillis);
        }
    }

    private void updateStatistics(){
        if(sportStatistics == null || elevationView == null){
            return;
        }

        // Each value is divided by 1000 before unit conversion, so an avgSpeed of 12500 reaches
        // convertDistance as 12.5 and is then shown with one decimal.
        averageSpeedView.setText(StringUtils.formatOneDecimal(LengthUtils.convertDistance(sportStatistics.avgSpeed / 1000.0)));
        maxSpeedView.setText(StringUtils.formatOneDecimal(LengthUtils.convertDistance(sportStatistics.peakSpeed / 1000.0)));
        mileageView.setText(StringUtils.formatOneDecimal(LengthUtils.convertDistance(sportStatistics.totalMileage / 1000.0)));
    }

    private void updateSportPoint(final GpsRmcInfo sportPoint){
        if(sportPoint== null || elevationView == null){
            return;
        }
        if(!TaskExecutor.isMainThread()){
            uiHandler.post(new Runnable() {
                public void run() {
                    updateSportPoint(sportPoint);
                }
            });
            return;
        }

        // 10000 marks a missing altitude
        if(sportPoint.altitude != 10000){
            elevationView.setText(StringUtils.formatOneDecimal(LengthUtils.convertLength(sportPoint.altitude)));
        }

        if(sportPoint.hasSpeed){
            driveSpeedDial.setSpeed(sportPoint.getSpeedKmh());
            // A point faster than the stored peak raises peakSpeed on the shared GpsTrack and
            // redraws the max-speed text, so the shown peak only grows.
            if(sportStatistics != null && maxSpeedView != null){
                if(sportPoint.getSpeedMeters() > sportStatistics.peakSpeed){
                    sportStatistics.peakSpeed = sportPoint.getSpeedMeters();
                    maxSpeedView.setText(StringUtils.formatOneDecimal(LengthUtils.convertDistance(sportStatistics.peakSpeed / 1000.0)));
                }
            }
        }
        if(sportPoint.hasDirection){
            compassDial.setRotate(sportPoint.direction);
        }
    }

    public void updateTime(final long time){
        if(driveSpeedDial == null){
            return;
        }
        if(!TaskExecutor.isMainThread()){
            uiHandler.post(new Runnable() {
                public void run() {
                    updateTime(time);
                }
            });
            return;
        }
        // With a track, the time argument is ignored: a recent track shows wall-clock time since
        // its start, and any other track shows its stored duration.
        if(sportStatistics != null){
            if(sportStatistics.isRecent()){
                driveSpeedDial.setCurrentTime(System.currentTimeMillis() - sportStatistics.start);
            }else{
                driveSpeedDial.setCurrentTime(sportStatistics.duration);
            }
        } else if((playerState == null || playerState.isLiveStream())
                && startTime != 0){
            // Reached without a track, only in live mode or with no player state: time 5000 with
            // startTime 2000 shows 3000, while a startTime of 0 leaves the dial unchanged.
            driveSpeedDial.setCurrentTime(time - startTime);
        }
    }

    private void updateGsensor(final SensorData sensor){
        // Missing or invalid sensor data is dropped before any thread switch.
        if(sensor == null || !sensor.valid|| gsensorView == null){
            return;
        }
        if(!TaskExecutor.isMainThread()){
            uiHandler.post(new Runnable() {
                public void run() {
                    updateGsensor(sensor);
                }
            });
            return;
        }
        gsensorView.setProgress(sensor.x, sensor.y);
    }

    public void setSportPoint(GpsRmcInfo point) {
        this.sportPoint = point;
        checkAppInitialized();
    }

    private void bindCloseButton() {
        // The click calls closeListener directly, so setCloseListener is expected to have been
        // called before the button is tapped.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeListener.onClose();
            }
        });
    }
    public void setSources(GpsTrack statistics,PlayerMediaController state){
        this.sportStatistics = statistics;
        this.playerState = state;
        checkAppInitialized();
    }


    /**
     * Unlike setSources, this does not redraw; the new state applies from the next update.
     */
    public void setPlayerState(PlayerMediaController playerState) {
        this.playerState = playerState;
    }

    @Override
    public boolean onMessage(int what, final Object data) {
        // Acts only on the sensor message, in live mode and while the fragment is visible, and
        // casts data to SensorData on the UI thread; the method returns false in every case.
        if(721156 == what &&  playerState!= null && playerState.isLiveStream()){
            if(isVisible()){
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateGsensor((SensorData)data);
                        updateTime(System.currentTimeMillis());
                    }
                });
            }
        }
        return false;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops queued posts and stops device messages, so no update reaches the views after
        // destruction.
        uiHandler.clearMessages();
        SdkCore.getInstance().deviceMgr.unregisterAll(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected boolean isLoginRequired() {
        return false;
    }

    @Override
    public String getTitle() {
        return null;
    }

    public interface CloseListener{
        void onClose();
    }
}
