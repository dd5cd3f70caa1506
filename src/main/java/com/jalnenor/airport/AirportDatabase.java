/*
 * Finds airports near a position using JSON assets split into 10-degree tiles. findNearby first
 * calls loadTilesAround, which works out the tiles covered by a square around the position and
 * loads each one not loaded yet. loadTile reads the asset text, parses each entry with
 * parseAirport and appends the results to one shared list. That list and the loaded-tile record
 * only grow, so a tile is parsed only once per instance. findNearby then filters the whole list by
 * distance and returns the bearing and distance of each match.
 */
package com.jalnenor.airport;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.jalnenor.geo.Geodesy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Offline airport database loaded from square tiles of 10 by 10 degrees.
 * Asset files may look like this:
 * <p>
 * +60+40.json
 * -50+130.json
 * <p>
 * These files contain the airports in JSON format, sample:
 * <pre>
 * {
 *   "airports": [
 *      {
 *        "icao": "KPMV",
 *        "name": "Port Mannville Airpark",
 *        "type": "small_airport",
 *        "lat": 53.87639999389648,
 *        "lon": -111.75,
 *        "freqs": [
 *           {
 *              "type": "unicom",
 *              "mhz": 121.2
 *           }
 *        ]
 *      }
 *   ]
 * }
 * </pre>
 */
public class AirportDatabase {
    private static final String TAG = AirportDatabase.class.getSimpleName();

    private final Context context;
    /**
     * Holds airports from every loaded tile, in load order; findNearby scans all of them on each
     * call.
     */
    private final List<Airport> airports = new ArrayList<>();
    /**
     * Lists tiles already read, checked through TileKey.equals. A key is added only after its
     * asset text was read and parsed.
     */
    private final List<TileKey> loadedTiles = new ArrayList<>();

    public AirportDatabase(Context context) {
        this.context = context;
    }

    private Airport parseAirport(JSONObject airportObject) {
        Airport result = null;
        String icao = airportObject.optString("icao");
        String name = airportObject.optString("name");
        String type = airportObject.optString("type");
        double lat =airportObject.optDouble("lat", Double.NaN);
        double lon =airportObject.optDouble("lon", Double.NaN);
        // An entry with an empty name, or with a missing or non-numeric latitude or longitude,
        // yields null and loadTile skips it. An empty ICAO code is kept.
        if (!name.isEmpty() && !Double.isNaN(lat) && !Double.isNaN(lon)) {
            result = new Airport(icao, name, type, lat, lon);
            try {
                JSONArray freqs = airportObject.optJSONArray("freqs");
                if (freqs != null) {
                    for (int i = 0; i < freqs.length(); i++) {
                        JSONObject freqObject = freqs.getJSONObject(i);
                        String freqType = freqObject.optString("type");
                        double mhz = freqObject.optDouble("mhz", Double.NaN);
                        // A frequency without a usable mhz value is logged and left out. The
                        // airport and its other frequencies are kept.
                        if (!Double.isNaN(mhz))
                            result.getFrequencies().add(new Frequency(result, freqType, (float) mhz));
                        else
                            Log.e(TAG, "Error parsing frequency for airport " + icao);
                    }
                }
            } catch (JSONException e) {
                // getJSONObject throws when an element is not an object; frequencies added before
                // that element stay on the airport.
                Log.e(TAG, "Error parsing frequencies for airport " + icao, e);
            }
        }
        return result;
    }

    private TileKey tileFor(double lat, double lon) {
        TileKey result = new TileKey();
        // Subtracting the remainder truncates toward zero to a multiple of 10: 53.87 gives 50,
        // -111.75 gives -110, and -5 gives 0.
        result.latTile = (int) (lat - lat % 10);
        result.lonTile = (int) (lon - lon % 10);
        return result;
    }

    private String readTileAsset(String tile) {
        String result = null;
        StringBuilder json = new StringBuilder();
        InputStream stream = null;
        try {
            stream = context.getAssets().open(tile + ".json");
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            String line;
            while ((line = reader.readLine()) != null) {
                json.append(line);
            }
            result = json.toString();
        } catch (IOException e) {
            Log.e(TAG, "Error reading tile " + tile, e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error closing tile " + tile + " stream", e);
                }
            }
        }
        return result;
    }

    /**
     * Synchronized on this, like findNearby, which already holds that lock when it calls in here.
     */
    private synchronized void loadTile(TileKey key) {
        Log.d(TAG, "Start loading tile " + key + "...");

        try {
            String json = readTileAsset(key.toString());
            if (json != null) {
                JSONObject root = new JSONObject(json);
                JSONArray airportsArray = root.optJSONArray("airports");
                if (airportsArray != null) {
                    for (int i = 0; i < airportsArray.length(); i++) {
                        JSONObject airportObject = airportsArray.optJSONObject(i);
                        Airport airport = parseAirport(airportObject);
                        if (airport != null)
                            airports.add(airport);
                    }
                }
                // The tile counts as loaded once its text parses, even if it has no airports
                // array. Only the JSONObject constructor can throw here, before any airport is
                // added, so a malformed tile is read again on the next lookup.
                loadedTiles.add(key);
                Log.d(TAG, "Tile " + key + " loaded");
                System.out.println("airports: " + airports.size());
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing tile " + key + " data", e);
        }
    }

    private void loadTilesAround(double lat, double lon, double distance) {
        // Distance to the corners of a square reaching the given distance on each side of the
        // position, which is distance times the square root of 2; 30 gives about 42.4.
        double diagonal = Math.sqrt(Math.pow(distance, 2) * 2);
        double[] ne = Geodesy.destinationPoint(lat, lon, diagonal, 45);
        double[] nw = Geodesy.destinationPoint(lat, lon, diagonal, 315);
        double[] se = Geodesy.destinationPoint(lat, lon, diagonal, 135);
        double[] sw = Geodesy.destinationPoint(lat, lon, diagonal, 225);

        TileKey tNE = tileFor(ne[0], ne[1]);
        TileKey tNW = tileFor(nw[0], nw[1]);
        TileKey tSE = tileFor(se[0], se[1]);
        TileKey tSW = tileFor(sw[0], sw[1]);

        List<TileKey> tilesNeeded = new ArrayList<>();

        // Rows run from the southern to the northern corner tile and columns from the western to
        // the eastern corner tile, in steps of 10.
        for (int tileLat = Math.min(tNE.latTile, tSE.latTile); tileLat <= Math.max(tSE.latTile, tNE.latTile); tileLat += 10) {
            for (int tileLon = Math.min(tNW.lonTile, tSW.lonTile); tileLon <= Math.max(tNE.lonTile, tSE.lonTile); tileLon += 10) {
                    tilesNeeded.add(new TileKey(tileLat, tileLon));
            }
        }

        // Tiles already in loadedTiles are skipped, so repeated lookups in one area read each
        // asset only once.
        for (TileKey key : tilesNeeded) {
            if (!loadedTiles.contains(key))
                loadTile(key);
        }
    }

    /**
     * Find airports near the given position.
     *
     * @param latitude  the latitude of the position in degrees (-90 to +90 degrees)
     * @param longitude the longitude of the position in degrees (-180 to +180 degrees)
     * @param distance  distance in nautical miles (1 nm = 1.852 km)
     * @return a list of airports with distance and bearing, sorted by distance
     */
    public synchronized List<NearbyAirport> findNearby(double latitude, double longitude, double distance) {
        loadTilesAround(latitude, longitude, distance);
        List<NearbyAirport> result = new ArrayList<>();
        // One degree of latitude spans about 60 nautical miles, so 30 nm gives a 0.5-degree band.
        // Airports outside that band are dropped before the costlier distance call.
        double latitudeDegrees = (distance / 60.0);
        for (Airport airport : airports) {
            if (Math.abs(airport.getLatitude() - latitude) < latitudeDegrees) {
                float d = Geodesy.sphericalDistance(latitude, longitude, airport.getLatitude(), airport.getLongitude());
                if (d < distance) {
                    float b = Geodesy.initialBearing(latitude, longitude, airport.getLatitude(), airport.getLongitude());
                    result.add(new NearbyAirport(airport, b, d));
                }
            }
            // Orders the matches nearest first by their distance.
            Collections.sort(result, new DistanceComparator());
        }
        return result;
    }

}
