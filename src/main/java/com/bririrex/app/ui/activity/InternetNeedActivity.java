/*
 * Base for screens that react to network availability: subclasses implement onNetworkChanged,
 * called only while the activity is resumed and not finishing. On each resume an available network
 * is reported at once; otherwise a listener is handed to the network switcher to forward later
 * changes.
 */
package com.bririrex.app.ui.activity;

import com.bririrex.app.sdk.bz.hardware.CapabilityBase;

/**
 * 需要连接互联网的activity
 */
public abstract class InternetNeedActivity extends AbsActionbarActivity {

    // 网络监听
    private CapabilityBase networkListener;

    /**
     * Receives availability changes; the argument is true when the network is up.
     */
    protected abstract void onNetworkChanged(boolean isAvailable);

    @Override
    protected void onResume() {
        super.onResume();

        // 添加网络监听
        if (!networkManager.isInternetConnected()) {
            // A new listener is registered on each resume while offline; applyFlags passes the
            // state to refreshMarkers, and checkSupport echoes its status argument.
            networkListener = new CapabilityBase() {
                @Override
                public void applyFlags(boolean networkAvailable, boolean intent) {
                    refreshMarkers(networkAvailable);
                }

                @Override
                public boolean isSupported() {
                    return !isActivityResumed();
                }

                @Override
                public boolean checkSupport(boolean status, boolean handle) {
                    return status;
                }

                @Override
                public void applyLevel(int level) {

                }

            };
            NetworkSwitchMonitor.addListener(networkListener);
        } else {
            refreshMarkers(true);
        }
    }

    private void refreshMarkers(boolean isAvailable) {
        // 未结束且处于前台时通知网络状态
        if (!isFinishing() && isActivityResumed()) {
            onNetworkChanged(isAvailable);
        }
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        // 不要求连接设备
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        networkListener = null;
    }
}
