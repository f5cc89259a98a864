package com.lenovo.appsdk.fingerprint;

import android.os.Build;

/**
 * Which fingerprint API the device offers: the platform one (Android 6.0 and later), or, probed by
 * class name, a vendor manager, a ZUI ROM manager (the legacy one before Android 5.0) or the
 * fingerprint SDK.
 */
class DeviceInfo {
    private static boolean vendorApi, romApi, sdkApi;

    static boolean hasPlatformFingerprintApi() {
        return Build.VERSION.SDK_INT >= 23;
    }

    static void detectFingerprintApi() {
        vendorApi = classExists("com.lenovo.fingerprint.FingerprintManager");
        romApi = classExists("com.zui.fingerprint.FingerprintManager");
        sdkApi = classExists("com.fingerprint.sdk.core.api.FingerprintSdkManager");
    }

    static boolean hasVendorFingerprintApi() {
        return vendorApi;
    }

    static boolean hasLegacyRomFingerprintApi() {
        return romApi && Build.VERSION.SDK_INT < 21;
    }

    static boolean hasRomFingerprintApi() {
        return romApi;
    }

    static boolean hasFingerprintSdk() {
        return sdkApi;
    }

    private static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
