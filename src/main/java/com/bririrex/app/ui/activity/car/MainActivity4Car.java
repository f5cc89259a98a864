package com.bririrex.app.ui.activity.car;

import com.bririrex.app.ui.activity.MainActivity;

/**
 * 车机版主界面（SplashActivity、LogonActivity 在车机版打开它）
 */
public class MainActivity4Car extends MainActivity {
}
