package com.bririrex.app.sdk.transport.exception;

/**
 * 传输层异常
 */
public class TransportException extends Exception {

    public TransportException() {
    }

    public TransportException(String msg) {
        super(msg);
    }

    public TransportException(Throwable cause) {
        super(cause);
    }

    public TransportException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
