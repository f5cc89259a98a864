package com.bririrex.app.ui.widget.dial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

/**
 * Speed dial: a 270° arc filled up to the speed (0..MAX_SPEED km/h, clamped), the speed in the
 * middle and the elapsed drive time (h:mm:ss) under it.
 */
public class DriveSpeedDialView extends View {
    public static final int MAX_SPEED = 240;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int speed;
    private long currentTime = -1;

    public DriveSpeedDialView(Context context) {
        this(context, null);
    }

    public DriveSpeedDialView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DriveSpeedDialView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setSpeed(int kmh) {
        speed = Math.max(0, Math.min(MAX_SPEED, kmh));
        postInvalidate();
    }

    public int getSpeed() {
        return speed;
    }

    /** Elapsed time in milliseconds. */
    public void setCurrentTime(long millis) {
        currentTime = millis;
        postInvalidate();
    }

    public static String formatTime(long millis) {
        long s = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy) * 0.9f;
        oval.set(cx - r, cy - r, cx + r, cy + r);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(r / 10);
        paint.setColor(0x55ffffff);
        canvas.drawArc(oval, 135, 270, false, paint);
        paint.setColor(0xff0bd5fe);
        canvas.drawArc(oval, 135, 270f * speed / MAX_SPEED, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffffffff);
        paint.setTextSize(r / 2.5f);
        canvas.drawText(String.valueOf(speed), cx, cy + r / 8, paint);
        if (currentTime >= 0) {
            paint.setTextSize(r / 6);
            canvas.drawText(formatTime(currentTime), cx, cy + r / 2, paint);
        }
    }
}
