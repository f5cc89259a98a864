package com.umeng.commonsdk;

import android.content.Context;

/** Stand-in for Umeng's UMConfigure (SDK set-up; no registry serves it). Nothing is started. */
public class UMConfigure {
    public static void init(Context context, int deviceType, String pushSecret) {
    }
}
