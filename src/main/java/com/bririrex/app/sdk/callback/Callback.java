package com.bririrex.app.sdk.callback;

/**
 * 通用回调：传入结果，返回值由调用方约定
 */
public interface Callback {
    Object call(Object obj);
}
