package io.fabric.sdk.android;

import android.content.Context;

/** Stand-in for Fabric's kit set-up (no registry serves Fabric); keeps the kits it is given. */
public class Fabric {
    private static Object[] kits;

    public static synchronized void with(Context context, Object... k) {
        kits = k;
    }
}
