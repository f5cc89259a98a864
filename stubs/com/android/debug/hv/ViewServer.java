package com.android.debug.hv;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for Romain Guy's ViewServer (a debug aid that lets Hierarchy Viewer inspect the
 * windows of a debug build; not on a registry). Keeps the windows it is told about and does
 * nothing else: no socket server is started.
 */
public class ViewServer {
    private static ViewServer instance;
    private final java.util.List<Activity> windows = new java.util.ArrayList<Activity>();
    private Activity focused;

    public static synchronized ViewServer get(Context context) {
        if (instance == null) {
            instance = new ViewServer();
        }
        return instance;
    }

    public void addWindow(Activity activity) {
        windows.add(activity);
    }

    public void removeWindow(Activity activity) {
        windows.remove(activity);
        if (focused == activity) {
            focused = null;
        }
    }

    public void setFocusedWindow(Activity activity) {
        focused = activity;
    }
}
