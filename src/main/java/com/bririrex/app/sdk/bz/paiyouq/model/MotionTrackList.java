package com.bririrex.app.sdk.bz.paiyouq.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * Request body of the track list calls: tracks to update, or ids of tracks to delete. A list left
 * null is not written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MotionTrackList {
    public List<MotionTrack> motionTrackList;
    public List<Long> trackIdList;
}
