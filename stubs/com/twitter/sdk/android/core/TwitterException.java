package com.twitter.sdk.android.core;

/** Stand-in for Twitter Kit's exception. */
public class TwitterException extends RuntimeException {
    public TwitterException(String message) {
        super(message);
    }
}
