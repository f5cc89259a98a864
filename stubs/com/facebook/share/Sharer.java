package com.facebook.share;

/** Stand-in for the Facebook SDK's Sharer. */
public interface Sharer {
    class Result {
        public String getPostId() {
            return null;
        }
    }
}
