package com.mob;

import android.content.Context;

/**
 * Stand-in for MobTech's MobSDK (set-up of ShareSDK/SMSSDK; no registry serves it): keeps the
 * app key and secret it is given.
 */
public class MobSDK {
    private static Context context;
    private static String appKey;
    private static String appSecret;

    public static void init(Context ctx, String key, String secret) {
        context = ctx;
        appKey = key;
        appSecret = secret;
    }

    public static Context getContext() {
        return context;
    }
}
