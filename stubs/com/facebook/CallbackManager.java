package com.facebook;

import android.content.Intent;

/** Stand-in for the Facebook SDK's CallbackManager: nothing is ever waiting for an activity result. */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
