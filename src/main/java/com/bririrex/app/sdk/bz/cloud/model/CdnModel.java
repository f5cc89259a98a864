package com.bririrex.app.sdk.bz.cloud.model;

import java.util.List;

/**
 * CDN hosts the server hands out after a terminal client upload. oldHost lists the hosts that
 * saved URLs may still name and that are rewritten to the current CDN.
 */
public class CdnModel {
    public String imgCdn;
    public String imgClip;
    public String videoCdn;
    public String dataCdn;
    public List<String> oldHost;
}
