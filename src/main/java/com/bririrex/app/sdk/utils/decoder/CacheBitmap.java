package com.bririrex.app.sdk.utils.decoder;

import android.graphics.Bitmap;

/**
 * 解码BUUFER
 * 
 *
 */
public class CacheBitmap {
    /** 解码内存块是否为空闲状态 */
    public boolean free = true;
    /** 解码内存块的时间戳 */
    public long dts = 0;
    /** 解码内存块对应的图片指针 */
    public Bitmap bitmap;
};
