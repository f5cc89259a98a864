/*
 * Reports whether Google Play services are usable by asking GooglePlayServicesUtil for a status
 * code. Only ConnectionResult.SUCCESS counts as available.
 */
package com.bririrex.app.sdk.map.coord;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.bririrex.app.sdk.SdkCore;

/**
 * Google Play Services可调用性检测。  
 */
public class PlayServicesChecker {
	public static boolean isPlayServicesAvailable(Context context) {
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(
				context);
		return status == ConnectionResult.SUCCESS;
	}

	public static boolean isPlayServicesAvailableInApp() {
		// Uses whatever context the SdkCore singleton holds at call time.
		return isPlayServicesAvailable(SdkCore.getInstance().context);
	}
}
