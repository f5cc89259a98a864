/*
 * Wraps BasePlayer to remember that playback was stopped on purpose. stop and seekTo set a flag
 * that isStopped and isReleased report, and release and cancel both go through stop.
 */
package com.bririrex.app.ui.video;

import com.bririrex.app.sdk.player.cache.BasePlayer;

public class StateTrackingPlayer extends BasePlayer {
    private boolean stopped=false;
    public StateTrackingPlayer(String filePath, CompleteCallback playCompleteCallback) {
        super(filePath, playCompleteCallback);
    }

    @Override
    public void stop() {
        // 指示用户主动停止
        stopped=true;
        super.stop();
    }

    @Override
    public void seekTo(long position) {
        // A seek also counts as a deliberate stop, so isStopped is true after any seek, and
        // nothing here ever resets the flag.
        stopped=true;
        super.seekTo(position);
    }

    public boolean isStopped() {
        return stopped;
    }

    public void release() {
        stop();
    }

    public void cancel() {
        stop();
    }

    public boolean isReleased() {
        return isStopped();
    }

    public void setListener(DownloadListener listener) {
        setDownloadListener(listener);
    }

    /** Stops the proxy download, keeping the given size as the file's total. */
    public void stopDownload(long size) {
        stopWithSize(size);
    }
}
