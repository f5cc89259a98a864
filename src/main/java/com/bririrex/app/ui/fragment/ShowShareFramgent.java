/*
 * Tab fragment with no title bar, a null title, no action when its tab appears, and tab swiping
 * turned off.
 */
package com.bririrex.app.ui.fragment;

public class ShowShareFramgent extends AbsTabFragment {

    @Override
    protected boolean hasTitleBar() {
        return false;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void onTabAppear(boolean firstTime) {

    }

    @Override
    public boolean isTabSwipeable() {
        return false;
    }

}
