package com.bririrex.app.ui.widget.ddsport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.bririrex.app.sdk.bz.ddsport.model.WGSensorInfo;
import com.bririrex.app.sdk.bz.gps.model.SensorData;

/**
 * Watermark g-sensor dial: a cross-hair circle (or the style's dashboard image) with a point
 * at the current x/y acceleration; 1000 (1 g) reaches the rim, larger values stay on it.
 */
public class DDGsensor extends View {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap dashboard;
    private float pointRadius = 6;
    private int x, y;

    public DDGsensor(Context context) {
        this(context, null);
    }

    public DDGsensor(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DDGsensor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(0xffffffff);
        linePaint.setStrokeWidth(2);
        pointPaint.setColor(0xffff0000);
    }

    public void setCustomStyle(WGSensorInfo info) {
        if (info.dashboardIconName != null) dashboard = BitmapFactory.decodeFile(info.getFilePath(info.dashboardIconName));
        if (info.dashboardLineWidth > 0) linePaint.setStrokeWidth(info.dashboardLineWidth);
        try {
            if (info.dashboardLineColor != null) linePaint.setColor(info.getSpliteColor(info.dashboardLineColor)[0]);
            if (info.currentPointColor != null) pointPaint.setColor(info.getSpliteColor(info.currentPointColor)[0]);
            if (info.currentPointSize != null) pointRadius = Float.parseFloat(info.getCommSplite(info.currentPointSize)[0]) / 2;
        } catch (RuntimeException e) {
            // unreadable colour or size: the defaults stay
        }
        invalidate();
    }

    public void setCurrentSensorData(SensorData data) {
        x = data.x;
        y = data.y;
        postInvalidate();
    }

    /** Offset of a reading from the centre, for a dial of the given radius. */
    public static float[] pointOffset(int x, int y, float radius) {
        float dx = x * radius / 1000f, dy = y * radius / 1000f;
        float len = (float) Math.hypot(dx, dy);
        if (len > radius) {
            dx = dx * radius / len;
            dy = dy * radius / len;
        }
        return new float[]{dx, dy};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy) - pointRadius;
        if (dashboard != null) {
            canvas.drawBitmap(dashboard, null, new android.graphics.RectF(0, 0, getWidth(), getHeight()), null);
        } else {
            canvas.drawCircle(cx, cy, r, linePaint);
            canvas.drawLine(cx - r, cy, cx + r, cy, linePaint);
            canvas.drawLine(cx, cy - r, cx, cy + r, linePaint);
        }
        float[] d = pointOffset(x, y, r);
        canvas.drawCircle(cx + d[0], cy + d[1], pointRadius, pointPaint);
    }
}
