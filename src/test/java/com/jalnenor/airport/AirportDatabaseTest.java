/*
 * Tests AirportDatabase against the shipped assets and against tile packages added while the test
 * runs. findNearby returns airports inside the radius, sorted by rising distance, each with a
 * distance and a bearing from the query point. The second test gives one database a bare
 * AssetManager through a ContextWrapper and adds packages between queries. A missing or broken
 * tile yields an empty result, and the next query reads the tile again.
 */
package com.jalnenor.airport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AirportDatabaseTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void findsShippedAirportsNearSanDiegoByDistanceWithBearing() {
        // The query point is KSAN itself, so KSAN comes first, at distance 0.
        List<NearbyAirport> nearby = new AirportDatabase(RuntimeEnvironment.getApplication())
                .findNearby(32.733601, -117.190002, 20);
        List<String> icaos = new ArrayList<>();
        // previous starts at 0 and may never fall, which checks that the list is in ascending
        // distance.
        float previous = 0;
        for (NearbyAirport airport : nearby) {
            icaos.add(airport.getAirport().getIcao());
            assertTrue(airport.getDistance() >= previous && airport.getDistance() < 20);
            previous = airport.getDistance();
        }
        // Ramona (23 nm) and Palomar (27 nm) lie beyond 20 nm.
        assertEquals(List.of("KSAN", "KNZY", "KMYF", "KNKX", "KNRS", "KSEE", "KSDM"), icaos);
        NearbyAirport gillespie = nearby.get(5);
        // KSEE, sixth in the list, is 12.33 nm away at 63.1 degrees, close to the reverse of the
        // 243 degree course from KSEE in GeodesyTest.
        assertEquals(63.1, gillespie.getBearing(), 0.1);
        assertEquals(12.33, gillespie.getDistance(), 0.01);
        // KSAN carries six frequencies in the shipped tile.
        assertEquals(6, nearby.get(0).getAirport().getFrequencies().size());
    }

    @Test
    public void skipsIncompleteEntriesAndRetriesMissingOrBrokenTiles() throws Exception {
        // A new AssetManager has no asset paths, so the first query finds no tile and returns an
        // empty list.
        AssetManager assets = new AssetManager();
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
        AirportDatabase database = new AirportDatabase(context);
        assertTrue(database.findNearby(45.5, -115.5, 20).isEmpty());

        // A tile cut off inside its array does not parse; the query still returns an empty list
        // instead of throwing.
        assets.addAssetPath(tile("broken", "{\"airports\": ["));
        assertTrue(database.findNearby(45.5, -115.5, 20).isEmpty());

        // XNON has an empty name and XNOP has no latitude, so both are skipped. XGOD's ctaf entry
        // has no mhz and is dropped, which leaves only unicom at 122.8.
        assets.addAssetPath(tile("good", "{\"airports\": ["
                + "{\"icao\": \"XNON\", \"name\": \"\", \"lat\": 45.5, \"lon\": -115.5},"
                + "{\"icao\": \"XNOP\", \"name\": \"No Position\", \"lon\": -115.5},"
                + "{\"icao\": \"XGOD\", \"name\": \"Good Field\", \"lat\": 45.6, \"lon\": -115.5,"
                + " \"freqs\": [{\"type\": \"ctaf\"}, {\"type\": \"unicom\", \"mhz\": 122.8}]}]}"));
        List<NearbyAirport> nearby = database.findNearby(45.5, -115.5, 20);
        // XGOD, 0.1 degree north, is 6.0 nm away and inside the 20 nm radius, so it is the only
        // airport left.
        assertEquals(1, nearby.size());
        Airport airport = nearby.get(0).getAirport();
        assertEquals("XGOD", airport.getIcao());
        assertEquals(1, airport.getFrequencies().size());
        assertEquals(122.8f, airport.getFrequencies().get(0).getFrequencyMhz(), 0);
    }

    /**
     * An asset-only package holding the tile +40-110, which covers 40 to 50 N and 110 to 120 W.
     */
    private String tile(String name, String json) throws Exception {
        File file = new File(folder.getRoot(), name + ".zip");
        // Each call writes a new zip, so packages added earlier stay on the asset path.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("assets/+40-110.json"));
            zip.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return file.getPath();
    }
}
