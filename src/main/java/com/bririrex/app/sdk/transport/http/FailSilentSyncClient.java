/*
 * Makes the synchronous HTTP client's request-failure hook ignore the error and content and return
 * null.
 */
package com.bririrex.app.sdk.transport.http;

import com.loopj.android.http.SyncHttpClient;

/**
 * Swallows errors in onRequestFailed
 *
 *
 */
public class FailSilentSyncClient extends SyncHttpClient {
	@Override
	public String onRequestFailed(Throwable error, String content) {
		return null;
	}
}
