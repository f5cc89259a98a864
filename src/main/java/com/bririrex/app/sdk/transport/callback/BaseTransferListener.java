/*
 * Abstract TransferListener that adds a public userData field for objects the caller attaches.
 */
package com.bririrex.app.sdk.transport.callback;

public abstract class BaseTransferListener implements TransferListener {
    public Object userData;
}
