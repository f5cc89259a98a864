package com.bririrex.app.ui.widget.ddsport.view2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.bririrex.app.ui.widget.ddsport.DDGsensor;

/**
 * Player g-sensor dial: a cross-hair circle with a point at the x/y acceleration (1000 = 1 g at
 * the rim, clamped there). In sensor mode (sport type 1) the two values are also written out in g.
 */
public class SportGsensorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float gx, gy;
    private int sportType;

    public SportGsensorView(Context context) {
        this(context, null);
    }

    public SportGsensorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SportGsensorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(float x, float y) {
        gx = x;
        gy = y;
        postInvalidate();
    }

    public void setSportType(int type) {
        sportType = type;
        postInvalidate();
    }

    public void setMaxWScale(float scale) {
        setScaleX(scale);
        setScaleY(scale);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy) * 0.85f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(0xffffffff);
        canvas.drawCircle(cx, cy, r, paint);
        canvas.drawLine(cx - r, cy, cx + r, cy, paint);
        canvas.drawLine(cx, cy - r, cx, cy + r, paint);
        paint.setStyle(Paint.Style.FILL);
        float[] d = DDGsensor.pointOffset(Math.round(gx), Math.round(gy), r);
        paint.setColor(0xffff6306);
        canvas.drawCircle(cx + d[0], cy + d[1], r / 10, paint);
        if (sportType == 1) {
            paint.setColor(0xffffffff);
            paint.setTextSize(r / 5);
            canvas.drawText(String.format(java.util.Locale.US, "%.2f / %.2f g", gx / 1000f, gy / 1000f), cx, cy + r + r / 5, paint);
        }
    }
}
