package com.jalnenor.airport;

import java.util.ArrayList;
import java.util.List;

/**
 * An airport (or any other kind of landing site).
 */
public class Airport {
    /**
     * All fields are fixed at construction except the contents of the frequency list.
     */
    private final String icao;
    private final String name;
    private final String type;
    private final double latitude;
    private final double longitude;
    /**
     * A mutable list that AirportDatabase fills after construction.
     */
    private final List<Frequency> frequencies;

    /**
     * Initialize new airport with optional ICAO code.
     *
     * @param icao       the four-letter ICAO code or an empty string
     * @param name       the airport name
     * @param type       type of airport describing the landing site type
     * @param latitude   latitude in the range -90 to +90 degrees
     * @param longitude  longitude in the range -180 to +180 degrees
     */
    public Airport(String icao, String name, String type, double latitude, double longitude) {
        // There are no range checks, so the coordinates are stored exactly as given.
        this.icao = icao;
        this.name = name;
        this.type = type;
        this.latitude = latitude;
        this.longitude = longitude;
        this.frequencies = new ArrayList<>();
    }

    /**
     * Returns the ICAO code of this airport.
     *
     * @return the ICAO code or an empty string for unknown
     */
    public String getIcao() {
        return icao;
    }

    /**
     * Returns the name of this airport.
     *
     * @return the airport name or an empty string for unknown
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the latitude of this airport.
     *
     * @return latitude in the range of -90 to +90 degrees
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Returns the longitude of this airport.
     *
     * @return longitude in the range of -180 to +180 degrees
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * Returns the frequencies of this airport.
     *
     * @return frequencies of this airport
     */
    public List<Frequency> getFrequencies() {
        // Returns the live list, not a copy, so changes made by callers affect this airport.
        return frequencies;
    }
}
