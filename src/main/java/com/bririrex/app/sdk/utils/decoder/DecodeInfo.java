package com.bririrex.app.sdk.utils.decoder;

/**
 * Size of the decoded picture, reported once the first frame is out.
 */
public class DecodeInfo {
    public int width;
    public int height;
}
