package com.facebook.share;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.ShareLinkContent;

/** Stand-in for the Facebook SDK's ShareApi: without a signed-in user a direct share fails at once. */
public class ShareApi {
    public static void share(ShareLinkContent content, FacebookCallback<Sharer.Result> callback) {
        if (callback != null) {
            callback.onError(new FacebookException("not signed in to Facebook"));
        }
    }
}
