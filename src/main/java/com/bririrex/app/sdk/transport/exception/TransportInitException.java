package com.bririrex.app.sdk.transport.exception;

/**
 * 传输层初始化、启动时的异常
 */
public class TransportInitException extends TransportException {

    public TransportInitException(String msg) {
        super(msg);
    }

    public TransportInitException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
