package com.bririrex.app.sdk.bz.vod.model;

/**
 * Asks a camera to upload the full-quality image of one of its files.
 */
public class ImgDownRequestMsg extends TopvdnMsg {
    private static final long serialVersionUID = 1L;
    public String filename;

    public ImgDownRequestMsg(String action, String filename) {
        super(action);
        this.filename = filename;
    }
}
