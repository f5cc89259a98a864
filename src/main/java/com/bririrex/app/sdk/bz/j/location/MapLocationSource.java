/*
 * A Google Maps LocationSource that passes locations pushed through dispatchLocation to the
 * listener the map registers in activate. Locations are dropped while paused and after deactivate
 * clears the listener.
 */
package com.bririrex.app.sdk.bz.j.location;

import android.location.Location;

import com.google.android.gms.maps.LocationSource;

public class MapLocationSource implements LocationSource {

    private OnLocationChangedListener listener;
    /**
     * Separate from activation; resume does not replay locations dropped while paused.
     */
    private boolean                   paused;

    @Override
    public void activate(OnLocationChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void deactivate() {
        listener = null;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void dispatchLocation(Location location) {
        if (null != listener && !paused) {
            listener.onLocationChanged(location);
        }
    }

}
