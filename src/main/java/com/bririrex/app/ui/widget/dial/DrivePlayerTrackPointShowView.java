/*
 * Shows animated icons for track events that arrive as message 721157 during sport-mode playback,
 * keeping each icon on screen for a countdown of about six seconds. onMessage hands the data to
 * uiHandler. showTrackPoint adds an icon and starts a CancelableTimer for that event type, and the
 * timer decrements that type's remaining count once per second. When the count reaches zero the
 * timer sends a message whose code names the icon; handleMessage stops the timer, removes the icon
 * and clears its field. An event whose icon is still shown just adds six more ticks.
 */
package com.bririrex.app.ui.widget.dial;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.service.MsgListener;
import com.bririrex.app.sdk.utils.CancelableTimer;
import com.bririrex.app.sdk.utils.Logger;

import java.util.TimerTask;

/**
 * 运动模式回放运动打点数据显示view
 */
public class DrivePlayerTrackPointShowView extends LinearLayout implements MsgListener {
    /**
     * Each icon field is set when its icon is added to iconContainer and cleared when it is
     * removed; showTrackPoint uses null to choose between creating an icon and extending its time.
     */
    private ImageView brakeIcon;
    private ImageView accelerateIcon;
    private ImageView turnIcon;
    private ImageView captureIcon;
    private ImageView propertyIcon;

    /**
     * One timer per event type, replaced on each start and set to null on stop.
     */
    private CancelableTimer brakeTimer;
    private CancelableTimer accelerateTimer;
    private CancelableTimer turnTimer;
    private CancelableTimer captureTimer;
    private CancelableTimer propertyTimer;
    
    /**
     * Remaining one-second ticks per icon; showTrackPoint writes them and the timer tasks
     * decrement them.
     */
    private long accelerateRemain;
    private long brakeRemain;
    private long turnRemain;
    private long captureRemain;
    private long propertyRemain;
    private LinearLayout iconContainer;

    public DrivePlayerTrackPointShowView(Context context) {
        super(context);
        initView(context);
    }

    public DrivePlayerTrackPointShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DrivePlayerTrackPointShowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * The view registers for message 721157 in onAttachedToWindow and unregisters in
     * onDetachedFromWindow.
     */
    private void initView(Context context) {
        View.inflate(context, R.layout.widget_player_track_point_layout, this);
        iconContainer = (LinearLayout) findViewById(R.id.track_ponint_ll);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        SdkCore.getInstance().deviceMgr.register(721157, this);
    }
    
    /**
     * Any running timer is stopped first, so only one task counts down per type.
     */
    private void startAccelerateTimer() {
        this.stopAccelerateTimer();
        accelerateTimer = new CancelableTimer("sport_acc_");
        // Runs at once, then every 1000 ms. With accelerateRemain 6, the runs at 0 to 5 s count
        // down to 0 and the run at 6 s sends message 0, so the icon lasts about six seconds.
        accelerateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (DrivePlayerTrackPointShowView.this) {
                    if (accelerateRemain <= 0) {
                        // Sending from the timer task moves the removal onto the handler's thread,
                        // where the icon views are changed.
                        uiHandler.sendEmptyMessage(0);
                    }else {
                        accelerateRemain--;
                    }
                }
            }
        }, 0, 1000);
    }

    private void stopAccelerateTimer() {
        if (accelerateTimer != null) {
            accelerateTimer.cancel();
            // purge drops the cancelled task from the queue, and null marks the timer as stopped
            // so a later stop call does nothing.
            accelerateTimer.purge();
            accelerateTimer = null;
        }
    }

    /**
     * Same pattern as the accelerate timer; on expiry it sends message 1.
     */
    private void startBrakeTimer() {
        this.stopBrakeTimer();
        brakeTimer = new CancelableTimer("sport_brake_");
        brakeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (DrivePlayerTrackPointShowView.this) {
                    if (brakeRemain <= 0) {
                        uiHandler.sendEmptyMessage(1);
                    }else {
                        brakeRemain--;
                    }
                }
            }
        }, 0, 1000);
    }

    private void stopBrakeTimer() {
        if (brakeTimer != null) {
            brakeTimer.cancel();
            brakeTimer.purge();
            brakeTimer = null;
        }
    }
    
    /**
     * Same pattern; on expiry it sends message 2.
     */
    private void startTurnTimer() {
        this.stopTurnTimer();
        turnTimer = new CancelableTimer("sport_turn_");
        turnTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (DrivePlayerTrackPointShowView.this) {
                    if (turnRemain <= 0) {
                        uiHandler.sendEmptyMessage(2);
                    }else {
                        turnRemain--;
                    }
                }
            }
        }, 0, 1000);
    }

    private void stopTurnTimer() {
        if (turnTimer != null) {
            turnTimer.cancel();
            turnTimer.purge();
            turnTimer = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Ends delivery of message 721157 to this view.
        SdkCore.getInstance().deviceMgr.unregisterAll(this);
    }
    
    /**
     * Same pattern; on expiry it sends message 3.
     */
    private void startCaptureTimer() {
        this.stopCaptureTimer();
        captureTimer = new CancelableTimer("sport_capture_");
        captureTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (DrivePlayerTrackPointShowView.this) {
                    if (captureRemain <= 0) {
                        uiHandler.sendEmptyMessage(3);
                    }else {
                        captureRemain--;
                    }
                }
            }
        }, 0, 1000);
    }

    /**
     * Same pattern; on expiry it sends message 4.
     */
    private void startPropertyTimer() {
        this.stopPropertyTimer();
        propertyTimer = new CancelableTimer("sport_property_");
        propertyTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (DrivePlayerTrackPointShowView.this) {
                    if (propertyRemain <= 0) {
                        uiHandler.sendEmptyMessage(4);
                    }else {
                        propertyRemain--;
                    }
                }
            }
        }, 0, 1000);
    }
    
    private void stopCaptureTimer() {
        if (captureTimer != null) {
            captureTimer.cancel();
            captureTimer.purge();
            captureTimer = null;
        }
    }

    private void stopPropertyTimer() {
        if (propertyTimer != null) {
            propertyTimer.cancel();
            propertyTimer.purge();
            propertyTimer = null;
        }
    }

    /**
     * Type 2 maps to property, 3 to capture, 4 to turn, 5 to accelerate and 6 to brake; other
     * types are ignored. Each new icon's drawable is cast to AnimationDrawable and started, so
     * every resource must be an animation list or the cast fails.
     */
    private synchronized void showTrackPoint(TrackPointData trackPoint) {
        switch (trackPoint.type) {
            case 2:
                if (propertyIcon == null) {
                    propertyRemain = 6;
                    propertyIcon = new ImageView(getContext());
                    propertyIcon.setImageResource(R.drawable.sport_player_property_anim);
                    AnimationDrawable anim = (AnimationDrawable) propertyIcon.getDrawable();
                    anim.start();
                    iconContainer.addView(propertyIcon);
                    startPropertyTimer();
                }else {
                    // Extends an icon already on screen: with 2 ticks left, a second event makes
                    // it 8.
                    propertyRemain += 6;
                }
                break;
            case 3:
                if (captureIcon == null) {
                    captureRemain = 6;
                    captureIcon = new ImageView(getContext());
                    captureIcon.setImageResource(R.drawable.sport_player_capture_anim);
                    AnimationDrawable anim = (AnimationDrawable) captureIcon.getDrawable();
                    anim.start();
                    iconContainer.addView(captureIcon);
                    startCaptureTimer();
                }else {
                    captureRemain += 6;
                }
                break;
            case 4:
                if (turnIcon == null) {
                    turnRemain = 6;
                    turnIcon = new ImageView(getContext());
                    turnIcon.setImageResource(R.drawable.sport_player_turn_anim);
                    AnimationDrawable anim = (AnimationDrawable) turnIcon.getDrawable();
                    anim.start();
                    iconContainer.addView(turnIcon);
                    startTurnTimer();
                }else {
                    turnRemain += 6;
                }
                break;
            case 5:
                if (accelerateIcon == null) {
                    accelerateRemain = 6;
                    accelerateIcon = new ImageView(getContext());
                    accelerateIcon.setImageResource(R.drawable.sport_player_accelerate_anim);
                    AnimationDrawable anim = (AnimationDrawable) accelerateIcon.getDrawable();
                    anim.start();
                    iconContainer.addView(accelerateIcon);
                    startAccelerateTimer();
                }else {
                    accelerateRemain += 6;
                }
                break;
            case 6:
                if (brakeIcon == null) {
                    brakeRemain = 6;
                    brakeIcon = new ImageView(getContext());
                    brakeIcon.setImageResource(R.drawable.sport_player_brake_anim);
                    AnimationDrawable anim = (AnimationDrawable) brakeIcon.getDrawable();
                    anim.start();
                    iconContainer.addView(brakeIcon);
                    startBrakeTimer();
                } else {
                    brakeRemain += 6;
                }
                break;
        }
    }

    /**
     * Message codes 0 to 4 match the accelerate, brake, turn, capture and property timers; each
     * case undoes what showTrackPoint did for that type.
     */
    WeakHandler<DrivePlayerTrackPointShowView> uiHandler = new WeakHandler<DrivePlayerTrackPointShowView>(this) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    stopAccelerateTimer();
                    iconContainer.removeView(accelerateIcon);
                    // Clearing the field lets the next event of this type create a fresh icon and
                    // timer.
                    accelerateIcon = null;
                    break;
                case 1:
                    stopBrakeTimer();
                    iconContainer.removeView(brakeIcon);
                    brakeIcon = null;
                    break;
                case 2:
                    stopTurnTimer();
                    iconContainer.removeView(turnIcon);
                    turnIcon = null;
                    break;
                case 3:
                    stopCaptureTimer();
                    iconContainer.removeView(captureIcon);
                    captureIcon = null;
                    break;
                case 4:
                    stopPropertyTimer();
                    iconContainer.removeView(propertyIcon);
                    propertyIcon = null;
                    break;
            }
        }
    };

    @Override
    public boolean onMessage(int id, final Object data) {
        // The post moves showTrackPoint onto the handler's thread. Any exception, such as data
        // that is not a TrackPointData, is logged instead of thrown.
        if (id == 721157) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        showTrackPoint((TrackPointData)data);
                    } catch (Exception e) {
                        Logger.error("DrivePlayerTrackPointShowView", e);
                    }
                }
            });
        }
        // Always returns false, whatever the id.
        return false;
    }
}
