package com.bririrex.app.ui.widget.ddsport;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import com.bririrex.app.sdk.bz.ddsport.model.WTrackInfo;
import com.bririrex.app.sdk.bz.gps.model.GpsRmcInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Watermark track: the GPS points drawn as a line fitted into the view with the same scale on
 * both axes (north up). With isCenter the track is centred, otherwise it starts at the top left.
 */
public class DDVTrackView extends View {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final List<GpsRmcInfo> points = new ArrayList<GpsRmcInfo>();
    private boolean center = true;
    private double minLat, maxLat, minLng, maxLng;

    public DDVTrackView(Context context) {
        this(context, null);
    }

    public DDVTrackView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DDVTrackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(0xff16e09b);
        linePaint.setStrokeWidth(3);
    }

    public void setCustomStyle(WTrackInfo info) {
        if (info.lineWidth > 0) linePaint.setStrokeWidth(info.lineWidth * Math.max(info.screenScaleX, 0.1f));
        if (info.lineColor != null) {
            try {
                linePaint.setColor(info.getSpliteColor(info.lineColor)[0]);
            } catch (RuntimeException e) {
                // unreadable colour: the default stays
            }
        }
        invalidate();
    }

    public void setTrackPoints(List<GpsRmcInfo> trackPoints, boolean isCenter) {
        points.clear();
        if (trackPoints != null) for (GpsRmcInfo p : trackPoints) if (p != null) points.add(p);
        center = isCenter;
        minLat = minLng = Double.MAX_VALUE;
        maxLat = maxLng = -Double.MAX_VALUE;
        for (GpsRmcInfo p : points) {
            minLat = Math.min(minLat, p.getLatitude());
            maxLat = Math.max(maxLat, p.getLatitude());
            minLng = Math.min(minLng, p.getLongitude());
            maxLng = Math.max(maxLng, p.getLongitude());
        }
        postInvalidate();
    }

    /** Where a GPS point falls in this view, or null before any track is set. */
    public PointF project(GpsRmcInfo p) {
        if (points.isEmpty() || getWidth() == 0) return null;
        float pad = linePaint.getStrokeWidth() * 2;
        float w = getWidth() - 2 * pad, h = getHeight() - 2 * pad;
        double spanLng = Math.max(maxLng - minLng, 1e-9), spanLat = Math.max(maxLat - minLat, 1e-9);
        double scale = Math.min(w / spanLng, h / spanLat);
        float offX = pad, offY = pad;
        if (center) {
            offX += (float) (w - spanLng * scale) / 2;
            offY += (float) (h - spanLat * scale) / 2;
        }
        return new PointF(offX + (float) ((p.getLongitude() - minLng) * scale), offY + (float) ((maxLat - p.getLatitude()) * scale));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        path.reset();
        for (int i = 0; i < points.size(); i++) {
            PointF pt = project(points.get(i));
            if (pt == null) return;
            if (i == 0) path.moveTo(pt.x, pt.y);
            else path.lineTo(pt.x, pt.y);
        }
        canvas.drawPath(path, linePaint);
    }
}
