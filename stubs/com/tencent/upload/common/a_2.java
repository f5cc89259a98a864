package com.tencent.upload.common;

import android.util.Log;

/** Stand-in under the shrunk name a_2: the Tencent upload SDK's logger; a_3.c writes an error line. */
public class a_2 {
    public static class a_3 {
        public static void c(String tag, String msg) {
            Log.e(tag, msg);
        }
    }
}
