/*
 * Transfer callback that reports the total, progress, an Exception error and a result file path.
 */
package com.bririrex.app.sdk.transport.callback;

public interface TransferCallback {

	void onTotal(final long total);
	
	void onProgress(final long progress);

	void onError(final Exception e);
	
	void onResult(String filePath);
}
