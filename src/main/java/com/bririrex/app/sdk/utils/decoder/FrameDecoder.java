/*
 * Contract shared by decoders: a producer feeds bytes with add2buffer, a loop calls decode, and a
 * display side polls getShowCacheBitmap.
 */
package com.bririrex.app.sdk.utils.decoder;

import android.view.Surface;

public interface FrameDecoder {

    public void add2buffer(byte[] buffer, int size);

    public void decode();

    public CacheBitmap getShowCacheBitmap();

    public void setSurface(Surface surface);

    public void decodeEnd(int direactory);

    void decodeFrame(int profff, byte[] tmpBuf, int i, int left);

}
