package com.bririrex.app.ui.widget.ddsport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import com.bririrex.app.sdk.bz.ddsport.model.WTrackInfo;
import com.bririrex.app.sdk.bz.gps.model.GpsRmcInfo;

/** Current position on a DDVTrackView of the same size: the style's point image, or a dot. */
public class DDVTrackMark extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DDVTrackView trackView;
    private GpsRmcInfo markPoint;
    private Bitmap pointBitmap;
    private float radius = 6;

    public DDVTrackMark(Context context) {
        this(context, null);
    }

    public DDVTrackMark(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DDVTrackMark(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setColor(0xffff0000);
    }

    public void setTrackView(DDVTrackView trackView) {
        this.trackView = trackView;
    }

    public void setCustomStyle(WTrackInfo info) {
        if (info.currentPointName != null) pointBitmap = BitmapFactory.decodeFile(info.getFilePath(info.currentPointName));
        try {
            if (info.currentPointSize != null) radius = Float.parseFloat(info.getCommSplite(info.currentPointSize)[0]) * Math.max(info.screenScaleX, 0.1f) / 2;
            if (info.currentPointColor != null) paint.setColor(info.getSpliteColor(info.currentPointColor)[0]);
        } catch (RuntimeException e) {
            // unreadable size or colour: the defaults stay
        }
        invalidate();
    }

    public void setMarkPoint(GpsRmcInfo point) {
        markPoint = point;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (trackView == null || markPoint == null) return;
        PointF pt = trackView.project(markPoint);
        if (pt == null) return;
        if (pointBitmap != null) canvas.drawBitmap(pointBitmap, pt.x - pointBitmap.getWidth() / 2f, pt.y - pointBitmap.getHeight() / 2f, null);
        else canvas.drawCircle(pt.x, pt.y, radius, paint);
    }
}
