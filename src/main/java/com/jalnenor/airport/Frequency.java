/*
 * One radio frequency of an airport: a type label from the tile data and its value in megahertz,
 * with a reference back to the airport it belongs to.
 */
package com.jalnenor.airport;

/**
 * Frequency for a specific airport.
 */
public class Frequency {
    final Airport airport;
    public final String type;
    public final float frequencyMhz;

    public Frequency(Airport airport, String type, float frequencyMhz) {
        this.airport = airport;
        this.type = type;
        this.frequencyMhz = frequencyMhz;
    }

    public String getType() {
        return type;
    }

    public float getFrequencyMhz() {
        return frequencyMhz;
    }
}
