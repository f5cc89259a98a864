/*
 * ListView that measures to the total height of its rows and never scrolls itself.
 */
package com.bririrex.app.ui.widget.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class NoScrollListView extends ListView {

    public NoScrollListView(Context context) {
        super(context);
    }

    public NoScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with a huge size makes ListView sum all row heights; shifting right by 2 keeps
        // the value clear of the two high bits a MeasureSpec uses for its mode.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_MOVE is swallowed, so down and up still reach rows and taps work.
        return ev.getAction() == MotionEvent.ACTION_MOVE ? true : super.dispatchTouchEvent(ev);
    }


}
