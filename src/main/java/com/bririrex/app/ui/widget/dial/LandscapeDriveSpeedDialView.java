package com.bririrex.app.ui.widget.dial;

import android.content.Context;
import android.util.AttributeSet;

/** Speed dial of the landscape overlay, scaled with the overlay's width. */
public class LandscapeDriveSpeedDialView extends DriveSpeedDialView {
    public LandscapeDriveSpeedDialView(Context context) {
        this(context, null);
    }

    public LandscapeDriveSpeedDialView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LandscapeDriveSpeedDialView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMaxWScale(float scale) {
        setScaleX(scale);
        setScaleY(scale);
    }
}
