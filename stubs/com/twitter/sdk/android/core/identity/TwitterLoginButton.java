package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * Stand-in for Twitter Kit's sign-in button (no registry serves Twitter Kit). There is no Twitter
 * here: a click is answered as the user cancelling the sign-in, through failure().
 */
public class TwitterLoginButton extends Button {
    private Callback<TwitterSession> callback;

    public TwitterLoginButton(Context context) {
        super(context);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                if (callback != null) {
                    callback.failure(new TwitterException("Authorization failed, request was canceled."));
                }
            }
        });
    }

    public void setCallback(Callback<TwitterSession> cb) {
        callback = cb;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
