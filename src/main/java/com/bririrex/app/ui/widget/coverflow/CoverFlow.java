package com.bririrex.app.ui.widget.coverflow;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * Gallery whose items shrink with their distance from the centre, down to the unselected scale
 * one item width away. Scrolling can be switched off; every touch is reported to changeListener.
 */
public class CoverFlow extends Gallery {
    public interface ChangeListener {
        void onChange();
    }

    public ChangeListener changeListener;
    private float unselectedScale = 1f;
    private boolean scrollEnable = true;

    public CoverFlow(Context context) {
        this(context, null);
    }

    public CoverFlow(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.galleryStyle);
    }

    public CoverFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setStaticTransformationsEnabled(true);
    }

    public void setUnselectedScale(float scale) {
        unselectedScale = scale;
        invalidate();
    }

    public void setScrollEnable(boolean enable) {
        scrollEnable = enable;
    }

    /** Scale of an item whose centre is distance pixels from the flow's centre, for items of the given width. */
    public static float scaleFor(float distance, float itemWidth, float unselectedScale) {
        float t = itemWidth <= 0 ? 1f : Math.min(1f, Math.abs(distance) / itemWidth);
        return 1f - (1f - unselectedScale) * t;
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        t.clear();
        t.setTransformationType(Transformation.TYPE_MATRIX);
        float center = getWidth() / 2f;
        float childCenter = child.getLeft() + child.getWidth() / 2f;
        float s = scaleFor(childCenter - center, child.getWidth(), unselectedScale);
        Matrix m = t.getMatrix();
        m.setScale(s, s, child.getWidth() / 2f, child.getHeight() / 2f);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (changeListener != null) changeListener.onChange();
        if (!scrollEnable && event.getActionMasked() == MotionEvent.ACTION_MOVE) return true;
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return scrollEnable && super.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return scrollEnable && super.onScroll(e1, e2, distanceX, distanceY);
    }
}
