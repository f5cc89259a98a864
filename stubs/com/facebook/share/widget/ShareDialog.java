package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;

/**
 * Stand-in for the Facebook SDK's ShareDialog. The dialog can be shown for any content; showing it
 * is answered, on the main thread, as the user cancelling the share.
 */
public class ShareDialog {
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
    }

    public static boolean canShow(Class<?> contentType) {
        return true;
    }

    public void registerCallback(CallbackManager manager, FacebookCallback<Sharer.Result> cb) {
        callback = cb;
    }

    public void show(Object content) {
        final FacebookCallback<Sharer.Result> cb = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (cb != null) {
                    cb.onCancel();
                }
            }
        });
    }
}
