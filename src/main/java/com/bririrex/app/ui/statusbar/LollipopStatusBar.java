package com.bririrex.app.ui.statusbar;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * 5.0 及以上的状态栏着色: 由窗口绘制系统栏背景并设为指定颜色
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class LollipopStatusBar {

    static void setStatusBarColor(Activity activity, int color) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }
}
