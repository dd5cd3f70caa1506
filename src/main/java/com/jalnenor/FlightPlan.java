/*
 * Holds one shared departure and destination pair, created lazily on the first getInstance call.
 * OrientationManager sets both when the simulator starts and sets them to null when it stops, and
 * FlightSimulator reads them.
 */
package com.jalnenor;

import com.jalnenor.airport.Airport;

public class FlightPlan {
    private static FlightPlan instance;

    private Airport departure;
    private Airport destination;

    public static FlightPlan getInstance() {
        if (instance == null)
            instance = new FlightPlan();
        return instance;
    }

    public void setDeparture(Airport departure) {
        this.departure = departure;
    }

    public Airport getDeparture() {
        return departure;
    }

    public void setDestination(Airport destination) {
        this.destination = destination;
    }

    public Airport getDestination() {
        return destination;
    }
}
