package com.bririrex.app.ui.widget.photoviewer;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager of PhotoViews: a horizontal drag turns the page only when the listener reports that
 * the photo under the finger shows the edge on the side the page would come from; otherwise the
 * drag goes to the photo.
 */
public class PhotoViewPager extends ViewPager {
    public enum TouchEdge { NONE, LEFT, RIGHT, BOTH }

    public interface OnInterceptTouchListener {
        TouchEdge getTouchArea(float x, float y);
    }

    private OnInterceptTouchListener listener;
    private float downX;
    private TouchEdge edge = TouchEdge.BOTH;

    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnInterceptTouchListener(OnInterceptTouchListener l) {
        listener = l;
    }

    /** Whether a drag by dx (positive = finger moving right) may turn the page at this edge. */
    public static boolean allowsPaging(TouchEdge edge, float dx) {
        if (edge == TouchEdge.BOTH) return true;
        if (dx > 0) return edge == TouchEdge.LEFT;
        if (dx < 0) return edge == TouchEdge.RIGHT;
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            edge = listener == null ? TouchEdge.BOTH : listener.getTouchArea(ev.getX(), ev.getY());
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !allowsPaging(edge, ev.getX() - downX)) {
            return false;
        }
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // pointer index out of range during a pinch
            return false;
        }
    }
}
