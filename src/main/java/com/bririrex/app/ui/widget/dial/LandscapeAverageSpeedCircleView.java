package com.bririrex.app.ui.widget.dial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.bririrex.app.sdk.bz.gps.model.GpsTrack;

/** Circle showing a track's average speed in km/h with one decimal, scaled with the overlay. */
public class LandscapeAverageSpeedCircleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected float speed;

    public LandscapeAverageSpeedCircleView(Context context) {
        this(context, null);
    }

    public LandscapeAverageSpeedCircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LandscapeAverageSpeedCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /** Speed in km/h. */
    public void setAverageSpedTv(float kmh) {
        speed = Math.max(0, kmh);
        postInvalidate();
    }

    /** Takes the track's average speed, kept in metres per hour. */
    public void updateTrack(GpsTrack track) {
        setAverageSpedTv(track.avgSpeed / 1000f);
    }

    public void setMaxWScale(float scale) {
        setScaleX(scale);
        setScaleY(scale);
    }

    public String getSpeedText() {
        return String.format(java.util.Locale.US, "%.1f", speed);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy) * 0.9f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(r / 12);
        paint.setColor(0xffffffff);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(r / 2.5f);
        canvas.drawText(getSpeedText(), cx, cy + r / 8, paint);
    }
}
