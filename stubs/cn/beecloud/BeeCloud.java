package cn.beecloud;

/**
 * Stand-in for the BeeCloud payment SDK's settings (no registry serves it): keeps the app id,
 * secret and sandbox flag it is given. Payments themselves are answered by BCPay.
 */
public class BeeCloud {
    static String appId;
    static String appSecret;
    static boolean sandbox;

    public static void setSandbox(boolean enabled) {
        sandbox = enabled;
    }

    public static void setAppIdAndSecret(String id, String secret) {
        appId = id;
        appSecret = secret;
    }
}
