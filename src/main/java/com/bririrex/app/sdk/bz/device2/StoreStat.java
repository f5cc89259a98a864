package com.bririrex.app.sdk.bz.device2;

/**
 * 本地照片、视频数量统计
 */
public class StoreStat {
    public int imageCount;
    public int newImageCount;
    public int videoCount;
    public int newVideoCount;
    public int normalVideoCount;
    public int newNormalVideoCount;
}
