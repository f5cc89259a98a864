package com.google.android.gms.maps;

import android.content.Context;

/** Stand-in for the Google Maps initializer: keeps the context (Play services maps are not on Maven Central). */
public final class MapsInitializer {
    private static Context context;

    public static synchronized int initialize(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        return 0;
    }

    public static Context context() {
        return context;
    }
}
