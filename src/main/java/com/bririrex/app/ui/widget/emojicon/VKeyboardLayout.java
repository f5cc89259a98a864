package com.bririrex.app.ui.widget.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Reports the soft keyboard opening and closing, seen as this layout shrinking or growing back
 * by more than a quarter of its height: KEYBOARD_SHOW (-3) and KEYBOARD_HIDE (-2).
 */
public class VKeyboardLayout extends LinearLayout {
    public static final int KEYBOARD_HIDE = -2;
    public static final int KEYBOARD_SHOW = -3;

    public interface OnKeyboardStateListener {
        void onKeyboardStateChanged(int keyBoardState);
    }

    private OnKeyboardStateListener listener;
    private int fullHeight;

    public VKeyboardLayout(Context context) {
        this(context, null);
    }

    public VKeyboardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnkeyBoardStateListener(OnKeyboardStateListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fullHeight = Math.max(fullHeight, h);
        if (listener == null || oldh == 0) return;
        if (oldh - h > fullHeight / 4) listener.onKeyboardStateChanged(KEYBOARD_SHOW);
        else if (h - oldh > fullHeight / 4) listener.onKeyboardStateChanged(KEYBOARD_HIDE);
    }
}
