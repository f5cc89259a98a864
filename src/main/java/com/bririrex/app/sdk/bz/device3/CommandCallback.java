/*
 * Callback reporting success or failure of a command for a device.
 */
package com.bririrex.app.sdk.bz.device3;

import com.bririrex.app.sdk.bz.device.Device;

public interface CommandCallback {
	public void onSuccess(Device device);
	public void onFailure(Device device);
}
