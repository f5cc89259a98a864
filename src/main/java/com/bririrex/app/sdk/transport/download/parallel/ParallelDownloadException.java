/*
 * Checked exception carrying a numeric code chosen by the thrower, optionally wrapping the
 * underlying cause.
 */
package com.bririrex.app.sdk.transport.download.parallel;

public class ParallelDownloadException extends Exception {
    public int code;

    public ParallelDownloadException() {
    }

    public ParallelDownloadException(int code) {
        super();
        this.code = code;
    }

    public ParallelDownloadException(int code, Throwable e) {
        super(e);
        this.code = code;
    }
}
