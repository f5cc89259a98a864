package com.bririrex.app.sdk.transport.error;

/**
 * 传输错误，errorCode 为传输层错误码（4097 起）
 */
public class TransportError extends Exception {
    public int errorCode;

    public TransportError(String msg) {
        super(msg);
    }

    public TransportError(String msg, int errorCode) {
        super(msg);
        this.errorCode = errorCode;
    }

    public TransportError(int errorCode) {
        super("transport error:" + errorCode);
        this.errorCode = errorCode;
    }

    public TransportError(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    public TransportError(Throwable cause) {
        super(cause);
    }
}
