package com.jalnenor;

import android.location.Location;
import android.util.Log;

import com.jalnenor.airport.Airport;
import com.jalnenor.geo.Geodesy;

/**
 * Simple flight simulator for testing.
 * <p>
 * Simulation starts from the departure airport of the flight plan and moves towards its destination.
 */
class FlightSimulator extends Thread {
    final OrientationManager owner;
    private final String TAG = FlightSimulator.class.getSimpleName();

    /**
     * Accessed only under this object's monitor, so a stop request made on another thread is seen
     * by run.
     */
    private boolean running = true;

    public FlightSimulator(final OrientationManager owner) {
        this.owner = owner;
    }

    private synchronized boolean isRunning() {
        return running;
    }

    public synchronized void requestStop() {
        running = false;
    }

    public void run() {
        FlightPlan flightPlan = FlightPlan.getInstance();
        Airport departure = flightPlan.getDeparture();
        Airport destination = flightPlan.getDestination();
        // If either airport is missing at startup, the thread ends without sending any update.
        if (departure != null && destination != null) {
            Location fakeLocation = new Location("");
            // 200 knots in m/s
            fakeLocation.setSpeed(102.88889f);
            fakeLocation.setLatitude(departure.getLatitude());
            fakeLocation.setLongitude(departure.getLongitude());

            final float fakeSpeedMS = fakeLocation.getSpeed();
            // Distance moved in each one-second step
            final float fakeMovePerInterval = fakeSpeedMS * Geodesy.KNOTS_PER_MS / 3600.0f;

            while (isRunning()) {
                // Keep retrieving destination airport from flight plan
                destination = flightPlan.getDestination();
                if (destination != null) {
                    float distance = Geodesy.haversineDistance(
                            fakeLocation.getLatitude(), fakeLocation.getLongitude(),
                            destination.getLatitude(), destination.getLongitude());
                    // The run ends once the position is within 0.3 of the destination. At about
                    // 0.056 per step, a track aimed at the destination enters that radius.
                    if (distance > 0.3f) {

                        // Each step is aimed at the current destination, so the track follows
                        // the great circle.
                        fakeLocation.setBearing(Geodesy.initialBearing(
                                fakeLocation.getLatitude(), fakeLocation.getLongitude(),
                                destination.getLatitude(), destination.getLongitude()));
                        // Calculate coordinates in steps of fake distance per second
                        double[] point = Geodesy.destinationPoint(fakeLocation.getLatitude(), fakeLocation.getLongitude(),
                                fakeMovePerInterval, fakeLocation.getBearing());
                        fakeLocation.setLatitude(point[0]);
                        fakeLocation.setLongitude(point[1]);

                        // Simulate a location update
                        owner.location = fakeLocation;
                        owner.updateGeomagneticField();
                        owner.locationListener.onLocationChanged(fakeLocation);

                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                            Log.e(TAG, "Flight simulator interrupted", e);
                        }
                    } else
                        // Destination reached!
                        break;
                } else
                    // Destination removed from flight plan
                    break;
            }
        }
    }
}
