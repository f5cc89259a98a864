/*
 * Holds the source and target Uri of a cut, start and end times that stay -1 until set, and the
 * source's duration in milliseconds, read once through MediaHelper when the clip is built.
 */
package com.bririrex.app.sdk.utils.video.media;

import android.net.Uri;

/**
 * 视频剪切信息实体类
 */
public class VideoClip {

    Uri sourceUri;
    Uri targetUri;
    long startTime = -1;
    long endTime = -1;
    /**视频时长，单位毫秒 */
    int duration;
    
    public VideoClip(Uri sourceUri, Uri targetUri) {
        this.sourceUri = sourceUri;
        this.targetUri = targetUri;
        // Stays 0 when the source file has no duration metadata.
        duration = MediaHelper.getDuration(sourceUri);
    }
    
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public Uri getSourceUri() {
        return sourceUri;
    }

    public Uri getTargetUri() {
        return targetUri;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getDuration() {
        return duration;
    }
    
}
