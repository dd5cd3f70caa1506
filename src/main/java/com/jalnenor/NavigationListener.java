package com.jalnenor;

/**
 * Interface for listening to navigation events.
 */
public interface NavigationListener {

    /**
     * Orientation changed.
     *
     * @param manager the navigation manager providing the changed data
     */
    void onOrientationChanged(final OrientationManager manager);

    /**
     * Location changed.
     *
     * @param manager the navigation manager providing the changed data
     */
    void onLocationChanged(final OrientationManager manager);

    /**
     * Compass accuracy changed.
     *
     * @param manager the navigation manager providing the changed data
     */
    void onAccuracyChanged(final OrientationManager manager);

}
