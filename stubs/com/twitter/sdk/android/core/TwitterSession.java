package com.twitter.sdk.android.core;

/** Stand-in for Twitter Kit's signed-in session (never produced here: nobody signs in). */
public class TwitterSession {
    private final TwitterAuthToken authToken;

    public TwitterSession(TwitterAuthToken authToken) {
        this.authToken = authToken;
    }

    public TwitterAuthToken getAuthToken() {
        return authToken;
    }
}
