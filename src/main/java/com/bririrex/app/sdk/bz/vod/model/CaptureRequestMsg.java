package com.bririrex.app.sdk.bz.vod.model;

/**
 * A request to a camera that carries only its action, such as "capture" or "startStandBy".
 */
public class CaptureRequestMsg extends TopvdnMsg {
    private static final long serialVersionUID = 1L;

    public CaptureRequestMsg(String action) {
        super(action);
    }

    public CaptureRequestMsg(VodDevice device, String action) {
        super(action);
        this.cid = device.deviceCId;
    }
}
