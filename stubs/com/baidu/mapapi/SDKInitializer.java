package com.baidu.mapapi;

import android.content.Context;

/** Stand-in for the Baidu map SDK's initializer (no registry serves the Baidu SDK): keeps the context. */
public class SDKInitializer {
    private static Context context;

    public static void initialize(Context ctx) {
        context = ctx;
    }

    public static Context getContext() {
        return context;
    }
}
