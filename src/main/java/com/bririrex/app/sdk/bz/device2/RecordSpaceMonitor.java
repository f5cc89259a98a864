/*
 * Tracks one device and an idle flag that gates a single dispatch to the phone manager. With a
 * device given, the monitor starts non-idle and applyFlags(true, ...) sends the device to
 * PhoneManager.dispatch. After getFreeBytes or applyLevel sets it idle, nothing more is
 * dispatched. isSupported and getUsableMegabytes both report the idle flag.
 */
package com.bririrex.app.sdk.bz.device2;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.hardware.CapabilityBase;
import com.bririrex.app.sdk.bz.hardware.PhoneManager;
import com.bririrex.app.sdk.network.NetworkManager;

public class RecordSpaceMonitor extends CapabilityBase {

    /** 设备 */
    private Device task;

    private boolean idle = true;

    private PhoneManager phoneManager;
    private NetworkManager networkManager;

    /**
     * 构造方法
     * 
     * @param task 设备
     */
    public RecordSpaceMonitor(Device task) {
        this.task = task;
        // With a null device the monitor stays idle and the managers stay null, so applyFlags
        // never reaches phoneManager.
        if (task != null) {
            idle = false;
            phoneManager = SdkCore.getInstance().phoneMgr;
            networkManager = phoneManager.networkManager;
        }
    }

    public void getFreeBytes() {
        idle = true;
    }

    public boolean getUsableMegabytes() {
        return idle;
    }

    @Override
    public boolean checkSupport(boolean flags, boolean value) {
        return false;
    }

    @Override
    public boolean isSupported() {
        return idle;
    }

    @Override
    public void applyFlags(boolean flags, boolean value) {
        if (!idle && flags) {
            phoneManager.dispatch(131585, task);
        }
    }

    @Override
    public void applyLevel(int level) {
        idle = true;
    }
}
