/*
 * Draws a GPS track read from a file as a blurred path scaled to fit the view, with a dot at the
 * track's first point. setTrack replaces the current TrackState and builds the path in a
 * ThreadPoolManager task. A state replaced meanwhile is marked cancelled and never publishes a
 * path. The projection that toScreenPoint uses lives in static fields set by each build, and
 * VMarkerView reads it to line its marker up with the path.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.fennera.gazer.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.bz.cluster.LatLngBoundsBuilder;
import com.bririrex.app.sdk.bz.cluster.VLatLng;
import com.bririrex.app.sdk.bz.gps.model.GpsTrack;
import com.bririrex.app.sdk.callback.Converter;
import com.bririrex.app.sdk.map.coord.MapUtils;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.ThreadPoolManager;

import java.io.File;
import java.util.List;

/**
 * 显示运动轨迹的矢量图
 */
public class VTrackView extends View {

    private Context context;
    private int width, height;
    /**
     * center, origin and scale are static, so every instance shares the projection of the most
     * recent build.
     */
    private static Point center = new Point(0, 0);
    private static VLatLng origin = new VLatLng();
    private Paint trackPaint = new Paint();
    private PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
    private TrackState state = new TrackState();
    private static double scale;
    private Point currentPoint;
    private Converter callback;
    private Paint dotPaint = new Paint();

    public VTrackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        center = new Point(0, 0);
        origin = new VLatLng();
        int color = getResources().getColor(R.color.color_blue_20eefc);
        BlurMaskFilter blurMaskFilter = new BlurMaskFilter(10, BlurMaskFilter.Blur.OUTER);
        trackPaint.setMaskFilter(blurMaskFilter);
        trackPaint.setColor(color);
        trackPaint.setStrokeWidth(10);
        trackPaint.setAntiAlias(true);
        trackPaint.setStyle(Paint.Style.STROKE);

        dotPaint.setMaskFilter(blurMaskFilter);
        dotPaint.setColor(color);
        dotPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (width != getWidth() || height != getHeight()) {
            // A zero size is ignored so the path is never built at 0x0, where scale would divide
            // by zero. A real resize forces a rebuild so the path matches the new size.
            if (getWidth() != 0 && getHeight() != 0) {
                width = getWidth();
                height = getHeight();
                center = new Point(width / 2, height / 2);
                setTrack(state.track, true);
            }
        }
    }

    @Override
    public void invalidate() {
        // Posting through the main handler lets the build task request a redraw from whatever
        // thread it runs on.
        VApplication.getInstance().mainHandler.post(new Runnable() {
            @Override
            public void run() {
                VTrackView.super.invalidate();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Both paints carry a blur mask filter, which hardware-accelerated canvases do not render,
        // so the view draws on a software layer.
        setSoftwareLayer(this);
        canvas.setDrawFilter(drawFilter);
        canvas.drawPath(state.path, trackPaint);
        if (currentPoint != null) {
            canvas.drawCircle(currentPoint.x, currentPoint.y, 10, dotPaint);
        }
        super.onDraw(canvas);
    }

    public static void setSoftwareLayer(View view) {
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public boolean isTrackReady() {
        return state.isDone();
    }

    public void setCallback(Converter callback) {
        this.callback = callback;
    }

    public synchronized void setTrack(GpsTrack track, boolean force) {
        if (track == null) {
            return;
        }
        // Before layout only the track is recorded, with status 0. onLayout calls this again with
        // force once the size is known.
        if (width == 0 || height == 0) {
            // 页面未加载时，获取不到宽高
            if (!track.equals(state.track)) {
                state.cancelled = true;
                state = new TrackState();
                state.track = track;
            }
            return;
        }
        // A new track or a forced call starts a fresh state. Repeating the current track while it
        // is building or built only redraws.
        if (!track.equals(state.track) || force) {
            state.cancelled = true;
            state = new TrackState();
            state.track = track;
		} else {
			if (state.status != 0) {
				invalidate();
				return;
			}
		}
        invalidate();
        state.status = TrackState.BUILDING;
        ThreadPoolManager.submitTask(new NamedTask("view_trace") {
            // The state is captured at submit time, so the task keeps working on its own state
            // even after the field is replaced.
            TrackState trackState = state;
            
            @Override
            public void execute() {
                try {
                    // Builds share the static origin and scale, so they run one at a time.
                    synchronized (VTrackView.class) {
                        buildPath(trackState);
                    }
                    // The callback fires at most once, from inside this task, and only after a
                    // finished build. A build that throws or was cancelled leaves the callback for
                    // a later build.
                    if (callback != null && trackState.isDone()) {
                        callback.convert(true);
                        callback = null;
                    }
                } catch (Exception e) {
                    trackState.cancelled = true;
                }
                
                invalidate();
            }
        });
    }

    private void buildPath(TrackState trackState) {
        List<VLatLng> points = MapUtils.loadLatLngs(new File(trackState.track.getFilePath()));
		// With fewer than 2 points there is nothing to draw, so the state is marked built with
		// an empty path.
		if (points.size() < 2) {
			if (!trackState.cancelled) {
				trackState.status = TrackState.BUILT;
			}
			return;
		}
        LatLngBoundsBuilder builder = new LatLngBoundsBuilder();
        for (VLatLng point : points) {
            builder.include(point);
        }

        origin = builder.getCenter();

        // Scale is degrees per pixel: the larger of the two spans, each over 80% of its side, so
        // both axes share one scale and keep a margin. In a 1000x500 view, a latitude span of 0.02
        // and a longitude span of 0.04 both give 0.00005. A point 0.01 degrees east of origin then
        // lands 200 pixels right of center.
        int w = width * 8 / 10, h = height * 8 / 10;
        scale = Math.max(builder.getLatSpan() / h, builder.getLngSpan() / w);
        if (scale == 0) {
            // All points coincide; any nonzero scale maps them to the center.
            scale = 1;
        }

        Path track = new Path();
        Point screenPoint = new Point();
        toScreenPoint(points.get(0), screenPoint);
		currentPoint = screenPoint;
        int y0, x0;
        y0 = x0 = screenPoint.y;
        x0 = screenPoint.x;
        track.moveTo(x0, y0);

        int N = points.size();
        for (int i = 1; i < N; i++) {
            toScreenPoint(points.get(i), screenPoint);
			// A point that falls on the same pixel as the last one emitted is skipped.
			if (x0 != screenPoint.x || y0 != screenPoint.y) {
				y0 = screenPoint.y;
				x0 = screenPoint.x;
				track.lineTo(x0, y0);
			}
        }
        // A cancelled state gets no path, so a replaced build never overwrites the track being
        // drawn.
        if (!trackState.cancelled) {
            trackState.status = TrackState.BUILT;
            trackState.path = track;
        }
    }

	/**
	 * Longitude grows to the right and latitude upward from center. Results mean something only
	 * after a build has set origin and scale, and a null argument leaves screenPoint untouched.
	 */
	public void toScreenPoint(VLatLng point, Point screenPoint) {
		if (point == null || screenPoint == null) {
			return;
		}
        screenPoint.x = (int)(center.x + (point.longitude - origin.longitude)/scale);
        screenPoint.y = (int)(center.y - (point.latitude - origin.latitude)/scale);
    }

    private static class TrackState {

        private static final int BUILDING = 1;
        private static final int BUILT = 2;

        GpsTrack track;
        boolean cancelled = false;
        /**
         * 0 means not started; the status becomes BUILDING while the task runs and BUILT once a
         * path is stored. The path starts empty, so drawing before a build shows nothing.
         */
        int status = 0;
        Path path = new Path();

        boolean isDone() {
            return status == BUILT;
        }
    }
}
