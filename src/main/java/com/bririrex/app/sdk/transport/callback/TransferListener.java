/*
 * Transfer listener that reports the total, progress, a TransportError, success with a file path
 * or a failure string, and exposes isCancelled for the caller to query.
 */
package com.bririrex.app.sdk.transport.callback;

import com.bririrex.app.sdk.transport.error.TransportError;

public interface TransferListener {

	void onTotal(final long total);
	
	void onProgress(final long progress);

	void onError(final TransportError error);
	
	void onSuccess(String filePath);
	
	boolean isCancelled();

	void onFailure(String failureInfo);
}
