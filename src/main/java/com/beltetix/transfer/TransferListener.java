/*
 * Callbacks an upload reports through: start, progress with current and max counts, finish, and an
 * error code with its exception.
 */
package com.beltetix.transfer;

public interface TransferListener {
    void onStart(LoadInfo loadInfo);

    boolean onProgress(LoadInfo loadInfo, long current, long max);

    void onFinish(LoadInfo loadInfo);

    void onError(int errCode, Exception e);

}
