/*
 * Drives a speedometer: a pointer rotated by the speed, a speed text, totals for run time and
 * distance and, in one app variant, latitude and longitude. initView picks the layout by
 * GlobalConfig.variant; only the Custom_roadeyes branch fills the latitude, longitude and
 * time-unit fields, and the other methods test those fields for null to tell the layouts apart.
 * setDriveSpeed either jumps straight to the new speed or starts one worker that posts WHAT_DRIVE
 * every 10 ms. The handler moves currentSpeed a step toward the target on each message and
 * redraws.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.gps.model.GpsRmcInfo;
import com.bririrex.app.sdk.map.coord.MapUtils;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.utils.LengthUtils;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.ThreadPoolManager;
import com.bririrex.app.sdk.utils.TimeUtils;

public class VDriveDialView extends LinearLayout {

    private Context context;
    private ImageView pointerImage;
    private ImageView dialImage;
    private TextView speedText;

    public TextView totalRunText;
    public TextView totalOdographText;//总里程
    public TextView totalRunTimeUnitText;
    public TextView latitudeText;
    public TextView longitudeText;
    
    /**
     * Speed after LengthUtils.convertDistance and before the 260 cap; shown as text once the
     * pointer has settled.
     */
    private float rawSpeed = 0;
    private float speedStep = 0;
    private float targetSpeed = 0;
    private float currentSpeed = 0;
    private boolean animating = false;
    /**
     * Length unit seen at the previous setDriveSpeed call; it starts at 0, so the first call swaps
     * the dial image only when getLengthUnit() returns another value.
     */
    private int lastUnit = 0;

    public VDriveDialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        if(GlobalConfig.variant == GlobalConfig.AppVariant.Custom_roadeyes) {
            inflate(this.context, R.layout.widget_drive_dial_layout_re, this);
            latitudeText = (TextView)findViewById(R.id.latitude_text);
            longitudeText = (TextView)findViewById(R.id.longitude_text);
            totalRunTimeUnitText = (TextView)findViewById(R.id.total_run_time_unit_text);
        }
        else
            inflate(this.context, R.layout.widget_drive_dial_layout, this);
        pointerImage = (ImageView) findViewById(R.id.pointer_img);
        dialImage = (ImageView) findViewById(R.id.dial_img);
        speedText = (TextView) findViewById(R.id.speed_text);
        totalRunText = (TextView)findViewById(R.id.total_run_text);
        totalOdographText = (TextView)findViewById(R.id.total_odograph_text);
        
        updateDisplay();
    }

    public void setDriveLocation(String location){
        // latitudeText is null with the standard layout, so the call does nothing there; an empty
        // or invalid RMC string leaves the previous coordinates on screen.
        if(StringUtils.isEmpty(location) || latitudeText == null){
            return;
        }
        GpsRmcInfo rmcInfo = new GpsRmcInfo(location);
        if(!rmcInfo.valid){
            return;
        }
        latitudeText.setText(rmcInfo.latitudeText);
        longitudeText.setText(rmcInfo.longitudeText);
    }

    /**
     * @Title: setDriveTotalInfo
     * @Description: 设置行车总时长及总里程
     * @param @param totalTime
     * @param @param totalDistance
     */
    public void setDriveTotalInfo(long totalTime,long totalDistance){
        // A null unit field means the standard layout: duration and unit share one text, with
        // totalTime multiplied by 1000 for formatDurationWithUnit, and the distance gets a space
        // and the unit name. The other layout splits the unscaled duration into value and unit
        // strings for two views and shows the distance bare.
        if(totalRunTimeUnitText == null){
            totalRunText.setText(TimeUtils.formatDurationWithUnit(totalTime*1000));
            totalOdographText.setText(MapUtils.formatDistanceText(totalDistance) + " " + getContext().getResources().getString(LengthUtils.distanceUnitRes()));
        }else{
            String[] strs = TimeUtils.splitDuration(totalTime);
            totalRunText.setText(strs[0]);
            totalRunTimeUnitText.setText(strs[1]);
            totalOdographText.setText(MapUtils.formatDistanceText(totalDistance));
        }
    }

    /**
     * @param speed   速度值，换算为当前长度单位后最大显示 260
     * @param animate 是否以动画方式转动指针
     */
    public void setDriveSpeed(float speed, boolean animate) {
        rawSpeed = (float)LengthUtils.convertDistance(speed);
        // The pointer stops at 260, e.g. a converted 300 gives targetSpeed 260 and, from rest, a
        // step of 26: ten ticks or about 100 ms, while the text still ends on 300.
        targetSpeed = Math.min(rawSpeed, 260f);

        speedStep = (targetSpeed - currentSpeed) / 10;
        if (animate) {
            startAnimation();
        } else {
            // Without animation the pointer jumps; a worker that is still running then sees
            // current equal to target and goes idle.
            currentSpeed = targetSpeed;
            updateDisplay();
        }
        // 速度单位发生改变时
        if (lastUnit != GlobalConfig.getLengthUnit()) {
            lastUnit = GlobalConfig.getLengthUnit();
            updateDialImage();
        }
    }

    private void updateDialImage() {
        if (GlobalConfig.isLengthUnitMetric()) {
            dialImage.setImageResource(R.drawable.widget_drive_dial);
        } else if (GlobalConfig.isLengthUnitImperial()) {
            dialImage.setImageResource(R.drawable.widget_drive_dial_english);
        }
    }

    private synchronized void startAnimation() {
        if (!animating) {
            animating = true;

            NamedTask task = new NamedTask("view_drive") {
                int maxLoops = 10000;
                int loopCount = 0;

                @Override
                public void execute() {
                    while (loopCount < maxLoops) {
                        while (currentSpeed != targetSpeed) {
                            handler.sendEmptyMessage(WHAT_DRIVE);
                            TimeUtils.sleep(10);
                            loopCount = 0; // 执行刷新时重新计数
                        }

                        // Idle polling reaches maxLoops 10000 after 50 rounds of 200 ms, so a
                        // worker with nothing to do ends after about 10 s.
                        loopCount += 200;
                        TimeUtils.sleep(200);
                    }
                }

                @Override
                protected void onFinish() {
                    super.onFinish();
                    synchronized (VDriveDialView.this) {
                        animating = false;
                        // A target set while this worker was ending still needs a worker.
                        if (currentSpeed != targetSpeed) {
                            startAnimation();
                        }
                    }
                }
            };

            ThreadPoolManager.submitTask(task);
        }
    }

    public WeakHandler<VDriveDialView> handler = new WeakHandler<VDriveDialView>(this) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_DRIVE:
                    currentSpeed += speedStep;
                    // A zero step would never reach the target, so it jumps; the clamps keep the
                    // last step from overshooting either way.
                    if (speedStep == 0) {
                        currentSpeed = targetSpeed;
                    }
                    if (speedStep > 0) {
                        if (currentSpeed > targetSpeed) {
                            currentSpeed = targetSpeed;
                        }
                    } else {
                        if (currentSpeed < targetSpeed) {
                            currentSpeed = targetSpeed;
                        }
                    }
                    updateDisplay();
                    break;
                default:
                    break;
            }
        }
    };

    private static final int WHAT_DRIVE = 6688;

    private void updateDisplay() {
        if (pointerImage != null) {
            // The pointer turns one degree per speed unit, so the 260 cap bounds its rotation at
            // 260 degrees.
            pointerImage.setRotation(currentSpeed);
            float tmpSpeed = rawSpeed;
            // During the sweep the text follows the pointer; once settled it shows rawSpeed, which
            // may be above the cap.
            if(currentSpeed != targetSpeed)
                tmpSpeed = currentSpeed;
            // The speed is multiplied by 1000 and cast to int before formatting, so fractions
            // below a thousandth are dropped.
            speedText.setText(MapUtils.formatDistanceScaled((int) (tmpSpeed*1000), true));
        }
    }

}
