/*
 * Plain mutable holder of a media URL, position, duration and speed.
 */
package com.bririrex.app.sdk.player;

public class MediaInfo {
    public String url = "";

    public long position = 0;
    public long duration = 0;

    public float speed = 1.0f;

    public MediaInfo() {
    }
}
