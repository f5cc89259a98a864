package com.bririrex.app.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.bririrex.app.sdk.bz.usermgr.model.account.User;

/**
 * A page of a tabbed screen (MainActivity, PersonalHomePageActivity): the host tells it when it is
 * selected or shown, asks for its action-bar view and menu, and routes device results to it.
 */
public abstract class AbsTabFragment extends AbsFragment {
    /**
     * Set once the view is being made; the host sends tab callbacks only when the view exists, or,
     * for a tab that makes none (the share placeholder), once the tab has resumed (isInitOk).
     */
    protected boolean isPrepared = false;
    protected boolean tabSelected = false;
    /** The user whose data a personal-page tab shows. */
    protected User user;
    private View tabRoot;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(hasActionMenu());
        isPrepared = true;
        return view;
    }

    @Override
    public void onDestroyView() {
        isPrepared = false;
        tabRoot = null;
        super.onDestroyView();
    }

    /** The tab's view, kept by the tab when it builds it. */
    protected void bindRootView(View root) {
        tabRoot = root;
    }

    public boolean isInitOk() {
        return isPrepared && activity != null && (tabRoot != null || getView() != null || isResumed());
    }

    public void onTabSelectChanged(boolean selected) {
        tabSelected = selected;
    }

    /** Shows or hides the tab; onTabAppear gets the new state. */
    public void onTabVisibleChanged(boolean visible) {
        onTabAppear(visible);
    }

    public void onTabAppear(boolean visible) {
    }

    public boolean isTabSwipeable() {
        return true;
    }

    protected boolean hasActionMenu() {
        return true;
    }

    /** A custom view for the action bar while this tab is current, or null for a plain title. */
    public View getActionBarView() {
        return null;
    }

    public int getMenuRes() {
        return 0;
    }

    public void prepareTabMenu(Menu menu, boolean visible) {
    }

    /** True when the tab has news to flag on its strip icon. */
    public boolean hasWarning() {
        return false;
    }

    /** Result of DeviceSearchActivity, routed by the host. */
    public void onDeviceSearchResult(Intent data) {
    }

    public void onDeviceMsg(Object data) {
    }

    /** True when the tab consumed the back press. */
    public boolean onBackPressed() {
        return false;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @Override
    protected boolean isLoginRequired() {
        return false;
    }
}
