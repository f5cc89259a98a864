package com.youzan.sdk;

import android.content.Context;

import com.youzan.sdk.web.plugin.YouzanBrowser;

/**
 * Stand-in for the Youzan shop SDK's entry (no registry serves the SDK). The shop service is not
 * reached: no user is registered with it, so the shop page stays signed out.
 */
public class YouzanSDK {
    private static String userAgent;

    public static void init(Context context, String ua) {
        userAgent = ua;
    }

    public static void syncRegisterUser(YouzanBrowser browser, YouzanUser user) {
    }

    public static void userLogout(Context context) {
    }
}
