package com.fingerprint.sdk.core.api;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

/**
 * Stand-in for a phone maker's fingerprint SDK manager (not served by any registry): answers from
 * the platform's FingerprintManager whether a finger is enrolled on this device.
 */
public class FingerprintSdkManager {
    private final Context context;

    public FingerprintSdkManager(Context context) {
        this.context = context;
    }

    public boolean hasRegisteredFinger() {
        FingerprintManager fm = context.getSystemService(FingerprintManager.class);
        return fm != null && fm.isHardwareDetected() && fm.hasEnrolledFingerprints();
    }
}
