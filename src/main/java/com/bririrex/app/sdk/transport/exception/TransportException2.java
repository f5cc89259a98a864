package com.bririrex.app.sdk.transport.exception;

/**
 * 传输层初始化、启动时的异常
 */
public class TransportException2 extends TransportException {

    public TransportException2(String msg) {
        super(msg);
    }

    public TransportException2(String msg, Throwable cause) {
        super(msg, cause);
    }
}
