/*
 * Declares callbacks for a ready media-info list, a text message and completion.
 */
package com.bririrex.app.sdk.player;

import java.util.List;

/**
 * 播放器相关回调
 */

public interface PlayerCallback {
    public void onMediaListReady(List<? extends MediaInfo> mediaInfos);
    public void onMessage(String message);
    public void onFinished();
}
