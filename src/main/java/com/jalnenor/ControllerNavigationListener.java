/*
 * Passes OrientationManager events on to the MainController. Heading changes turn the compass and
 * recompute the tilt flag, new fixes refill the compass's nearby-airport list, and accuracy
 * reports copy the magnetometer flag. Both flags live on the owner and are combined by
 * owner.updateAccuracy.
 */
package com.jalnenor;

import android.location.Location;

import com.jalnenor.airport.NearbyAirport;

import java.util.List;

class ControllerNavigationListener implements NavigationListener {

    final MainController owner;

    ControllerNavigationListener(MainController owner) {
        this.owner = owner;
    }

    @Override
    public void onOrientationChanged(OrientationManager orientationManager) {
        // The heading is offset by 90 before it reaches the compass.
        owner.compassView.setHeading(orientationManager.getHeading() + 90);
        boolean wasTilted = owner.tilted;
        // Pitch beyond 70 in either direction counts as tilted. Accuracy is refreshed only when
        // that changes.
        owner.tilted = Math.abs(orientationManager.getPitch()) > 70;
        if (owner.tilted != wasTilted) {
            owner.updateAccuracy();
        }
    }

    @Override
    public void onLocationChanged(OrientationManager orientationManager) {
        // The location is used without a null check, so this relies on a fix having been stored
        // before the location event is sent.
        Location location = orientationManager.getLocation();
        // Refreshes the nearby airports within 20.0 on every new fix.
        List<NearbyAirport> places = owner.airportFinder.findNearby(
                location.getLatitude(), location.getLongitude(), 20.0);
        owner.compassView.setNearbyPlaces(places);
    }

    @Override
    public void onAccuracyChanged(OrientationManager orientationManager) {
        // Unlike tilt, every accuracy report refreshes the compass, even when the flag is
        // unchanged.
        owner.poorAccuracy = orientationManager.isInaccurate();
        owner.updateAccuracy();
    }
}
