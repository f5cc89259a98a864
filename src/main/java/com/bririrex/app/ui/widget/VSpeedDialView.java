/*
 * Shows speed as a rotating pointer over a dial image, with a text readout, animated toward each
 * new reading. setSpeed converts the reading with LengthUtils, caps the pointer target and sets a
 * step. A single background task sends step messages while the pointer is off target, and the
 * handler moves currentSpeed and calls refresh. The dial face follows GlobalConfig's length unit.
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
import com.bririrex.app.sdk.map.coord.MapUtils;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.utils.LengthUtils;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.ThreadPoolManager;
import com.bririrex.app.sdk.utils.TimeUtils;

/*************************************************************
 * 实时速度显示控件
 *************************************************************/
public class VSpeedDialView extends LinearLayout {

    private ImageView pointerImage;
    private ImageView dialImage;
    private TextView descText;
    private Context context;
    /**
     * actualSpeed is the converted reading shown as text. targetSpeed is the capped value the
     * pointer aims at, and currentSpeed is the pointer's position along its animation.
     */
    private float actualSpeed = 0, step = 0, targetSpeed = 0, currentSpeed = 0;
    private boolean animating = false;
    /**
     * This starts at 0, so init swaps the dial face whenever the configured unit differs from 0.
     */
    private int unitMode = 0;

    public VSpeedDialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        inflate(this.context, R.layout.widget_speed_dial_layout, this);
        pointerImage = (ImageView)findViewById(R.id.pointer_img);
        dialImage = (ImageView)findViewById(R.id.dial_img);
        descText = (TextView)findViewById(R.id.desc_text);
        refresh();
        if (unitMode != GlobalConfig.getLengthUnit()) {
            unitMode = GlobalConfig.getLengthUnit();
            updateDialImage();
        }
    }

    public void setSpeed(float speed) {
        actualSpeed = (float)LengthUtils.convertDistance(speed);
        // The pointer turns one degree per unit and stops at 260. A reading of 300 parks it at 260
        // while the text still shows 300.
        targetSpeed = Math.min(actualSpeed, 260);
        // 计算步长
        step = (targetSpeed - currentSpeed) / 40f;
        startAnimation();// 动画

        if (unitMode != GlobalConfig.getLengthUnit()) {
            updateDialImage();
        }
    }

    private void startAnimation() {
        synchronized (this) {
            // Only one task runs at a time. It quits after its idle counter, raised by 200 per
            // idle sleep, reaches 10000, and onFinish restarts it if the target moved meanwhile.
            if (this.animating) {
                return;
            }
            this.animating = true;
        }
        ThreadPoolManager.submitTask(new NamedTask("view_speed") {
            int limit = 10000, counter = 0;

            @Override
            public void execute() {
                while (counter < limit) {
                    while (currentSpeed != targetSpeed) {
                        handler.sendEmptyMessage(6688);
                        TimeUtils.sleep(40);
                        counter = 0;
                    }
                    TimeUtils.sleep(200);
                    counter += 200;
                }
            }

            @Override
            protected void onFinish() {
                super.onFinish();
                synchronized (VSpeedDialView.this) {
                    animating = false;
                }
                if (currentSpeed != targetSpeed) {
                    startAnimation();
                }
            }
        });
    }

    public WeakHandler<VSpeedDialView> handler = new WeakHandler<VSpeedDialView>(this) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 6688:
                    currentSpeed += step;
                    // Clamping makes currentSpeed equal targetSpeed exactly, which the task's !=
                    // loop needs before it can stop.
                    if (step == 0) {
                        currentSpeed = targetSpeed;
                    } else if (step > 0) {
                        if (currentSpeed > targetSpeed) {
                            currentSpeed = targetSpeed;
                        }
                    } else {
                        if (currentSpeed < targetSpeed) {
                            currentSpeed = targetSpeed;
                        }
                    }
                    refresh();
                    break;
                default:
                    break;
            }
        }
    };

    private void refresh() {
        if (pointerImage != null) {
            pointerImage.setRotation(currentSpeed);
            float speed = actualSpeed;
            // While the pointer moves, the text follows it. Once settled, the text shows
            // actualSpeed, which may exceed the 260 cap.
            if (currentSpeed != targetSpeed) {
                speed = currentSpeed;
            }
            // The value is multiplied by 1000 and cut to int before formatting, so 42.5 becomes
            // 42500.
            descText.setText(MapUtils.formatDistanceScaled((int)(speed * 1000), true));
        }
    }

    private void updateDialImage() {
        if (GlobalConfig.isLengthUnitMetric()) {
            dialImage.setImageResource(R.drawable.widget_speed_dial);
        } else if (GlobalConfig.isLengthUnitImperial()) {
            dialImage.setImageResource(R.drawable.widget_speed_dial_english);
        }
    }

}
