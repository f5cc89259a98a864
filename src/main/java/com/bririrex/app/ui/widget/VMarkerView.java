/*
 * Draws a location marker over a VTrackView, placing it with that view's screen projection so it
 * lines up with the drawn path. Each updateMarker call rebuilds a matrix that rotates the marker
 * bitmap and centres it on the projected point, then posts a redraw. While the track is not yet
 * built, the update is parked as the track view's single callback and replayed when the build
 * reports success.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.fennera.gazer.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.bz.cluster.VLatLng;
import com.bririrex.app.sdk.bz.gps.model.GpsRmcInfo;
import com.bririrex.app.sdk.callback.Converter;

/**
 * 根据当前位置实时显示自定义的 Marker
 */
public class VMarkerView extends View {

    private Context context;
    /**
     * halfWidth and halfHeight are half the marker bitmap's size, used as the rotation pivot and
     * the centring offset; they stay 0 until the first layout.
     */
    private int width, height, halfWidth = 0, halfHeight = 0;
    private VTrackView trackView;
    private Bitmap markerBitmap;
    private BitmapDrawable markerDrawable;
    private Point point = new Point();
    private Matrix matrix = new Matrix();
    private Paint paint = new Paint();

    public VMarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        markerDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.widget_location_marker);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (width != getWidth() || height != getHeight()) {
            width = getWidth();
            height = getHeight();
            // These come from the bitmap, not the view, but they are refreshed only when the
            // view's own size changes.
            halfWidth = markerDrawable.getBitmap().getWidth()/2;
            halfHeight = markerDrawable.getBitmap().getHeight()/2;
        }
    }
    
    public void setTrackView(VTrackView trackView) {
        this.trackView = trackView;
    }

    public void updateMarker(final GpsRmcInfo info) {
        // setTrackView must be called first. The track view holds only one callback, so a newer
        // pending update replaces an older one and only the latest is replayed.
        if (!trackView.isTrackReady()) {
            trackView.setCallback(new Converter() {
                @Override
                public Object convert(Object value) {
                    if ((Boolean) value) {
                        updateMarker(info);
                    }
                    return null;
                }
            });
        } else {
            // A null fix hides the marker. A fix not marked valid keeps the previous bitmap and
            // matrix, so the marker stays where it was.
            if (info == null) {
                markerBitmap = null;
            } else if (info.valid) {
                if (markerBitmap == null) {
                    markerBitmap = markerDrawable.getBitmap();
                }
                matrix.reset();
                // For example, a 40x60 bitmap gives a pivot of (20,30). With the point at
                // (300,500) the bitmap's top-left lands at (280,470), its centre on the point,
                // turned by the heading.
                matrix.postRotate(info.direction, halfWidth, halfHeight);
                trackView.toScreenPoint(info.toLocation(), point);
                matrix.postTranslate(point.x - halfWidth, point.y - halfHeight);
            }
            // A replayed update runs inside VTrackView's build task, so the redraw is posted
            // through the main handler rather than called here.
            VApplication.getInstance().mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    invalidate();
                }
            });
        }
    }

    public void updateMarker(final VLatLng latLng) {
        if (!trackView.isTrackReady()) {
            trackView.setCallback(new Converter() {
                @Override
                public Object convert(Object value) {
                    if ((Boolean) value) {
                        updateMarker(latLng);
                    }
                    return null;
                }
            });
        } else {
            if (latLng == null) {
                markerBitmap = null;
            } else {
                if (markerBitmap == null) {
                    markerBitmap = markerDrawable.getBitmap();
                }
                matrix.reset();
                // Here the bitmap is offset by -half sizes, so its centre lands on the point,
                // as in the GPS overload.
                matrix.postRotate(0, halfWidth, halfHeight);
                trackView.toScreenPoint(latLng, point);
                matrix.postTranslate(point.x - halfWidth, point.y - halfHeight);
            }
            VApplication.getInstance().mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    invalidate();
                }
            });
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (markerBitmap != null) {
            canvas.drawBitmap(markerBitmap, matrix, paint);
        }
        super.onDraw(canvas);
    }
}
