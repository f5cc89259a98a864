/*
 * Decides from a built-in table whether a device's model qualifies for upgrade support. The table
 * maps model names to a version string and is rebuilt on every call.
 */
package com.bririrex.app.sdk.bz.device3;

import java.util.HashMap;
import java.util.Map;

import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.update.UpdateManager;

public class ModelSupportChecker {

	/**
	 * 用于系统内置某些机型，对于特定版本的升级支持情况
	 * 
	 * @param device
	 */
	public static boolean isSupported(Device device) {
		Map<String, String> ms = new HashMap<String, String>();
		ms.put("", "");
		ms.put("", "");
		ms.put("", "");
		ms.put("", "");
		ms.put("", "");
		ms.put("", "");
		ms.put("", "");
		ms.put("", "");
		ms.put("", "");
		ms.put("", "");
		ms.put("BelteTix Mini_Gazer", "");
		ms.put("BelteTix Mini_Overseas", "");
		ms.put("", "");
		ms.put("BelteTix Mini_Recone", "");
		ms.put("", "");
		ms.put("", "");
		ms.put("", "");
		ms.put("BelteTix M6Plus_RoadEyes", "");
		ms.put("BelteTix M6Plus_Overseas", "");
		ms.put("VOLVO M6", "");
		ms.put("VOLVO Mini2", "");
		ms.put("VOLVO Mini2_Overseas", "");
		// A model missing from the table, including a null model, returns false. Otherwise the
		// result is UpdateManager.isLowerVersion on the device's version and the model's entry.
		if (!ms.containsKey(device.model)) {
			return false;
		}
		return UpdateManager.isLowerVersion(device.version, ms.get(device.model));
	}
}
