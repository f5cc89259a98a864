/*
 * A checked exception with a no-argument constructor and a message constructor, and no fields of
 * its own.
 */
package com.bririrex.app.sdk.bz.j.error;

public class OverlayException extends Exception {

    public OverlayException() {
    }

    public OverlayException(String detailMessage) {
        super(detailMessage);
    }

}
