package com.bririrex.app.ui.widget.swipemenulstview;

/** Fills the menu of each row of a SwipeMenuListView. */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
