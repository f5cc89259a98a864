/*
 * Draws a dial of tick marks and a triangular needle whose angle follows a speed. setSpeed turns
 * the speed into a target angle and a per-step increment. One background task sends step messages
 * while the needle is off target, and the handler moves currentAngle toward the target and
 * redraws. The shared animating flag keeps a second task from starting while one runs.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.ThreadPoolManager;
import com.bririrex.app.sdk.utils.TimeUtils;

/*************************************************************
 * 简单的仪表盘，无数字文字
 *************************************************************/
public class VSimpleDialView extends View {
    
    /**
     * The dial spans 270 degrees, from 135 to 405. Under the sine and cosine mapping in drawTicks,
     * 90 points left, 180 up, 270 right and 360 down. So 405, which is speed zero, sits at the
     * lower left and 135 at the upper left.
     */
    private static final int[] DIAL_ANGLES = {135, 405};
    private Paint speedPaint = new Paint(); //速度画笔
    private Paint normalPaint = new Paint(); //刻度画笔
    private int width,height,radius;
    private Point center;
    private boolean animating = false;
    private float targetAngle = DIAL_ANGLES[1];//目标角度
    private float currentAngle = targetAngle;//当前角度
    private float step; //距离目标角的变换梯度
    
    public VSimpleDialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int speedColor = context.getResources().getColor(R.color.widget_trackmap_dial_speed);
        int normalColor = context.getResources().getColor(R.color.widget_trackmap_dial_normal);
        
        speedPaint.setColor(speedColor); 
        speedPaint.setStrokeWidth(2);
        speedPaint.setAntiAlias(true);          
        speedPaint.setStyle(Paint.Style.FILL); 
        
        normalPaint.setColor(normalColor); 
        normalPaint.setStrokeWidth(2);
        normalPaint.setAntiAlias(true);          
        normalPaint.setStyle(Paint.Style.FILL); 
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if(width != getWidth() || height != getHeight())
        {
            width = getWidth();
            height = getHeight();
            center = new Point(width/2, height/2);
            radius = Math.min(width, height)/2;
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        drawTicks(canvas);
        super.onDraw(canvas);
    }

    /**
     * 画刻度
     */
    private void drawTicks(Canvas canvas) {
        // Only multiples of 3 get a tick, 91 in all from 135 to 405. Each tick runs from the rim
        // in to 90% of the radius.
        for(int angle = DIAL_ANGLES[0]; angle <= DIAL_ANGLES[1]; angle++) {
            if(angle % 3 != 0) {
                continue;
            }
            float dx = (float) Math.sin(Math.toRadians(angle)) * radius;
            float dy = (float) Math.cos(Math.toRadians(angle)) * radius;
            float x1 = dx * 0.90f;
            float y1 = dy * 0.90f;
            // Ticks from the needle up to 405, the zero end, use the speed paint, so the
            // highlighted arc grows with speed.
            if(angle>=currentAngle) {
                //速度范围内的刻度
                canvas.drawLine(center.x - dx, center.y + dy, center.x - x1, center.y + y1, speedPaint);
            } else {
                //其余刻度
                canvas.drawLine(center.x - dx, center.y + dy, center.x - x1, center.y + y1, normalPaint);
            }
        }
        //当前速度刻度线
        float angle = currentAngle;
        // The needle is a triangle. Its tip sits at 89% of the radius on the current angle, and
        // its base corners sit at 81% and 5 degrees to either side.
        float dx = (float) Math.sin(Math.toRadians(angle)) * radius * 0.89f;
        float dy = (float) Math.cos(Math.toRadians(angle)) * radius * 0.89f;
        
        float lx = (float) Math.sin(Math.toRadians(angle-5)) * radius * 0.81f;
        float ly = (float) Math.cos(Math.toRadians(angle-5)) * radius * 0.81f;
        
        float rx = (float) Math.sin(Math.toRadians(angle+5)) * radius * 0.81f;
        float ry = (float) Math.cos(Math.toRadians(angle+5)) * radius * 0.81f;
        
        Path path = new Path();  
        path.moveTo(center.x - dx, center.y + dy);   
        path.lineTo(center.x - lx, center.y + ly); 
        path.lineTo(center.x - rx, center.y + ry);
        path.close();  
 
        canvas.drawPath(path, speedPaint); 
    }
     
    public void setSpeed(float speed) {
        float limit = DIAL_ANGLES[1] - DIAL_ANGLES[0];
        speed = Math.min(speed, limit);
        //修正角度值
        float targetAngle = (int)(DIAL_ANGLES[1] - speed);
        if(this.targetAngle == targetAngle) {
            return;
        }
        //目标角度改变时，计算步长
        this.targetAngle = targetAngle;
        // The gap is covered in 40 equal steps from wherever the needle is now; 405 to 344 gives
        // -1.525 per step.
        step = (targetAngle - currentAngle) / 40f;
        startAnimation();//动画
    }
    
    private void startAnimation() {
        synchronized (this) {
            // The flag is tested and set under the lock. A call made while a task runs therefore
            // only updates target and step, which that task picks up.
            if(this.animating) {
                return;
            }
            this.animating = true;
        }
        ThreadPoolManager.submitTask(new NamedTask("view_speed") {
            int limit = 10000, counter = 0;
            @Override
            public void execute() {
                // While off target, the task sends a step message and sleeps 40, resetting the
                // idle counter. On target it sleeps 200 at a time and quits once the counter
                // reaches 10000, which is 50 idle rounds.
                while (counter < limit) {
                    while (currentAngle != targetAngle) {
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

                synchronized (VSimpleDialView.this) {
                    animating = false;
                }
                // A target set after the loop ended but before the flag was cleared is caught here
                // by starting a new task.
                if (currentAngle != targetAngle) {
                    startAnimation();
                }
            }
        });
    }
    
    public WeakHandler<VSimpleDialView> handler = new WeakHandler<VSimpleDialView>(this) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 6688:
                    currentAngle += step;
                    // Overshoot is clamped so currentAngle ends exactly equal to targetAngle. The
                    // task compares them with !=, so float drift after 40 additions would
                    // otherwise keep it stepping.
                    if(step==0) {
                        currentAngle = targetAngle;
                    } else if(step>0) {
                        if(currentAngle>targetAngle) {
                            currentAngle = targetAngle;
                        }
                    }else {
                        if(currentAngle<targetAngle) {
                            currentAngle = targetAngle;
                        }
                    }
                    invalidate();
                    break;
                default:
                    break;
            }
        }
    };
}
