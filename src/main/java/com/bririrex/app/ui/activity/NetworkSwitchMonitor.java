package com.bririrex.app.ui.activity;

import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.hardware.CapabilityBase;
import com.bririrex.app.sdk.network.NetworkManager;

/**
 * The screens' static entry to the phone's network switcher (SdkCore's NetworkManager): a
 * callback first gets checkSupport with the current internet state, and, when there is none,
 * applyFlags once the switcher has tried to bring Wi-Fi internet up.
 */
public final class NetworkSwitchMonitor {
    private NetworkSwitchMonitor() {
    }

    private static NetworkManager network() {
        return SdkCore.getInstance().phoneMgr.networkManager;
    }

    /** True when the phone has internet now, so the caller can go on without a check. */
    public static boolean isCheckRequired() {
        return network().isInternetConnected();
    }

    public static void requestCheck(CapabilityBase capability) {
        network().checkNetworkAndConnect(capability);
    }

    public static void checkInternet(CapabilityBase capability) {
        network().checkNetworkAndConnect(capability);
    }

    public static void addListener(CapabilityBase capability) {
        network().checkNetworkAndConnect(capability);
    }

    /** Brings the phone back to internet (leaving a camera's Wi-Fi), as the update download needs. */
    public static void switchToInternet(CapabilityBase capability) {
        network().checkNetworkAndConnect(capability);
    }

    /** Connects the phone to the camera's Wi-Fi, as the upload to the camera needs. */
    public static void switchToDevice(Device device, CapabilityBase capability) {
        network().connectDeviceWithDefaultTimeout(device, capability);
    }
}
