/*
 * Shows toasts through one Toast object held by a singleton. Every public method resolves its text
 * and, if that text is non-empty, posts to the main handler. There the Toast is created on first
 * use and afterwards only updated with the new text and duration. The ToastUtil returned to
 * callers has a no-op show(), so the posted work alone is what displays the message.
 */
package com.bririrex.app.ui.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.Toast;

import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;

public class ToastUtil {

    private static final ToastUtil INSTANCE = new ToastUtil();

    /**
     * Reusing this one Toast means a new message replaces the visible one instead of queueing
     * behind it.
     */
    private Toast toast;

    private static synchronized ToastUtil makeToast(int ResID, int length) {
        return makeToastText(appContext().getString(ResID), length);
    }

    /**
     * 显示自定义的toast
     */
    private static synchronized ToastUtil makeToastText(final String text, final int length) {
        return showToast(text, length);
    }

    public static synchronized void showEmpty() {
        // The empty text is dropped by showToast, so nothing is displayed.
        showLong("");
    }


    public static synchronized void showLong(String text) {
        makeToastText(text, Toast.LENGTH_LONG).show();
    }

    public static synchronized void showLongRes(int resId) {
        makeToast(resId, Toast.LENGTH_LONG).show();
    }
    public static synchronized void showShort(String text) {
        makeToastText(text, Toast.LENGTH_SHORT).show();
    }
    public static synchronized void showShortRes(int resId) {
        makeToast(resId, Toast.LENGTH_SHORT).show();
    }

    @SuppressLint("ShowToast")
    private static synchronized ToastUtil showToast(final String text, final int length) {
        // Null or empty text returns without posting anything.
        if (StringUtils.isEmpty(text)) {
            return INSTANCE;
        }

        VApplication.getInstance().mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // This runs on the main thread, so the Toast is created there on first use.
                    // Later calls change the text and duration of that same instance.
                    if (INSTANCE.toast == null) {
                        synchronized (ToastUtil.class) {
                            if (INSTANCE.toast == null) {
                                INSTANCE.toast = Toast.makeText(appContext(), text, length);
                            }
                        }
                    }
                    INSTANCE.toast.setDuration(length);
                    INSTANCE.toast.setText(text);
                    INSTANCE.toast.show();
                } catch (Exception e) {
                    // Failures while showing are logged and swallowed, so a toast error never
                    // reaches the caller.
                    Logger.error("VToast", e);
                }
            }
        });
        return INSTANCE;
    }

    /**
     * This is a no-op; it only lets the show helpers chain .show() on the returned instance.
     */
    public void show() {

    }

    private static Context appContext() {
        return VApplication.getAppContext();
    }
}
