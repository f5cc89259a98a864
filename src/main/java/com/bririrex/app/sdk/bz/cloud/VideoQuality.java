/*
 * Video size presets, each a 16:9 width and height (360×9/16 truncates to 202) with a name suffix;
 * ORIGINAL uses -1.
 */
package com.bririrex.app.sdk.bz.cloud;

public enum VideoQuality {
    ORIGINAL(-1,-1,""),
    HIGH(720,405,"_high"),
    MIDDLE(480, 270,"_mid"),
    LOW(360,202,"_low");

    public int width;
    public int height;
    public String suffix;

    VideoQuality(int width, int height, String suffix) {
        this.width = width;
        this.height = height;
        this.suffix = suffix;
    }
}
