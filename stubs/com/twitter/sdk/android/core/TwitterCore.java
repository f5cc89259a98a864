package com.twitter.sdk.android.core;

/** Stand-in for Twitter Kit's core kit (no registry serves Twitter Kit/Fabric); holds the app credentials. */
public class TwitterCore {
    private final TwitterAuthConfig authConfig;

    public TwitterCore(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
    }

    public TwitterAuthConfig getAuthConfig() {
        return authConfig;
    }
}
