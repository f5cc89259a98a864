/*
 * Ends a pending request with a result, timeout or cancellation.
 */
package com.bririrex.app.sdk.bz.vod.request;

public interface RequestCallback {
    //结果通知
    void onResult(String args);
    //请求超时
    void onTimeout();
    //请求被取消
    void onCancel();
}
