/*
 * Gates an action behind login. When the user is already signed in, requireLogin invokes the
 * callback on the spot. Otherwise it opens LogonActivity and stores the callback in a static map,
 * under a key built from the activity, which it also passes as an intent extra.
 * dispatchLoginResult later takes that key, removes the callback and calls it with true. Each
 * requireLogin call clears the map first, so at most one callback is ever pending.
 */
package com.bririrex.app.ui.helper;

import android.app.Activity;
import android.content.Intent;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.ui.activity.LogonActivity;

import java.util.HashMap;

public class LoginGate {

    public static abstract class LoginCallback {
        public abstract void onResult(boolean proceed);
    }

    private static final HashMap<String, LoginCallback> callbacks = new HashMap<>();

    /**
     * @param activity
     * @param callback called with false at once if already logged in, or with true when the login result is dispatched
     * @return true if already login
     */
    public static boolean requireLogin(Activity activity, LoginCallback callback) {
        if(activity==null){
            // A null activity gets neither a callback nor a login screen.
            return false;
        }
        // This discards any earlier pending callback, even one registered by a different activity.
        callbacks.clear();
        if (SdkCore.getInstance().userMgr.isLogon()) {
            if (callback != null) callback.onResult(false);
            return true;
        } else {
            ToastUtil.showShortRes(R.string.user_need_logon);
            Intent i = new Intent(activity, LogonActivity.class);
            // SINGLE_TOP reuses a LogonActivity already at the top instead of stacking another
            // one.
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (callback != null) {
                String key = callbackKey(activity);
                callbacks.put(key, callback);
                // The key travels only when there is a callback; dispatchLoginResult must later
                // receive this same string.
                i.putExtra("extras_login_call_back_key", key);
            }
            activity.startActivity(i);
        }
        return false;
    }

    public static void dispatchLoginResult(String key) {
        if (key != null) {
            // Removing before calling means a key fires at most once, and unknown keys are
            // ignored.
            LoginCallback cb = callbacks.remove(key);
            if (cb != null) cb.onResult(true);
        }
    }

    public static void removeCallback(String key) {
        if (key != null) callbacks.remove(key);
    }

    public static void clearCallback(Activity activity) {
        removeCallback(callbackKey(activity));
    }

    private static String callbackKey(Activity a) {
        // Class name plus identity hash, such as "…MainActivity_12345", so two live instances of
        // one activity class normally get different keys.
        return a.getClass().getName() + "_" + a.hashCode();
    }
}
