package com.jalnenor.airport;

import java.util.Comparator;

/**
 * Compares the distance for an airport to an unspecified position.
 */
class DistanceComparator implements Comparator<NearbyAirport> {

    /**
     * Ascending by distance. Float.compare treats equal distances as ties and puts NaN after every
     * number.
     */
    public int compareDistance(NearbyAirport a1, NearbyAirport a2) {
        return Float.compare(a1.getDistance(), a2.getDistance());
    }

    @Override
    public int compare(NearbyAirport o1, NearbyAirport o2) {
        return compareDistance(o1, o2);
    }
}
