package com.bririrex.app.ui.widget.photoviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view for a photo: the bitmap is fitted into the view (centred, never scaled above the
 * maximum initial scale), and when zoom is allowed it can be pinched between 1x and MAX_ZOOM
 * of that fit, double-tapped to 2x and back, and dragged while zoomed. The edge tests tell a
 * pager whether a drag at a point should turn the page instead of moving the image.
 */
public class PhotoView extends ImageView {
    public static final float MAX_ZOOM = 4f;
    private final Matrix base = new Matrix(), zoom = new Matrix(), draw = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private Bitmap photo;
    private float maxInitialScale = Float.MAX_VALUE;
    private boolean zoomable;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                zoomBy(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (getZoom() <= 1f) return false;
                zoom.postTranslate(-dx, -dy);
                apply();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (getZoom() > 1f) reset();
                else zoomBy(2f, e.getX(), e.getY());
                return true;
            }
        });
    }

    public void setBitmap(Bitmap bitmap) {
        photo = bitmap;
        setImageBitmap(bitmap);
        reset();
    }

    public void setPhoto(Bitmap bitmap) {
        setBitmap(bitmap);
    }

    public void setPhotoBitmap(Bitmap bitmap) {
        setBitmap(bitmap);
    }

    public Bitmap getPhoto() {
        return photo;
    }

    /** Drops the bitmap reference; the caller recycles it. */
    public void release() {
        photo = null;
        setImageDrawable(null);
    }

    public void recycleBitmap() {
        Bitmap b = photo;
        release();
        if (b != null && !b.isRecycled()) b.recycle();
    }

    public void setMaxInitialScale(float scale) {
        maxInitialScale = scale;
        reset();
    }

    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
        if (!zoomable) reset();
    }

    public void setAllowZoom(boolean allow) {
        setZoomable(allow);
    }

    public void setEnableZoom(boolean enable) {
        setZoomable(enable);
    }

    /** Back to the fitted, unzoomed image. */
    public void reset() {
        zoom.reset();
        apply();
    }

    public void resetScale() {
        reset();
    }

    public void resetZoom() {
        reset();
    }

    public float getZoom() {
        float[] v = new float[9];
        zoom.getValues(v);
        return v[Matrix.MSCALE_X];
    }

    /** Multiplies the zoom around a focus point, keeping it within 1..MAX_ZOOM. */
    public void zoomBy(float factor, float fx, float fy) {
        if (!zoomable) return;
        float target = Math.max(1f, Math.min(MAX_ZOOM, getZoom() * factor));
        float f = target / getZoom();
        zoom.postScale(f, f, fx, fy);
        apply();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        reset();
    }

    /** Fits the bitmap, then applies the zoom and keeps the image covering the view where it can. */
    private void apply() {
        base.reset();
        if (getDrawable() != null && getWidth() > 0 && getHeight() > 0) {
            float dw = getDrawable().getIntrinsicWidth(), dh = getDrawable().getIntrinsicHeight();
            if (dw > 0 && dh > 0) {
                float s = Math.min(maxInitialScale, Math.min(getWidth() / dw, getHeight() / dh));
                base.postScale(s, s);
                base.postTranslate((getWidth() - dw * s) / 2, (getHeight() - dh * s) / 2);
            }
        }
        draw.set(base);
        draw.postConcat(zoom);
        RectF r = displayRect(draw);
        if (r != null) {
            float dx = 0, dy = 0;
            if (r.width() <= getWidth()) dx = (getWidth() - r.width()) / 2 - r.left;
            else if (r.left > 0) dx = -r.left;
            else if (r.right < getWidth()) dx = getWidth() - r.right;
            if (r.height() <= getHeight()) dy = (getHeight() - r.height()) / 2 - r.top;
            else if (r.top > 0) dy = -r.top;
            else if (r.bottom < getHeight()) dy = getHeight() - r.bottom;
            zoom.postTranslate(dx, dy);
            draw.postTranslate(dx, dy);
        }
        setImageMatrix(draw);
    }

    private RectF displayRect(Matrix m) {
        if (getDrawable() == null) return null;
        RectF r = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        m.mapRect(r);
        return r;
    }

    /** Whether the image's left edge is in view, so dragging right should go to the previous page. */
    public boolean isLeftEdge(float x, float y) {
        RectF r = displayRect(draw);
        return r == null || r.left >= -1f;
    }

    /** Whether the image's right edge is in view, so dragging left should go to the next page. */
    public boolean isRightEdge(float x, float y) {
        RectF r = displayRect(draw);
        return r == null || r.right <= getWidth() + 1f;
    }

    public boolean hitLeft(float x, float y) {
        return isLeftEdge(x, y);
    }

    public boolean hitRight(float x, float y) {
        return isRightEdge(x, y);
    }

    public boolean isAtLeftEdge(float x, float y) {
        return isLeftEdge(x, y);
    }

    public boolean isAtRightEdge(float x, float y) {
        return isRightEdge(x, y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!zoomable) return super.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }
}
