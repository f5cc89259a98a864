/*
 * Colors the status bar through LollipopStatusBar on API 21 and later, leaving fullscreen windows
 * untouched; fullscreen is read from the window's FLAG_FULLSCREEN bit.
 */
package com.bririrex.app.ui.statusbar;

import android.app.Activity;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.view.WindowManager;

public class StatusBarUtil {

    /**
     * 设置状态栏颜色
     */
    public static void setStatusBarColor(@NonNull Activity activity, @ColorInt int color) {
        boolean fuisScreen = isFullscreen(activity);
        // Fullscreen windows and platforms before API 21 are left unchanged.
        if (!fuisScreen){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                LollipopStatusBar.setStatusBarColor(activity, color);
            }
        }
    }

    public static boolean isFullscreen(Activity activity) {
        // Masks the window flags with FLAG_FULLSCREEN, so the result is either 0 or that flag.
        int flag = activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN;
        return flag == WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

}
