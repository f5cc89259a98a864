package com.igexin.sdk.message;

/**
 * Stand-in for Getui push's pass-through message: the payload that the app's own push server
 * sent, handed to the app's GTIntentService.
 */
public class GTTransmitMessage {
    private final byte[] payload;

    public GTTransmitMessage(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }
}
