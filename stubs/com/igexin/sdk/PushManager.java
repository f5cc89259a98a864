package com.igexin.sdk;

import android.content.Context;

/**
 * Stand-in for Getui push's PushManager (no registry serves the SDK). The push service is never
 * reached: no client id is given out and aliases are not bound or unbound.
 */
public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, Class<?> userPushService) {
    }

    public <T extends GTIntentService> void registerPushIntentService(Context context, Class<T> service) {
    }

    /** No client id without the push service: null, as the SDK answers before it registers. */
    public String getClientid(Context context) {
        return null;
    }

    public boolean bindAlias(Context context, String alias) {
        return false;
    }

    public boolean unBindAlias(Context context, String alias, boolean onlyThisDevice) {
        return false;
    }
}
