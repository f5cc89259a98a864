/*
 * Declares three callbacks: a decode result, a newly selected device and a change in the upload
 * flag.
 */
package com.bririrex.app.sdk.bz.hardware;

import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.device2.VNetworkInfo;

/**
 * 功能监听
 */
public interface CapabilityListener {

    void onDecodeResult(VNetworkInfo local);

    void onDeviceSelected(Device current);

    void onUploadStateChanged(boolean uploaded);
}
