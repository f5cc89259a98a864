/*
 * Connects the app to a camera device and reports the outcome through a ValueFilter callback,
 * which receives a code and a flag. If the phone is already on the device's network, or for a
 * devType 2 device on a first try the hotspot or mobile data is up, it connects directly on a
 * background NamedTask. Otherwise it asks NetworkManager to switch networks with a timeout and
 * passes it a CapabilityBase listener. That listener shows a waiting dialog, connects once the
 * network is available, and then closes the dialog. The static connecting flag is set at the start
 * and cleared just before each callback is invoked.
 */
package com.bririrex.app.ui.helper;

import android.content.Context;

import com.fennera.gazer.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.hardware.CapabilityBase;
import com.bririrex.app.sdk.network.NetworkManager;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.udp.WifiUtils;
import com.bririrex.app.ui.fragment.CamerasFragment;
import com.bririrex.app.ui.widget.dialog.LoadingDialog;
import com.bririrex.app.ui.widget.dialog.ValueFilter;
import com.bririrex.app.ui.widget.dialog.WaitingCancelDialog;

public class DeviceConnector {

    /**
     * This flag is exposed through isConnecting. It is shared by all calls, so overlapping
     * connection attempts overwrite each other's state.
     */
    static boolean connecting = false;

    public static boolean isConnecting() {
        return connecting;
    }

    public static void connectDeviceAuto(final Context context, final Device dev, final ValueFilter callback, final boolean showWaitingDialog) {
        // An automatic connect always starts from level 0 and never takes the retry branch.
        dev.connectLevel = 0;
        connectDevice(context, dev, callback, false, showWaitingDialog);
    }

    public static void connectDevice(final Context context, final Device dev, final ValueFilter callback, final boolean retry, final boolean showWaitingDialog) {
        WifiUtils.swapIfSaved(dev);
        connecting = true;
        NetworkManager n = SdkCore.getInstance().phoneMgr.networkManager;
        // For devices other than devType 2, or on a retry, the controller must already be on this
        // device's bssid, ssid and host. For a devType 2 device on its first try, an enabled
        // hotspot or a connected mobile network is enough to take the direct path.
        if ((dev.devType != 2 || retry) ? n.controller.isConnected(dev.bssid, dev.ssid, dev.host) : n.controller.isHotspotEnabled() || n.isMobileNetworkConnected()) {
            n.connectDevice(false, dev);
            Logger.debug("NetworkUtils", "device.isConnected:" + dev.isConnected);
            // The state is read right after n.connectDevice, so a device it reports as connected
            // skips the background task.
            if (!dev.isConnected) {
                // 设备是未连接成功，就开始连接设备
                new NamedTask("devMgr_connectToDev") {
                    int result = -1;

                    @Override
                    public void execute() {
                        // A result of 0 needs no action. Code 8194 dispatches event 264451 for the
                        // device, and code 1996488789 shows the login-rejected message. Other
                        // codes are left for the callback to see through dev.connectError.
                        result = SdkCore.getInstance().deviceMgr.connectDevice(dev, dev.connectLevel, false);
                        if (result != 0) {
                            if (result == 8194) {
                                SdkCore.getInstance().deviceMgr.dispatch(264451, dev);
                            } else if (result == 1996488789) {
                                ToastUtil.showShortRes(R.string.device_msg_login_rejectee);
                            }
                        }
                    }

                    @Override
                    protected void onFinish() {
                        // onFinish reports dev.connectError rather than the local result, so the
                        // callback sees whatever error the device manager recorded.
                        connecting = false;
                        if (callback != null) {
                            callback.accept(dev.connectError, true);
                        }
                    }
                }.submit();
            } else {
                // The device is already connected, so success (0) is reported at once with no
                // background work.
                connecting = false;
                if (callback != null) {
                    callback.accept(0, true);
                }
            }
        } else {
            CapabilityBase connectListener = new CapabilityBase() {

                // This dialog is non-null only when showWaitingDialog was requested. Every close
                // path checks it to choose between dismissing it and dismissing the shared
                // LoadingDialog.
                WaitingCancelDialog dialog;

                @Override
                public boolean checkSupport(boolean serviceRef, boolean beInited) {
                    // 如果网络没有打开，就提示
                    if (!serviceRef) {
                        String messString = context.getString(R.string.comm_con_wait_camera_network_switch);
                        if(showWaitingDialog){
                            dialog = new WaitingCancelDialog(context, messString);
                            // Both kinds of dialog get the same timeout of 35.
                            dialog.setTimeout(35);
                        }else{
                            LoadingDialog.show(context, messString).setTimeout(35);
                        }

                    } else {
                        // When serviceRef is true the listener reports success (0) here and shows
                        // no dialog. The return value passes serviceRef back unchanged.
                        connecting = false;
                        if (callback != null) {
                            callback.accept(0, true);
                        }
                    }
                    return serviceRef;
                }

                @Override
                public void applyLevel(int state) {
                }

                // This task matches the direct-path task, but it posts its finish onto the main
                // handler because it also has to dismiss a dialog.
                private void connectDevice() {
                    new NamedTask("devMgr_connectToDev") {
                        int result = -1;

                        @Override
                        public void execute() {
                            result = SdkCore.getInstance().deviceMgr.connectDevice(dev, dev.connectLevel, false);
                            if (result != 0) {
                                if (result == 8194) {
                                    SdkCore.getInstance().deviceMgr.dispatch(264451, dev);
                                } else if (result == 1996488789) {
                                    ToastUtil.showShortRes(R.string.device_msg_login_rejectee);
                                }
                            }
                        }

                        @Override
                        protected void onFinish() {
                            VApplication.getInstance().mainHandler.post(new Runnable() {
                                public void run() {
                                    connecting = false;
                                    if (callback != null) {
                                        callback.accept(dev.connectError, true);
                                    }
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    } else {
                                        LoadingDialog.dismissLoading();
                                    }
                                }

                            });
                        }
                    }.submit();
                }

                @Override
                public boolean isSupported() {
                    // This reports whether the user cancelled the waiting dialog. It is always
                    // false when the LoadingDialog variant is in use.
                    return dialog != null ? dialog.isCancelled() : false;
                }

                @Override
                public void applyFlags(boolean serviceRef, boolean beInited) {
                    // 如果用户点击了取消按钮，就不连接设备
                    if (dialog != null && dialog.isCancelled()) {
                        connecting = false;
                        if (callback != null) {
                            // On cancel the callback gets getLevel() with false, and no connection
                            // is attempted.
                            callback.accept(getLevel(), false);
                        }
                    } else {
                        // 如果网络打开了，就连接
                        if (!dev.isConnected && serviceRef) {
                            // The dialog stays open here; the connect task's onFinish closes it.
                            connectDevice();
                        } else {
                            connecting = false;
                            if (callback != null) {
                                // When no connect is needed, the callback gets 0 if the network is
                                // up and getLevel() if it is not.
                                callback.accept(serviceRef ? 0 : getLevel(), true);
                            }

                            if (dialog != null) {
                                dialog.dismiss();
                            } else {
                                LoadingDialog.dismissLoading();
                            }
                            if (serviceRef) {
                                Logger.info("NetworkUtils", "notifyDeviceCheckUpdate dev.isConnected:" + dev.isConnected + " isUserClickPlayBtn:" + CamerasFragment.isUserClickPlayBtn);
                                if (dev.isConnected) {
                                    // The pending update check is consumed once: both
                                    // CamerasFragment flags are reset before the canUpgrade test,
                                    // so it does not repeat on the next connect.
                                    if (CamerasFragment.isUserClickPlayBtn || CamerasFragment.checkUpdateRequested) {
                                        CamerasFragment.isUserClickPlayBtn = false;
                                        CamerasFragment.checkUpdateRequested = false;
                                        if (dev.canUpgrade()) {
                                            SdkCore.getInstance().deviceMgr.notifyDeviceCheckUpdate(dev);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            };
            // The timeout is 20000 for a device that needs refresh or is devType 2, and 20000 / 2
            // = 10000 for any other device.
            n.connectDeviceWithTimeout(dev, dev.needRefresh||dev.devType == 2 ? 20000L : 20000L / 2, connectListener);
        }
    }

    public static void registerConnectListener(CapabilityBase listener) {
        SdkCore.getInstance().phoneMgr.networkManager.checkNetworkAndConnect(listener);
    }

    public static boolean isNetworkSwitching() {
        // This returns NetworkManager's internet-connected state as is.
        return SdkCore.getInstance().phoneMgr.networkManager.isInternetConnected();
    }
}
