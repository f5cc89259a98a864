package com.bririrex.app.ui.widget.dial;

import android.content.Context;
import android.util.AttributeSet;

/** Compass dial of the landscape overlay, scaled with the overlay's width. */
public class LandscapeCompassDialView extends CompassDialView {
    public LandscapeCompassDialView(Context context) {
        this(context, null);
    }

    public LandscapeCompassDialView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LandscapeCompassDialView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMaxWScale(float scale) {
        setScaleX(scale);
        setScaleY(scale);
    }
}
