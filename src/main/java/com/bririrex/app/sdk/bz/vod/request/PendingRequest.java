/*
 * Bundles a RequestCallback with its start time and timeout, defaulting to 15 seconds; retry and
 * attempt counters start at 0.
 */
package com.bririrex.app.sdk.bz.vod.request;

/**
 * @Description: 等待对象封装
 */
class PendingRequest {
    long startTime;
    RequestCallback callback;
    long timeoutMillis;
    int retryCount;
    int attemptCount;
    
    //缺省超时时间15s
    static long DEFAULT_TIMEOUT_MS = 15000;
    
    PendingRequest(RequestCallback callback, long timeout){
        this.callback = callback;
        this.timeoutMillis = timeout;
        // The timeout runs from when this object is created.
        this.startTime = System.currentTimeMillis();
    }

    PendingRequest(RequestCallback callback){
        this.callback = callback;
        this.timeoutMillis = DEFAULT_TIMEOUT_MS;
        this.startTime = System.currentTimeMillis();
    }
}
