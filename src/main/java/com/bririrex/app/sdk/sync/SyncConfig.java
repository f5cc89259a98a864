package com.bririrex.app.sdk.sync;

import android.app.Application;
import android.os.Build;

/**
 * 后台同步（独立进程":sync"中的BgProcessService自动下载设备文件）的配置
 */
public class SyncConfig {
    /** 是否启用后台同步；GlobalConfig按定制版本设置 */
    public static boolean enabled = true;
    /** 后台进程是否已在运行（WebActivity据此保持它） */
    public static boolean bgProcessEnabled = false;
    /** UI进程存活广播的extra */
    public static final String EXTRA_LIVE = "extra_ui_process_live";
    /** UI进程连接设备广播的extra（boolean：是否在连接） */
    public static final String extraConnectKey = "extra_ui_process_connect";
    /** UI进程存活广播周期 */
    public static final long LIVE_PERIOD_MS = 10 * 1000L;
    /** 后台同步进程名后缀（与清单中BgProcessService的android:process一致） */
    public static final String PROCESS_SUFFIX = ":sync";

    /** 当前是否运行在后台同步进程中 */
    public static boolean isSyncModule() {
        String name = Build.VERSION.SDK_INT >= 28 ? Application.getProcessName() : null;
        return name != null && name.endsWith(PROCESS_SUFFIX);
    }
}
