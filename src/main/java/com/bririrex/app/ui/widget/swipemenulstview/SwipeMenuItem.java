package com.bririrex.app.ui.widget.swipemenulstview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** One button of a row's swipe menu: background, icon and width in pixels. */
public class SwipeMenuItem {
    final Context context;
    Drawable background;
    int iconRes;
    int width;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public void setIcon(int resId) {
        this.iconRes = resId;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
