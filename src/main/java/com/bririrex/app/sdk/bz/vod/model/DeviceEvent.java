package com.bririrex.app.sdk.bz.vod.model;

import java.io.Serializable;

/**
 * One entry of a remote device's event history: a status change (recordType 1, curStatus 0 to 4:
 * offline, normal, standby, parking, power off) or an event (recordType 2, eventType 1 to 5:
 * collision, remote link, remote parking, remote standby, high temperature). Both are kept in one
 * eventType range 0 to 9, events following the five statuses.
 */
public class DeviceEvent implements Serializable {
    private static final long serialVersionUID = 1L;
    public int eventType;
    public int recordType;
    /** ms */
    public long time;

    public void setEventType(int type, int recordType) {
        this.recordType = recordType;
        this.eventType = recordType == 2 ? type + 4 : type;
    }
}
