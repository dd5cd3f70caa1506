package com.jalnenor.airport;

/**
 * An airport which has been found nearby and is marked with
 * additional information like distance and bearing.
 */
public class NearbyAirport {
    /**
     * Bearing and distance are fixed at creation, relative to the position passed to findNearby;
     * there are no setters.
     */
    private Airport airport;
    private float bearing;
    private float distance;

    /**
     * Initialize with airport, bearing in degrees, and distance in nautical miles.
     * @param airport the airport
     * @param bearing bearing of this airport in degrees
     * @param distance distance from the reference point in nautical miles (1 nm = 1.852 km)
     */
    public NearbyAirport(Airport airport, float bearing, float distance) {
        this.airport = airport;
        this.bearing = bearing;
        this.distance = distance;
    }

    public Airport getAirport() {
        return airport;
    }

    public float getBearing() {
        return bearing;
    }

    public float getDistance() {
        return distance;
    }
}
