package com.bririrex.app.ui.widget.dial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Compass dial: a ring with N/E/S/W turned against the heading and a fixed needle, heading in the middle. */
public class CompassDialView extends View {
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float rotate;

    public CompassDialView(Context context) {
        this(context, null);
    }

    public CompassDialView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CompassDialView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /** Heading in degrees, normalised to 0..360. */
    public void setRotate(float degrees) {
        rotate = ((degrees % 360) + 360) % 360;
        postInvalidate();
    }

    public float getRotate() {
        return rotate;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy) * 0.9f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(r / 20);
        paint.setColor(0xffffffff);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(r / 4);
        canvas.save();
        canvas.rotate(-rotate, cx, cy);
        String[] marks = {"N", "E", "S", "W"};
        for (int i = 0; i < 4; i++) {
            canvas.drawText(marks[i], cx, cy - r * 0.7f, paint);
            canvas.rotate(90, cx, cy);
        }
        canvas.restore();
        paint.setColor(0xffff0000);
        canvas.drawLine(cx, cy - r * 0.5f, cx, cy - r * 0.95f, paint);
        paint.setColor(0xffffffff);
        canvas.drawText(Math.round(rotate) + "°", cx, cy + r / 10, paint);
    }
}
