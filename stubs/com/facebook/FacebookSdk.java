package com.facebook;

import android.content.Context;

/** Stand-in for the Facebook SDK's set-up (the app's SDK version is not served); keeps the context. */
public class FacebookSdk {
    private static Context context;

    public static synchronized void sdkInitialize(Context ctx) {
        context = ctx;
    }

    public static boolean isInitialized() {
        return context != null;
    }
}
