package com.bririrex.app.ui.widget.viewflow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Horizontal flow of the adapter's views, one screen wide each, that snaps to a whole view.
 * An attached ViewFlowIndicator follows the scroll and hears which view became current.
 */
public class ViewFlow extends HorizontalScrollView {
    public interface ViewFlowListener {
        void onSwitched(View view, int position);
    }

    private final LinearLayout strip;
    private Adapter adapter;
    private ViewFlowIndicator indicator;
    private int current;

    public ViewFlow(Context context) {
        this(context, null);
    }

    public ViewFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        strip = new LinearLayout(context);
        addView(strip);
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        strip.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) strip.addView(adapter.getView(i, null, strip));
        requestLayout();
    }

    public void setFlowIndicator(ViewFlowIndicator indicator) {
        this.indicator = indicator;
        indicator.setViewFlow(this);
    }

    public int getSelectedItemPosition() {
        return current;
    }

    public void setSelection(int position) {
        if (adapter == null || adapter.getCount() == 0) return;
        current = Math.max(0, Math.min(adapter.getCount() - 1, position));
        smoothScrollTo(current * getWidth(), 0);
        if (indicator != null) indicator.onSwitched(strip.getChildAt(current), current);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        for (int i = 0; i < strip.getChildCount(); i++) {
            strip.getChildAt(i).setLayoutParams(new LinearLayout.LayoutParams(w, LayoutParams.MATCH_PARENT));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (indicator != null) indicator.updateIndicator(l, t, oldl, oldt);
    }

    @Override
    public boolean onTouchEvent(android.view.MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if ((action == android.view.MotionEvent.ACTION_UP || action == android.view.MotionEvent.ACTION_CANCEL) && getWidth() > 0) {
            setSelection((getScrollX() + getWidth() / 2) / getWidth());
        }
        return handled;
    }
}
