/*
 * Shows a compass dial that turns smoothly toward a heading, with a text naming the sector and the
 * degrees. setDirection stores the target and a per-tick step of one fortieth of the remaining
 * angle. startAnimation keeps at most one worker submitted to ThreadPoolManager, which posts
 * WHAT_COMPASS to the handler every 40 ms while the current angle differs from the target. Each
 * message moves currentDegree one step, clamps it at the target and redraws; after about 10 s with
 * nothing to do the worker ends and a later call starts a fresh one.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.ThreadPoolManager;
import com.bririrex.app.sdk.utils.TimeUtils;

/**
 * 指南针视图
 *
 */
public class VCompassView extends LinearLayout {

    private Context context;
    private ImageView pointerImage;
    private ImageView dialImage;
    private TextView descText;

    /**
     * 角度补间步长
     */
    private float rotationStep;
    /**
     * 目标角度
     */
    private float targetDegree = 0;
    /**
     * 当前角度
     */
    private float currentDegree = targetDegree;
    /**
     * True while a worker is submitted and not yet finished; read and written under the view's
     * monitor in startAnimation and onFinish.
     */
    private boolean animating = false;

    /**
     * 四至八方向描述
     */
    private String[] directionDescs;

    public VCompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        inflate(this.context, R.layout.widget_compass_layout, this);
        pointerImage = (ImageView) findViewById(R.id.pointer_img);
        dialImage = (ImageView) findViewById(R.id.dial_img);
        descText = (TextView) findViewById(R.id.desc_text);

        // updateDisplay indexes this array from 0 to 7, so the resource needs at least eight
        // entries.
        directionDescs = this.context.getResources().getStringArray(R.array.compass_direction_desc);
        
        updateDisplay();
    }

    /**
     * 设置指向方向角度
     * 
     * @param degree
     */
    public void setDirection(float degree) {
        targetDegree = degree;

        // The step is taken from the angle shown now, e.g. current 10 and target 90 give 2 per
        // tick, forty ticks or about 1.6 s; a call in mid-turn recomputes it from the partial
        // angle.
        rotationStep = (targetDegree - currentDegree) / 40;
        startAnimation();
    }

    private synchronized void startAnimation() {
        if (!animating) {
            animating = true;

            NamedTask task = new NamedTask("view_degress") {
                int maxLoops = 10000;
                int loopCount = 0;

                @Override
                public void execute() {
                    while (loopCount < maxLoops) {
                        while (currentDegree != targetDegree) {
                            handler.sendEmptyMessage(WHAT_COMPASS);
                            TimeUtils.sleep(40);
                            loopCount = 0; // 执行刷新时重新计数
                        }

                        // Idle polling adds 200 per 200 ms sleep, so with maxLoops 10000 the
                        // worker exits after 50 quiet rounds, about 10 s; any redraw resets the
                        // count.
                        loopCount += 200;
                        TimeUtils.sleep(200);
                    }
                }

                @Override
                protected void onFinish() {
                    super.onFinish();
                    // Cleared only when the worker ends, so a later setDirection starts a new
                    // worker; a target set while this worker was ending starts one here.
                    synchronized (VCompassView.this) {
                        animating = false;
                        if (currentDegree != targetDegree) {
                            startAnimation();
                        }
                    }
                }
            };

            ThreadPoolManager.submitTask(task);
        }
    }

    public WeakHandler<VCompassView> handler = new WeakHandler<VCompassView>(this) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_COMPASS:
                    currentDegree += rotationStep;
                    // A zero step cannot move the angle, so it jumps to the target; the clamps
                    // below stop the last step from passing the target in either direction.
                    if (rotationStep == 0) {
                        currentDegree = targetDegree;
                    }
                    if (rotationStep > 0) { // 顺时针
                        if (currentDegree > targetDegree) {
                            currentDegree = targetDegree;
                        }
                    }else {// 逆时针
                        if (currentDegree < targetDegree) {
                            currentDegree = targetDegree;
                        }
                    }
                    updateDisplay();
                    break;
                default:
                    break;
            }
        }
    };

    /** 罗盘刷新 */
    private static final int WHAT_COMPASS = 6688;

    private void updateDisplay() {
        if (dialImage != null) {
            // The dial turns by the negative heading, opposite to the heading value.
            dialImage.setRotation(-currentDegree);

            // The heading is rounded and reduced by 360 before a label is chosen, e.g. 45.4 gives
            // 45 and index 1, exactly 90 gives index 2, and 360.2 gives 0 and index 0; 90, 180 and
            // 270 each have their own entry.
            int degrees = Math.round(currentDegree) % 360;
            int descIndex = 0;// 正北
            if (degrees != 0) {
                if (degrees < 90) {
                    descIndex = 1;
                } else if (degrees == 90) {
                    descIndex = 2;
                } else if (degrees < 180) {
                    descIndex = 3;
                } else if (degrees == 180) {
                    descIndex = 4;
                } else if (degrees < 270) {
                    descIndex = 5;
                } else if (degrees == 270) {
                    descIndex = 6;
                } else if (degrees < 360) {
                    descIndex = 7;
                }
            }
            descText.setText(directionDescs[descIndex] + degrees + "°");
        }
    }

}
