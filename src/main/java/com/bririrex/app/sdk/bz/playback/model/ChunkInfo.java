package com.bririrex.app.sdk.bz.playback.model;

/**
 * 回放流中的一个分片：分片地址及其对应的录像时间（毫秒）
 */
public class ChunkInfo {
    public String url;
    public long time;
}
