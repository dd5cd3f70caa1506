package com.jalnenor;

import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.jalnenor.airport.Airport;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Location and orientation manager and flight simulator.
 */
public class OrientationManager {
    /**
     * Minimum time between the location updates requested from the provider.
     */
    private static final long LOCATION_INTERVAL_MS = TimeUnit.SECONDS.toMillis(3);
    /**
     * On restart, a last-known passive fix older than this is ignored.
     */
    private static final long STALE_LOCATION_AGE_MS = TimeUnit.MINUTES.toMillis(30);

    private final LocationManager locationManager;
    private final SensorManager sensorManager;

    /**
     * Chosen once at construction. It is null when no enabled provider meets the criteria, and
     * then only a recent passive fix can supply a location.
     */
    private final String provider;
    private GeomagneticField geomagneticField;

    private boolean started;
    private FlightSimulator flightSim;

    /**
     * Insertion-ordered set: each listener is notified once, in the order it was added. Adding the
     * same listener again has no effect.
     */
    private final Set<NavigationListener> listeners;
    private SensorEventListener sensorListener = new HeadingSensorListener(this);
    LocationListener locationListener = new OrientationLocationListener(this);

    /**
     * Sixteen elements, so the rotation matrix is filled in 4x4 form.
     */
    final float[] rotationMatrix = new float[16];
    /**
     * getOrientation writes only the first three entries: azimuth, pitch and roll, in radians.
     */
    final float[] orientationAngles = new float[9];

    boolean inaccurate;
    float heading;
    float pitch;
    Location location;

    /**
     * Initialize new instance of navigation manager
     * @param sensorManager sensor manager instance to register listeners for
     * @param locationManager location manager for requesting location updates
     */
    public OrientationManager(SensorManager sensorManager, LocationManager locationManager) {
        this.sensorManager = sensorManager;
        this.locationManager = locationManager;
        this.listeners = new LinkedHashSet<>();

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setBearingRequired(false);
        criteria.setSpeedRequired(false);
        // Passing true restricts the choice to currently enabled providers.
        this.provider = this.locationManager.getBestProvider(criteria, true);
    }

    /**
     * Adds local declination to turn a magnetic heading into a true one. The heading passes
     * through unchanged until a location has built the field.
     */
    float applyDeclination(float rawHeading) {
        return geomagneticField != null ? rawHeading + geomagneticField.getDeclination() : rawHeading;
    }

    final void notifyOrientationChanged() {
        for (NavigationListener listener : listeners) {
            listener.onOrientationChanged(this);
        }
    }

    final void notifyLocationChanged() {
        for (NavigationListener listener : listeners) {
            listener.onLocationChanged(this);
        }
    }

    final void notifyAccuracyChanged() {
        for (NavigationListener listener : listeners) {
            listener.onAccuracyChanged(this);
        }
    }

    /**
     * Requires location to be non-null. Declination depends on position, altitude and time, so the
     * field is rebuilt for every new fix.
     */
    final void updateGeomagneticField() {
        geomagneticField = new GeomagneticField(
                (float) location.getLatitude(),
                (float) location.getLongitude(),
                (float) location.getAltitude(),
                location.getTime());
    }

    /**
     * Start orientation measurement and location updates.
     */
    public void start() {
        // The guard makes repeated calls harmless. Both sensors share one listener, which
        // dispatches by sensor type.
        if (!started) {
            sensorManager.registerListener(sensorListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                    SensorManager.SENSOR_DELAY_UI);
            sensorManager.registerListener(sensorListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                    SensorManager.SENSOR_DELAY_UI);

            restartLocationUpdates();
            started = true;
        }
    }

    /**
     * Add listener for navigation events.
     *
     * @param listener new navigation listener
     */
    public void addListener(NavigationListener listener) {
        listeners.add(listener);
    }

    /**
     * Stop orientation measurement and location updates.
     */
    public void stop() {
        if (started) {
            // One call unregisters the listener from both sensors.
            sensorManager.unregisterListener(sensorListener);
            locationManager.removeUpdates(locationListener);
            started = false;
        }
    }

    /**
     * Remove listener for navigation events.
     *
     * @param listener navigation listener to remove
     */
    public void removeListener(NavigationListener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns whether the compass is inaccurate.
     *
     * @return true if the magnetometer reports less than high accuracy
     */
    public boolean isInaccurate() {
        return inaccurate;
    }

    /**
     * Returns whether location is available.
     *
     * @return true if a location is known
     */
    public boolean hasLocation() {
        return location != null;
    }

    /**
     * Returns current compass heading.
     *
     * @return compass heading in degrees
     */
    public float getHeading() {
        return heading;
    }

    /**
     * Returns current compass pitch.
     *
     * @return device pitch in degrees, -90 to 90
     */
    public float getPitch() {
        return pitch;
    }

    /**
     * Returns last location report.
     *
     * @return last location report or null
     */
    public Location getLocation() {
        return location;
    }

    /**
     * (Re-)start location updates from the location manager.
     */
    public void restartLocationUpdates() {
        // Cleared first so that hasLocation reports false unless a recent fix is found below.
        location = null;

        // Try to propagate last known location if available.
        Location lastKnownLocation = locationManager
                .getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        // Only fixes younger than 30 minutes are reused. For example, a 31-minute-old fix is
        // dropped and the code waits for a fresh update.
        if ((lastKnownLocation != null) && (System.currentTimeMillis() -
                lastKnownLocation.getTime() < OrientationManager.STALE_LOCATION_AGE_MS)) {
            location = lastKnownLocation;
            // Built before the listener is invoked, so declination is already available to it.
            updateGeomagneticField();
            locationListener.onLocationChanged(location);
        }

        // Start updates for location changes.
        if (provider != null) {
            // Requests updates no more often than every 3 seconds and 2 meters, delivered on the
            // main looper.
            locationManager.requestLocationUpdates(provider, LOCATION_INTERVAL_MS, 2,
                    locationListener, Looper.getMainLooper());
        }
    }

    /**
     * Stop location updates from the location manager.
     */
    public void removeLocationUpdates() {
        locationManager.removeUpdates(locationListener);
    }

    /**
     * Start flight simulation to test markers.
     * <p>
     * Simulation starts from pre-defined location and moves towards the destination.
     */
    public void startFlightSim() {
        // Real updates are removed first so they do not overwrite the simulated locations.
        removeLocationUpdates();
        FlightPlan flightPlan = FlightPlan.getInstance();
        // The same fixed route is used for every run. It must be set before the thread starts,
        // because run() reads the departure only once.
        flightPlan.setDeparture(new Airport("KSEE", "", "", 32.826199, -116.972));
        flightPlan.setDestination(new Airport("KSAN", "", "", 32.733601, -117.190002));
        flightSim = new FlightSimulator(this);
        flightSim.start();
    }

    /**
     * Stop flight simulation.
     */
    public void stopFlightSim() {
        // The thread notices the stop request at its next loop check. Clearing the destination
        // below also ends that loop.
        if (flightSim != null) {
            flightSim.requestStop();
            flightSim = null;
        }
        FlightPlan flightPlan = FlightPlan.getInstance();
        flightPlan.setDeparture(null);
        flightPlan.setDestination(null);
        // Resumes real updates, which discards the last simulated location unless a recent passive
        // fix exists.
        restartLocationUpdates();
    }

    /**
     * Stays true until stopFlightSim, even after the simulator thread has ended at the
     * destination.
     */
    public boolean isFlightSimRunning() {
        return flightSim != null;
    }

}
