/*
 * Keeps two static switches, sandbox mode and which BeeCloud app to use, and applies them to the
 * BeeCloud SDK. setSandbox takes effect at once, but the app id and secret change only when
 * configureBeeCloud runs, so set both switches before calling it.
 */
package com.bririrex.app.ui.helper;

import cn.beecloud.BeeCloud;

public class TradeIdGenerator {

    public static boolean sandbox = false;

    public static boolean alternateApp = false;

    public static void setSandbox(boolean enabled) {
        sandbox = enabled;
        BeeCloud.setSandbox(sandbox);
    }

    public static void setAlternateApp(boolean enabled) {
        alternateApp = enabled;
    }

    /** Picks the BeeCloud app id and the sandbox or live secret for it. */
    public static void configureBeeCloud() {
        if (alternateApp) {
            BeeCloud.setAppIdAndSecret(
                    "<BEECLOUD_ALT_APP_ID>", sandbox ? "<BEECLOUD_ALT_SANDBOX_SECRET>"
                            : "<BEECLOUD_ALT_LIVE_SECRET>");
        } else {
            BeeCloud.setAppIdAndSecret(
                    "<BEECLOUD_APP_ID>", sandbox ? "<BEECLOUD_SANDBOX_SECRET>"
                            : "<BEECLOUD_LIVE_SECRET>");
        }
    }

    public static String appendTimestamp(String tradeId) {
        StringBuilder sb = new StringBuilder();
        // The suffix is the current time in whole seconds, so calls with the same base within one
        // second give equal ids.
        sb.append(tradeId).append(System.currentTimeMillis() / 1000);
        return sb.toString();
    }

}
