package com.bririrex.app.sdk.bz.resmgr.model;

import java.io.Serializable;

/**
 * The festival/theme resource package the server offers: where to download it, its md5, when it
 * applies and which app versions may use it.
 */
public class ResourceModel implements Serializable {
    private static final long serialVersionUID = 1L;
    /** 0: the server has a resource description */
    public int errorCode;
    public int resourceStatus;
    public int resourceType;
    public int clientType;
    public String md5;
    public String url;
    /** ms */
    public long uploadTime;
    public long startTime;
    public long endTime;
    public String androidMinVersion;
    public String iosMinVersion;
    /** theme colour, "#RRGGBB" */
    public String color;

    @Override
    public String toString() {
        return "ResourceModel{errorCode=" + errorCode + ", status=" + resourceStatus + ", url='" + url + "', md5='" + md5
                + "', startTime=" + startTime + ", endTime=" + endTime + ", androidMinVersion='" + androidMinVersion
                + "', color='" + color + "'}";
    }
}
