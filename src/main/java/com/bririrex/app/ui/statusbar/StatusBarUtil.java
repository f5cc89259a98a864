package com.bririrex.app.ui.statusbar;

import android.app.Activity;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;

public class StatusBarUtil {

    /**
     * 设置状态栏颜色
     */
    public static void setStatusBarColor(@NonNull Activity activity, @ColorInt int color) {
        // The color is left unchanged in fullscreen windows and below Lollipop.
        boolean fuisScreen = isFullscreen(activity);
        if (!fuisScreen){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                LollipopStatusBar.setStatusBarColor(activity, color);
            }
        }
    }

    public static boolean isFullscreen(Activity activity) {
        // Masks the window flags with 0x400, which is WindowManager.LayoutParams.FLAG_FULLSCREEN,
        // so the result is either 0 or 1024.
        int flag = activity.getWindow().getAttributes().flags & 0x00000400;
        return flag == 1024;
    }

}
