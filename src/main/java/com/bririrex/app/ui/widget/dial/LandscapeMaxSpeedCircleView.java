package com.bririrex.app.ui.widget.dial;

import android.content.Context;
import android.util.AttributeSet;

import com.bririrex.app.sdk.bz.gps.model.GpsTrack;

/** Circle showing a track's top speed in km/h with one decimal. */
public class LandscapeMaxSpeedCircleView extends LandscapeAverageSpeedCircleView {
    public LandscapeMaxSpeedCircleView(Context context) {
        this(context, null);
    }

    public LandscapeMaxSpeedCircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LandscapeMaxSpeedCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMaxSpedTv(float kmh) {
        setAverageSpedTv(kmh);
    }

    /** Takes the track's peak speed, kept in metres per hour. */
    @Override
    public void updateTrack(GpsTrack track) {
        setMaxSpedTv(track.peakSpeed / 1000f);
    }
}
