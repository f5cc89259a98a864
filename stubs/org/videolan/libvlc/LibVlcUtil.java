package org.videolan.libvlc;

import android.os.Build;

/** Stand-in for the old libVLC's LibVlcUtil (Android version checks; not served by any registry). */
public class LibVlcUtil {
    public static boolean isICSOrLater() {
        return Build.VERSION.SDK_INT >= 14;
    }
}
