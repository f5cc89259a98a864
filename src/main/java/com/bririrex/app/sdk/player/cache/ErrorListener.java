/*
 * Receives failure codes from ProxyServer, which passes -1 when forwarding fails.
 */
package com.bririrex.app.sdk.player.cache;

public interface ErrorListener {
	public void onError(int type);
}
