package com.bririrex.app.sdk.transport;

/**
 * 接收线程运行状态回调
 */
public interface StateListener {

    void suspend();

    void resume();
}
