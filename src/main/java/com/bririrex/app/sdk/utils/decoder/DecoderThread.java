/*
 * Drives a FrameDecoder: calls decode about every millisecond until requestStop sets the volatile
 * flag, then calls decodeEnd(0) once on this thread.
 */
package com.bririrex.app.sdk.utils.decoder;

import com.bririrex.app.sdk.utils.Logger;

public class DecoderThread extends Thread {
    private FrameDecoder decoder;
    public volatile boolean stopped = false;

    public DecoderThread(String name, FrameDecoder decoder) {
        super(name);
        this.decoder = decoder;
    }

    public void run() {
        Logger.debug("DecoderThread", "DecoderThread start");
        while (!stopped) {

            decoder.decode();

            try {
                // An interrupt only cuts the sleep short; only the stopped flag ends the loop.
                sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        decoder.decodeEnd(0);
        Logger.debug("DecoderThread", "DecoderThread exist");
    }

    public void requestStop() {
        Logger.debug("DecoderThread", "set isStop true.");
        stopped = true;
    }
}
