/*
 * Receives location updates for the OrientationManager; only onLocationChanged is overridden, so
 * the other LocationListener callbacks keep their interface defaults.
 */
package com.jalnenor;

import android.location.Location;
import android.location.LocationListener;

/**
 * Location listener of the orientation manager: each fix becomes the owner's location, rebuilds
 * its geomagnetic field and is passed on to the navigation listeners.
 */
class OrientationLocationListener implements LocationListener {

    final OrientationManager owner;

    OrientationLocationListener(final OrientationManager owner) {
        this.owner = owner;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stored first, because the field rebuild and the listeners both read the owner's
        // location.
        owner.location = location;
        owner.updateGeomagneticField();
        owner.notifyLocationChanged();
    }
}
