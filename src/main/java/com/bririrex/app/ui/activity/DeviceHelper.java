package com.bririrex.app.ui.activity;

import com.bririrex.app.sdk.bz.device.Device;

/** Device checks the screens share. */
final class DeviceHelper {
    private DeviceHelper() {
    }

    /** The camera can be asked for something now: it is the connected one, or it is online in the cloud. */
    static boolean isAvailable(Device device) {
        return device.isActive || device.cloudOnline;
    }
}
