/*
 * Holds the shared default playback port that players fall back to.
 */
package com.bririrex.app.sdk.player;

public class PortConfig {
    //播放端口
    public static int port = 6200;
}
