package com.bririrex.app.ui.widget.stickyNavLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * Vertical layout of a header (first child), a tab bar and the content below: dragging up first
 * scrolls the header away until the tab bar is stuck at the top (or just below a bar lying over
 * the page, see {@link #setStickTop}), and dragging down brings it back when the content is at its
 * top. The callback hears the scroll as an alpha 0..255 (0: header fully shown, 255: scrolled as
 * far as it goes).
 */
public class StickyNavLayout extends LinearLayout {
    public interface ScrollCallback {
        void onScroll(int alpha);
    }

    private ScrollCallback callBack;
    private boolean isSelf;
    private final int touchSlop;
    private float lastY;
    private boolean dragging;
    private int stickTop;

    public StickyNavLayout(Context context) {
        this(context, null);
    }

    public StickyNavLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setCallBack(ScrollCallback callBack) {
        this.callBack = callBack;
    }

    /** Whether the page is the user's own one. */
    public void setIsSelf(boolean isSelf) {
        this.isSelf = isSelf;
    }

    /** Where the tab bar stops, in px below this layout's top: the height of a bar lying over the page. */
    public void setStickTop(int stickTop) {
        this.stickTop = stickTop;
        requestLayout();
    }

    /** How far the header can scroll away: until the tab bar is stickTop below the top. */
    private int headerHeight() {
        return getChildCount() > 1 ? getChildAt(0).getMeasuredHeight() - stickTop : 0;
    }

    /** Alpha for a scroll position: 255 * scrollY / range, within 0..255. */
    public static int alphaFor(int scrollY, int range) {
        if (range <= 0) return 0;
        return Math.max(0, Math.min(255, scrollY * 255 / range));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // the content below the tab bar fills the height that is left once the header has scrolled away
        if (getChildCount() > 2 && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            View content = getChildAt(2);
            int h = getMeasuredHeight() - getChildAt(1).getMeasuredHeight() - stickTop;
            content.getLayoutParams().height = h;
            content.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        y = Math.max(0, Math.min(headerHeight(), y));
        if (y != getScrollY()) {
            super.scrollTo(x, y);
            if (callBack != null) callBack.onScroll(alphaFor(y, headerHeight()));
        }
    }

    private boolean contentAtTop() {
        return getChildCount() < 3 || !getChildAt(2).canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - lastY;
                boolean headerShown = getScrollY() < headerHeight();
                if (Math.abs(dy) > touchSlop && ((dy < 0 && headerShown) || (dy > 0 && getScrollY() > 0 && contentAtTop()))) {
                    dragging = true;
                    lastY = ev.getY();
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollBy(0, (int) (lastY - ev.getY()));
                lastY = ev.getY();
                return true;
            default:
                dragging = false;
                return true;
        }
    }
}
