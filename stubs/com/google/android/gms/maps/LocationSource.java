package com.google.android.gms.maps;

import android.location.Location;

/** Stand-in for the Google Maps LocationSource: where the map's my-location fixes come from. */
public interface LocationSource {
    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }

    void activate(OnLocationChangedListener listener);

    void deactivate();
}
