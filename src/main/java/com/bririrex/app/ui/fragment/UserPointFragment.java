/*
 * Shows the user's points as a progress wheel and lets the user refresh them from the refresh menu
 * item. Redraws go through a WeakHandler: message 1 invalidates the wheel, and it is sent on every
 * resume and after each successful refresh. updateTitle shows a loading dialog and asks the user
 * manager to refresh the current user's points on a background task. It then dismisses the dialog
 * and either redraws or shows a network error, but only while the fragment is visible and
 * attached. onDestroy cancels the timer if one is set and clears queued handler messages.
 */
package com.bririrex.app.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.utils.CancelableTimer;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.dialog.LoadingDialog;
import com.bririrex.app.ui.widget.progresswheel.ProgressWheel;

public class UserPointFragment extends AbsFragment {
    /**
     * Created in onPreExecute of each refresh and dismissed, then nulled, in onRefreshResult.
     */
    private LoadingDialog loadingDialog;
    private User          user;
    private ProgressWheel progressWheel;

    private CancelableTimer refreshTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View fragLayout = inflater.inflate(R.layout.account_fragment_points_layout, null);
        progressWheel = (ProgressWheel) fragLayout.findViewById(R.id.progress_wheel);
        progressWheel.setProgress(0);

        return fragLayout;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_refresh, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case R.id.refresh_menu:
            // updateTitle starts the background points refresh with its loading dialog.
            updateTitle();
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws the wheel each time the fragment returns to the foreground.
        handler.sendEmptyMessage(1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        // Clears handler messages still queued by onResume or a refresh.
        handler.clearMessages();
    }

    @Override
    protected boolean isLoginRequired() {
        return false;
    }

    @Override
    public String getTitle() {
        return getLocalizedString(R.string.mine_point);
    }


    /**
     * Message 1 redraws the points view while the fragment is shown.
     */
    protected WeakHandler<UserPointFragment> handler = new WeakHandler<UserPointFragment>(this) {
        @Override
        public void handleMessage(Message msg) {
            // The visibility and null checks skip the redraw if the message arrives after the view
            // is hidden or before it is built.
            if (msg.what == 1 && isVisible() && progressWheel != null) {
                progressWheel.invalidate();
            }
        }
    };
    
    private void updateTitle() {
        TaskExecutor.execute(new AsyncTask<Object, Object, Integer>() {
            @Override
            protected Integer doInBackground(Object... params) {
                return refreshInBackground(params);
            }
            @Override
            protected void onPostExecute(Integer result) {
                onRefreshResult(result);
            }
            
            @Override
            protected void onPreExecute() {
                loadingDialog = LoadingDialog.create(getContext(), getLocalizedString(R.string.account_refresh_wait));
                // A timeout of 15 is set on the dialog; the dismiss in onRefreshResult covers the
                // normal path.
                loadingDialog.setTimeout(15);
            }
            
            protected Integer refreshInBackground(Object... params) {
                // The current user is passed straight through; 0 means the refresh worked.
                return SdkCore.getInstance().userMgr.refreshPoints(SdkCore.getInstance().userMgr.getCurrentUser());
            }
            
            protected void onRefreshResult(Integer result) {
                // When the fragment is no longer visible or attached, the result is dropped: no
                // dismiss, redraw or toast happens.
                if(isVisible() && getActivity() != null){
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    
                    if (result == 0) {
                        handler.sendEmptyMessage(1);
                    } else {
                        ToastUtil.showLongRes(R.string.svr_network_err);
                    }
                }
            }
        });
    }

}
