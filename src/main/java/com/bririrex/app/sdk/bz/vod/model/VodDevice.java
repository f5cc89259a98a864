package com.bririrex.app.sdk.bz.vod.model;

import com.bririrex.app.sdk.bz.usermgr.ServerUrls;

import java.io.Serializable;

/**
 * A remote (4G/cloud) camera as the VOD service sees it: its cloud id, its state from the status
 * messages and the nearby search, and its sharing data.
 */
public class VodDevice implements Serializable {
    private static final long serialVersionUID = 1L;
    public String devUuid;
    /** cloud client id of the camera */
    public String deviceCId;
    public String coverUrl;
    public String rtmpUrl;
    public boolean isOnline;
    /** 1: the camera is connected to the message server */
    public int mqttStatus;
    /** work status: 0 offline, 1 normal, 2 standby, 3 parking, 4 power off */
    public int status;
    public boolean isPublic;
    public boolean isShared;
    public int speed;
    public int gpsState;
    public double latitude;
    public double longitude;
    public float latDirection;
    public int rearState;
    public int remoteOptCam;
    public long bindUserId;
    public String bindvyouUserName;
    public String bindUserCoverUrl;
    public VodCamConfInfo confInfo = new VodCamConfInfo();
    public VodDevShareInfo shareInfo = new VodDevShareInfo();

    public VodDevice() {
    }

    public VodDevice(String devUuid) {
        this.devUuid = devUuid;
    }

    public boolean isMqttOnline() {
        return mqttStatus == 1;
    }

    /**
     * A live share is running while its current session has a duration.
     */
    public boolean isSharing() {
        return shareInfo != null && shareInfo.shareTimeDuration > 0;
    }

    /**
     * The live address of this camera for the given network type and stream type.
     */
    public String creatShareUrl(int networkType, int type) {
        return String.format(ServerUrls.yaccountFwLiveUrl, devUuid, networkType, type);
    }
}
