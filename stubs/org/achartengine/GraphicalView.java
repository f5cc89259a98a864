package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

/**
 * Stand-in for AChartEngine's GraphicalView, pie chart only: draws each value of the series as a
 * slice in its renderer's colour, clockwise from the start angle, a highlighted slice pulled out a
 * little, values written in the renderer's format; tells which slice was last touched.
 */
public class GraphicalView extends View {
    private final CategorySeries series;
    private final DefaultRenderer renderer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float touchX = -1, touchY = -1;

    public GraphicalView(Context context, CategorySeries series, DefaultRenderer renderer) {
        super(context);
        this.series = series;
        this.renderer = renderer;
    }

    public void repaint() {
        postInvalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchX = event.getX();
            touchY = event.getY();
        }
        return super.onTouchEvent(event) || renderer.isClickEnabled();
    }

    private double total() {
        double sum = 0;
        for (int i = 0; i < series.getItemCount(); i++) {
            sum += series.getValue(i);
        }
        return sum;
    }

    /** The slice under the last touch, or null when the touch was outside the pie. */
    public SeriesSelection getCurrentSeriesAndPoint() {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, radius = Math.min(cx, cy) * 0.8f;
        double total = total();
        if (touchX < 0 || total <= 0 || Math.hypot(touchX - cx, touchY - cy) > radius) {
            return null;
        }
        double angle = Math.toDegrees(Math.atan2(touchY - cy, touchX - cx)) - renderer.getStartAngle();
        angle = ((angle % 360) + 360) % 360;
        double start = 0;
        for (int i = 0; i < series.getItemCount(); i++) {
            double sweep = series.getValue(i) / total * 360;
            if (angle >= start && angle < start + sweep) {
                return new SeriesSelection(0, i, series.getValue(i));
            }
            start += sweep;
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, radius = Math.min(cx, cy) * 0.8f;
        double total = total();
        if (total <= 0) {
            return;
        }
        float start = renderer.getStartAngle();
        for (int i = 0; i < series.getItemCount() && i < renderer.getSeriesRendererCount(); i++) {
            SimpleSeriesRenderer r = renderer.getSeriesRendererAt(i);
            float sweep = (float) (series.getValue(i) / total * 360);
            double mid = Math.toRadians(start + sweep / 2);
            float shift = r.isHighlighted() ? radius * 0.08f : 0;
            float x = cx + (float) Math.cos(mid) * shift, y = cy + (float) Math.sin(mid) * shift;
            paint.setColor(r.getColor());
            canvas.drawArc(new RectF(x - radius, y - radius, x + radius, y + radius), start, sweep, true, paint);
            if (renderer.isDisplayValues() && r.getChartValuesFormat() != null) {
                paint.setColor(renderer.getLabelsColor());
                paint.setTextSize(renderer.getLabelsTextSize());
                canvas.drawText(r.getChartValuesFormat().format(series.getValue(i)),
                        x + (float) Math.cos(mid) * radius * 0.6f, y + (float) Math.sin(mid) * radius * 0.6f, paint);
            }
            start += sweep;
        }
    }
}
