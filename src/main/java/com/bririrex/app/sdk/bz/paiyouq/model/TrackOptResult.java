package com.bririrex.app.sdk.bz.paiyouq.model;

import java.util.List;

/**
 * Result of a track operation passed to the screens: result 0 success, other values a failure
 * kind; track or trackList holds what the operation was on.
 */
public class TrackOptResult {
    public int result;
    public MotionTrack track;
    public List<MotionTrack> trackList;
}
