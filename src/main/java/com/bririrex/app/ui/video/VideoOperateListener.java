/*
 * Callbacks that VideoOperateMgr finds for each activity to follow inline video events. In
 * onPlayStarted, downloadOnly is true for a download request and false for an actual playback
 * start.
 */
package com.bririrex.app.ui.video;

import android.app.Activity;

import com.bririrex.app.ui.widget.VVideoView;

public interface VideoOperateListener {
    void onPlayStarted(Activity activity, VVideoView videoView, String videoUrl, boolean downloadOnly);
    void onPlayStopped(Activity activity, VVideoView videoView, String videoUrl);
    void onPlayResumed(Activity activity, VVideoView videoView, String videoUrl);
    void onFullScreenOpen(Activity activity, VVideoView videoView, String videoUrl);
}
