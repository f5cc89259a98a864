/*
 * Expandable list that measures itself at its full content height and swallows move gestures, so
 * it can sit inside a scrolling parent without scrolling by itself.
 */
package com.bririrex.app.ui.widget.expandlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;

public class NoScrollExpandListView extends ExpandableListView{

    public NoScrollExpandListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoScrollExpandListView(Context context) {
        super(context);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 is the largest size that fits the 30-bit size field of a
        // MeasureSpec. With AT_MOST, the list measures every row instead of a scroll window.
        int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,   MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true on ACTION_MOVE consumes the move before the list or its children see it,
        // so drags never scroll. Down and up still pass through, so clicks keep working.
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }
}
