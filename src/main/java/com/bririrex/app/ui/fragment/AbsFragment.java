/*
 * Base fragment that binds to its first non-null activity, takes the phone and network managers
 * from SdkCore, and updates the action bar title on resume. A TaskRegistry is created lazily by
 * addTask, and onDestroy cancels every task registered there. onResume, onStop and onDestroy first
 * run checkAppInitialized, which throws OpenTimeException unless the application's exiting flag is
 * true and SdkCore reports ready. Subclasses supply getTitle and isLoginRequired and may override
 * hasTitleBar, showBackButton and the data callbacks.
 */
package com.bririrex.app.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;

import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.hardware.PhoneManager;
import com.bririrex.app.sdk.network.NetworkManager;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.startup.OpenTimeException;
import com.bririrex.app.ui.task.Cancellable;
import com.bririrex.app.ui.task.TaskHost;
import com.bririrex.app.ui.task.TaskRegistry;

public abstract class AbsFragment extends Fragment implements TaskHost {
    protected InputMethodManager inputMethodManager;
    protected ActionBar actionBar;
    protected PhoneManager phoneManager;
    protected NetworkManager networkManager;
    protected Activity activity;
    /**
     * Null until the first addTask, so a fragment that never registers a task never allocates one;
     * onDestroy and removeTask both treat null as nothing to do.
     */
    private TaskRegistry taskRegistry;
    /**
     * Log tag, replaced with the subclass's simple name on every attachActivity call.
     */
    private String tag = "AbsFragment";
    public String pageName = "";
    public int requestCode = -1;
    private boolean showTitle = true;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns null, so subclasses call this first for its side effects and then inflate and
        // return their own view; attachActivity does nothing here if onAttach already bound an
        // activity.
        attachActivity(getActivity());
        // onResume depends on networkManager being set here before it switches networks.
        phoneManager = SdkCore.getInstance().phoneMgr;
        networkManager = phoneManager.networkManager;
        setHasOptionsMenu(true);
        return null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attachActivity(activity);
    }

    /**
     * Only the first non-null activity is stored; later calls only refresh the tag. actionBar is
     * set only for an AbsActionbarActivity, otherwise it stays null and updateTitle does nothing.
     */
    private void attachActivity(Activity activity){
        tag = getClass().getSimpleName();
        if (activity!=null && this.activity==null) {
            this.activity = activity;
            checkAppInitialized();
            inputMethodManager = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (this.activity instanceof AbsActionbarActivity) {
                actionBar = ((AbsActionbarActivity)this.activity).getSupportActionBar();
            }
        }
    }


    @Override
    public void onResume() {
        // The check runs before super.onResume, so a failure stops the resume before the title,
        // network or action bar are touched.
        checkAppInitialized();
        Logger.logDebug(tag, "onResume()");
        updateTitle();
        super.onResume();
        // Only called when a subclass requires login and networkManager was obtained in onCreateView.
        if (isLoginRequired() && networkManager!=null){
            networkManager.switchToRecordedNetwork();
        }
        refreshActionBar();
    }

    @Override
    public void onStop() {
        checkAppInitialized();
        Logger.logDebug(tag, "onStop()");
        super.onStop();
    }

    public void onDestroy() {
        checkAppInitialized();
        Logger.logDebug(tag, "onDestroy()");
        // Tasks are cancelled with interruption allowed; afterwards the registry ignores any
        // further addTask and removeTask calls.
        if (taskRegistry!=null) {
            taskRegistry.cancelAll(true);
        }
        super.onDestroy();
        VApplication.getInstance().watchLeak(this);

    }

    @Override
    public void addTask(Cancellable task) {

        if(taskRegistry == null){
            taskRegistry = new TaskRegistry();
        }

        taskRegistry.addTask(task);
    }

    @Override
    public void removeTask(Cancellable task) {
        // With no registry, no task was ever added, so there is nothing to remove.
        if(taskRegistry != null){
            taskRegistry.removeTask(task);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        refreshActionBar();
    }
    /**
     * Delegates only when the host is an AbsActionbarActivity; it runs on both resume and pause.
     */
    public void refreshActionBar() {
        if (activity instanceof AbsActionbarActivity) {
            ((AbsActionbarActivity) activity).refreshActionBar();
        }
    }

    private void updateTitle(){
        if (actionBar!=null) {
            // The title is hidden when getTitle() returns null, showTitle is false or the page has no
            // title bar; a page without a back button hides the up arrow.
            if (!showBackButton()) actionBar.setDisplayHomeAsUpEnabled(false);
            if (getTitle()!=null && showTitle && hasTitleBar()) {
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setTitle(getTitle());
            } else {
                actionBar.setDisplayShowTitleEnabled(false);
            }
        }
    }

    public void restoreActionBar() {
        // Calls onInitComplete on an AbsActionbarActivity host; any other host is ignored.
        if (activity instanceof AbsActionbarActivity) {
            ((AbsActionbarActivity)activity).onInitComplete();
        }
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    protected boolean hasTitleBar() {
        return true;
    }
    protected boolean showBackButton() {
        return true;
    }

    public abstract String getTitle();
    protected abstract boolean isLoginRequired();
    public boolean isLoadingRequired(){
        return false;
    }
    public void onDataReady(Object data){

    }
    public void onDataError(Object error){

    }

    public void postToMainThread(Runnable runnable) {
        // Null runnables are dropped instead of being posted to the application's mainHandler.
        if (runnable != null) {
            VApplication.getInstance().mainHandler.post(runnable);
        }
    }
    public void postToMainThreadDelayed(Runnable runnable, long delayMillis) {
        if (runnable != null) {
            VApplication.getInstance().mainHandler.postDelayed(runnable, delayMillis);
        }
    }

    public final Context getContext() {
        // Falls back to the application context while no activity is bound, so getAppResources and
        // getLocalizedString also work before attach.
        return activity == null ? VApplication.getAppContext() : activity;
    }
    public final Resources getAppResources(){
        return getContext().getResources();
    }
    public String getLocalizedString(int resId){
        return getContext().getString(resId);
    }

    /**在acticty未显示或者未恢复显示状态时启动fragment，会导致ui显示混乱，导致bug，所以做此处理
     * */
    private void checkAppInitialized(){
        // Both conditions must hold to pass; the exception message carries the current exiting
        // value.
        if (!VApplication.getInstance().exiting || !SdkCore.getInstance().isReady()){
            throw new OpenTimeException("******** VApplication reinit out of SplashActivity. ******** "+(VApplication.getInstance().exiting));
        }
    }

    /** 页面退出有动画效果要做的参数实例
     * */
    public static class FragmentCloseExitAnimListener implements Animation.AnimationListener{
        ViewGroup container;
        FragmentManager fragmentManager;
        public FragmentCloseExitAnimListener(FragmentManager fragmentManager, ViewGroup container) {
            this.container = container;
            this.fragmentManager = fragmentManager;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // The work happens when the exit animation starts: one back-stack entry is popped if
            // any exist, then the container is emptied and hidden; any exception is logged and
            // swallowed.
            try {
                if(fragmentManager.getBackStackEntryCount()>0) {
                    fragmentManager.popBackStack();
                }
                container.removeAllViews();
                container.setVisibility(View.GONE);
            } catch (Exception e) {
                Logger.logException("FragmentCloseExitAnimListener",e);
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

}
