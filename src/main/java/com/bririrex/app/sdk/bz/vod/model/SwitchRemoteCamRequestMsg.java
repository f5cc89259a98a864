package com.bririrex.app.sdk.bz.vod.model;

/**
 * Asks a camera to switch between its front and rear lens.
 */
public class SwitchRemoteCamRequestMsg extends TopvdnMsg {
    private static final long serialVersionUID = 1L;

    public SwitchRemoteCamRequestMsg(VodDevice device, String action) {
        super(action);
        this.cid = device.deviceCId;
    }
}
