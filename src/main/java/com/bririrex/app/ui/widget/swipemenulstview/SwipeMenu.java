package com.bririrex.app.ui.widget.swipemenulstview;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** The buttons a row reveals when swiped to the left. */
public class SwipeMenu {
    final Context context;
    final List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();

    public SwipeMenu(Context context) {
        this.context = context;
    }

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    /** Total width of the buttons. */
    int getWidth() {
        int w = 0;
        for (SwipeMenuItem item : items) w += item.width;
        return w;
    }
}
