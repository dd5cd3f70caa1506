package com.jalnenor.airport;

import java.util.Comparator;

/**
 * Compares the distance for an airport to an unspecified position.
 */
class DistanceComparator implements Comparator {

    /**
     * Ascending by distance. Float.compare treats equal distances as ties and puts NaN after every
     * number.
     */
    public int compareDistance(NearbyAirport a1, NearbyAirport a2) {
        return Float.compare(a1.getDistance(), a2.getDistance());
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Throws ClassCastException for anything other than NearbyAirport.
        return compareDistance((NearbyAirport) o1, (NearbyAirport) o2);
    }
}
