package org.videolan.libvlc;

import android.os.Build;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

/** Stand-in for the old libVLC's Util (Android version checks; not served by any registry). */
public class Util {
    public static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= 11;
    }

    public static boolean isICSOrLater() {
        return Build.VERSION.SDK_INT >= 14;
    }

    public static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= 16;
    }

    public static boolean isJelly_Bean_Mr1OrLater() {
        return Build.VERSION.SDK_INT >= 17;
    }

    /** A device without hardware back and home keys shows the navigation bar. */
    public static boolean hasNavBar() {
        return !(KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK) && KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME));
    }
}
