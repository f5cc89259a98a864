/*
 * Callback pair fired before and after each thumbnail job for a video file.
 */
package com.bririrex.app.sdk.utils.media;

import com.bririrex.app.sdk.bz.cache.model.VideoFile;

public interface ThumbnailListener {
    void onJobStart(VideoFile file);

    void onJobEnd(VideoFile file);
}
