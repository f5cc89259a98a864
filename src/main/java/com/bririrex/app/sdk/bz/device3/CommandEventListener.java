/*
 * Single-method listener that receives a Device for each event.
 */
package com.bririrex.app.sdk.bz.device3;

import com.bririrex.app.sdk.bz.device.Device;

public interface CommandEventListener {

	public void onEvent(Device device);
}
