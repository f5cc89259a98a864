package com.bririrex.app.sdk.utils.decoder;

public interface DecodeListener {
    /**
     * 帧|视频的大小变化回调
     * 
     * @param decodeInfo 编解码信息
     */
    void onFrameSize(DecodeInfo decodeInfo);

    /**
     * 获取到一帧数据回调
     * 
     * @param cacheBitmap 数据帧
     */
    void onPicture(CacheBitmap cacheBitmap);

    void applyScale(final int direactory);

}
