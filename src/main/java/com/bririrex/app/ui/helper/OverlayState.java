/*
 * Holds static state for a single overlay view: its window manager and context, a list of pending
 * ids, visibility flags, and a starting offset of 0 horizontally and -47 vertically.
 */
package com.bririrex.app.ui.helper;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class OverlayState {
    private static View overlayView = null;
    private static WindowManager windowManager = null;
    private static Context appContext = null;
    private static List<Integer> pendingIds = new ArrayList<>();
    public static Boolean visible = false;
    private static int overlayOffsetX = 0;
    private static int overlayOffsetY = -47;
    private static boolean overlayShown = false;
}
