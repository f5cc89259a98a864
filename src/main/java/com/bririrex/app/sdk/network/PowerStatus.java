/*
 * Looks up the system PowerManager through the given Context and exposes it in the public power
 * field; the constructor does this once and refreshPowerManager repeats the lookup.
 */
package com.bririrex.app.sdk.network;

import android.content.Context;
import android.os.PowerManager;

import com.bririrex.app.sdk.bz.hardware.PhoneManager;

/**
 * 说明: 功耗相关类
 */
public class PowerStatus extends StatusBase {
	// power manager
	public PowerManager	power;
	private PhoneManager	callback;
	private Context context;

	/* 构造 */
	public PowerStatus(PhoneManager callback, Context context) {
		this.callback = callback;
		this.context = context;

		// 刷新
		refreshPowerManager();
	}

	public void refreshPowerManager(){
		power = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
	}
}
