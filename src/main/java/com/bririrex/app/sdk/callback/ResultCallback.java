package com.bririrex.app.sdk.callback;

/**
 * 结果回调：传入结果，返回值由调用方约定
 */
public interface ResultCallback {
    Object onResult(Object input);
}
