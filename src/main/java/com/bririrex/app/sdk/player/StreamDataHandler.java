/*
 * Feeds live video stream bytes from the transport into a FrameDecoder: each received chunk goes
 * to its buffer, and a stop passes the error code to decodeEnd.
 */
package com.bririrex.app.sdk.player;

import com.bririrex.app.sdk.transport.MessageListener;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.decoder.FrameDecoder;

/**
 * 视频实时流数据处理器
 */
public class StreamDataHandler implements MessageListener {
    private FrameDecoder decoder = null;

    /**
     * 构造
     * 
     * @param decoder
     *            实时流解码器
     */
    public StreamDataHandler(FrameDecoder decoder) {
        this.decoder = decoder;
        Logger.info("AVDataHandler", "decodeThread stsart");
    }

    @Override
    public void onReceive(byte[] data, int size) {
        decoder.add2buffer(data, size);
    }

    @Override
    public void onStopped(int err) {
        decoder.decodeEnd(err);
    }

}
