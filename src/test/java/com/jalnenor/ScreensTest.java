/*
 * Each test builds a fresh PhoneStandIn and reads the static OrientationManager from
 * BaseGlassView. finish destroys the phone and clears the FlightPlan singleton, because both
 * outlive one test. Tests send sensor, GPS and touch input, then wait for a frame and check the
 * drawn texts, the controller's mode, or private view fields read by reflection.
 */
package com.jalnenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.location.Location;
import android.text.format.Time;

import com.jalnenor.airport.Airport;
import com.jalnenor.airport.NearbyAirport;
import com.jalnenor.geo.Geodesy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The screens, gestures, menu and flight simulation, as JalnenorActivity joins them, on the phone
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

    /**
     * KSEE and KSAN are 12.33 nm apart, with KSAN at 243 degrees from KSEE, as GeodesyTest checks.
     */
    static final double KSAN_LAT = 32.733601, KSAN_LON = -117.190002;
    static final double KSEE_LAT = 32.826199, KSEE_LON = -116.972;
    /**
     * 200 kts in m/s.
     */
    static final float SPEED_MS = 102.88889f;

    PhoneStandIn phone;
    OrientationManager orientationManager;

    @Before
    public void start() {
        phone = new PhoneStandIn().start();
        orientationManager = BaseGlassView.getOrientationManager();
    }

    @After
    public void finish() throws InterruptedException {
        phone.finish();
        // FlightPlan is a singleton, so a plan left set here would carry into the next test.
        FlightPlan.getInstance().setDeparture(null);
        FlightPlan.getInstance().setDestination(null);
    }

    /**
     * The device held upright, facing the given magnetic azimuth (-180 to 180).
     */
    void face(double azimuth) {
        // The vector is the quaternion of a 90 degree turn about x, which stands the device
        // upright, followed by a turn of minus the azimuth about the vertical. x is √½·cos(half),
        // y and z are each √½·sin(half), and the scalar part is left for
        // getRotationMatrixFromVector to derive. Azimuth 0 sends (0.707, 0, 0).
        double half = Math.toRadians(-azimuth) / 2;
        float s = (float) (Math.sqrt(0.5) * Math.sin(half));
        phone.rotation((float) (Math.sqrt(0.5) * Math.cos(half)), s, s);
    }

    boolean compassAccurate() {
        // accurate is private to the compass view, so it is read by reflection.
        return ReflectionHelpers.getField(phone.controller.compassView, "accurate");
    }

    List<String> frame() throws InterruptedException {
        phone.awaitFrame();
        return phone.screen.texts();
    }

    /**
     * GMT time of arrival for the 12.33 nm from KSEE to KSAN at 200 kts, starting now.
     */
    static String arrival() {
        Time arrival = new Time("gmt");
        // 12.33 / 200 h is 221.9 s, which the long cast cuts to 221 s before it is scaled to
        // milliseconds.
        arrival.set(System.currentTimeMillis() + (long) (12.33 / 200 * 3600) * 1000);
        return arrival.format("%H:%M");
    }

    /**
     * A fix 5 nm from KSAN towards KSEE at 200 kts, facing KSAN, which the compass then selects.
     */
    void approachKsan() throws InterruptedException {
        // Bearing 63 from KSAN is the reverse of the 243 course from KSEE, so the fix lies 5 nm
        // out on that line, flying a 243 track.
        double[] position = Geodesy.destinationPoint(KSAN_LAT, KSAN_LON, 5, 63);
        phone.fix(position[0], position[1], SPEED_MS, 243);
        // Facing -120 is the heading at which the compass selects KSAN, as the nearby-airports
        // test checks.
        face(-120);
        frame();
    }

    @Test
    public void rotationSetsHeadingAndTiltOrPoorMagnetometerMarkItInaccurate() throws Exception {
        face(90);
        assertEquals("E", frame().get(0));
        face(-90);
        assertEquals("W", frame().get(0));

        // With HIGH magnetometer accuracy and the device upright from face(-90), both flags are
        // clear.
        phone.accuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        assertTrue(compassAccurate());
        // A zero vector is the identity rotation, the device lying flat; after the remap its pitch
        // is about 90, beyond 70, so tilt alone marks the compass inaccurate.
        phone.rotation(0, 0, 0);
        assertFalse(compassAccurate());
        face(0);
        assertTrue(compassAccurate());
        // MEDIUM is below HIGH, so the magnetometer flag alone marks the compass inaccurate while
        // the device stays upright.
        phone.accuracy(SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM);
        assertFalse(compassAccurate());
        phone.accuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        assertTrue(compassAccurate());
    }

    @Test
    public void fixListsNearbyAirportsAndTheCentreLabelIsSelected() throws Exception {
        approachKsan();
        List<?> places = ReflectionHelpers.getField(phone.controller.compassView, "nearbyPlaces");
        // The list starts with KMYF while the selected airport is KSAN, so selection follows the
        // heading, not list order.
        assertEquals("KMYF", ((NearbyAirport) places.get(0)).getAirport().getIcao());
        assertEquals("KSAN", phone.controller.compassView.getSelectedAirport().getAirport().getIcao());
        assertTrue(frame().contains("KSAN 5.0 nm"));
        // Turning to 60 faces along the line away from KSAN, where KSEE lies.
        face(60);
        frame();
        assertEquals("KSEE", phone.controller.compassView.getSelectedAirport().getAirport().getIcao());
    }

    @Test
    public void onlyPassiveFixesUnderThirtyMinutesOldAreUsedOnRestart() throws Exception {
        // 31 minutes is past the 30-minute limit, so the restart leaves the manager without a
        // location; 29 minutes is within it.
        phone.knownFix(KSAN_LAT, KSAN_LON, 31);
        phone.restart();
        assertFalse(orientationManager.hasLocation());
        phone.knownFix(KSAN_LAT, KSAN_LON, 29);
        phone.restart();
        assertTrue(orientationManager.hasLocation());
        List<?> places = ReflectionHelpers.getField(phone.controller.compassView, "nearbyPlaces");
        // The passive fix is at KSAN itself, so KSAN comes first in the distance-ordered list.
        assertEquals("KSAN", ((NearbyAirport) places.get(0)).getAirport().getIcao());
    }

    @Test
    public void flingsStepThroughScreensAndPageFrequencies() throws Exception {
        // A right fling, dx 300, stays on mode 1 while no airport is selected.
        phone.fling(300, 0);
        assertEquals("no airport selected", 1, phone.controller.getMode());
        approachKsan();
        phone.fling(300, 0);
        assertEquals(2, phone.controller.getMode());
        phone.fling(300, 0);
        assertEquals(3, phone.controller.getMode());
        // Mode 3 pages the frequencies; 1 / 2 means two pages.
        assertTrue(frame().contains("1 / 2"));
        // An upward fling pages forward and stops at the last page; two downward flings bring it
        // back to 1 / 2 and no further.
        phone.fling(0, -300);
        assertTrue(frame().contains("2 / 2"));
        phone.fling(0, -300);
        assertTrue(frame().contains("2 / 2"));
        phone.fling(0, 300);
        phone.fling(0, 300);
        assertTrue(frame().contains("1 / 2"));
        // Each left fling steps one mode back: 3 to 2, 1 and then 0.
        for (int mode = 2; mode >= 0; mode--) {
            phone.fling(-300, 0);
            assertEquals(mode, phone.controller.getMode());
        }
    }

    @Test
    public void menuTapShowsTheApplicableItemAndStartsAndStopsFlightSim() throws Exception {
        // A single tap at 600, 400 shows no menu; a tap near the top-left corner, at 40, 40, does.
        phone.tap(600, 400, 1);
        assertNull(PhoneStandIn.shownMenu());
        phone.tap(40, 40, 1);
        assertTrue(PhoneStandIn.shownMenu().getMenu().findItem(R.id.start_flightsim).isEnabled());
        assertFalse(PhoneStandIn.shownMenu().getMenu().findItem(R.id.stop_flightsim).isEnabled());
        assertTrue(phone.clickMenu("Start flight sim"));
        assertTrue(orientationManager.isFlightSimRunning());
        // While the simulation runs, no GPS listener is registered; one is registered again after
        // the stop.
        assertTrue(shadowOf(phone.locationManager).getLocationUpdateListeners().isEmpty());
        // The simulation delivers its first fix on its own thread, so the test polls for up to 5
        // s.
        long end = System.currentTimeMillis() + 5000;
        while (!orientationManager.hasLocation() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        frame();
        phone.fling(300, 0);
        assertEquals(2, phone.controller.getMode());

        phone.tap(40, 40, 1);
        assertFalse(PhoneStandIn.shownMenu().getMenu().findItem(R.id.start_flightsim).isEnabled());
        // The thread is read before the stop, so the same thread can be joined afterwards.
        Thread flightSim = ReflectionHelpers.getField(orientationManager, "flightSim");
        assertTrue(phone.clickMenu("Stop flight sim"));
        assertFalse(orientationManager.isFlightSimRunning());
        // Stopping the simulation also clears the plan's destination.
        assertNull(FlightPlan.getInstance().getDestination());
        assertFalse(shadowOf(phone.locationManager).getLocationUpdateListeners().isEmpty());
        flightSim.join(5000);
        assertFalse(flightSim.isAlive());
        // With no fix left, the airport screen still draws its compass ring.
        assertTrue(frame().contains("n/a"));
    }

    @Test
    public void doubleTapStartsFlightSimAlongTheKseeKsanTrack() throws Exception {
        // A double tap away from the menu corner starts the simulation directly, from KSEE towards
        // KSAN.
        phone.tap(600, 400, 2);
        assertTrue(orientationManager.isFlightSimRunning());
        long end = System.currentTimeMillis() + 5000;
        while (!orientationManager.hasLocation() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Location fix = orientationManager.getLocation();
        double lat = fix.getLatitude(), lon = fix.getLongitude();
        // The first fix is 200/3600 nm from KSEE, about 0.056 nm, one second of flight at 200 kts,
        // on the KSEE to KSAN bearing.
        assertEquals(200 / 3600f, Geodesy.haversineDistance(KSEE_LAT, KSEE_LON, lat, lon), 0.001);
        assertEquals(Geodesy.initialBearing(KSEE_LAT, KSEE_LON, KSAN_LAT, KSAN_LON),
                Geodesy.initialBearing(KSEE_LAT, KSEE_LON, lat, lon), 0.1);
        // The next step is aimed at KSAN from the first fix, along the great circle.
        while (fix.getLatitude() == lat && System.currentTimeMillis() < end + 2000) {
            Thread.sleep(10);
        }
        assertEquals(Geodesy.initialBearing(lat, lon, KSAN_LAT, KSAN_LON), fix.getBearing(), 0.0001);
    }

    @Test
    public void flightSimEndsWithinThreeTenthsOfAMileOfTheDestination() throws Exception {
        // Starting 0.4 nm out, steps of 0.056 nm pass 0.344 and then reach 0.289, the first
        // distance at or under 0.3, where the simulation ends.
        double[] start = Geodesy.destinationPoint(KSAN_LAT, KSAN_LON, 0.4, 63);
        FlightPlan.getInstance().setDeparture(new Airport("START", "", "", start[0], start[1]));
        FlightPlan.getInstance().setDestination(new Airport("KSAN", "", "", KSAN_LAT, KSAN_LON));
        // Built directly instead of from the menu, so the test starts and joins the thread itself.
        FlightSimulator flightSim = new FlightSimulator(orientationManager);
        flightSim.start();
        flightSim.join(10000);
        assertFalse(flightSim.isAlive());
        Location fix = orientationManager.getLocation();
        float distance = Geodesy.haversineDistance(KSAN_LAT, KSAN_LON, fix.getLatitude(), fix.getLongitude());
        // The final fix must be at most 0.3 nm from KSAN and less than one step inside that mark.
        assertTrue(distance <= 0.3f && distance > 0.3f - 200 / 3600f);
    }

    @Test
    public void instructionsItemShowsTheInstructionsDialog() {
        phone.tap(40, 40, 1);
        phone.clickMenu("Instructions");
        assertEquals(phone.activity.get().getString(R.string.instructions),
                shadowOf(PhoneStandIn.shownDialog()).getMessage().toString());
        PhoneStandIn.shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is idled so the click's dismissal runs before the check.
        phone.idle();
        assertNull(PhoneStandIn.shownDialog());
    }

    @Test
    public void mapAndAirportScreensShowFiguresOfTheFixAndPlan() throws Exception {
        // A left fling from mode 1 goes to mode 0, the map screen; with no fix and no plan it
        // draws the placeholders.
        phone.fling(-300, 0);
        assertTrue(frame().containsAll(List.of("No route set.", "n/a", "0")));

        FlightPlan.getInstance().setDeparture(new Airport("KSEE", "", "", KSEE_LAT, KSEE_LON));
        FlightPlan.getInstance().setDestination(new Airport("KSAN", "", "", KSAN_LAT, KSAN_LON));
        // A fix at KSEE at 102.89 m/s, 200 kts, on track 243 should show the speed, 12.3 nm to go,
        // the track and both ends of the route.
        phone.fix(KSEE_LAT, KSEE_LON, SPEED_MS, 243);
        // The arrival time is taken before and after the frame, so a minute turning over in
        // between still matches one of them.
        String before = arrival();
        List<String> map = frame();
        assertTrue(map.toString(), map.containsAll(List.of("200", "12.3", "243", "KSEE", "KSAN")));
        assertTrue(map.contains(before) || map.contains(arrival()));
        // A route at 120 degrees puts the destination at the right edge, 30 degrees below the
        // centre line's horizontal: 1170, 295 on this screen.
        double[] southEast = Geodesy.destinationPoint(KSEE_LAT, KSEE_LON, 10, 120);
        FlightPlan.getInstance().setDestination(new Airport("XSE", "", "", southEast[0], southEast[1]));
        frame();
        // The pixel at 1167, 299 lies a few pixels from the computed 1170, 295 and must be clearly
        // more green than red.
        int pixel = ReflectionHelpers.<Bitmap>getField(phone.screen, "shown").getPixel(1167, 299);
        assertTrue(Integer.toHexString(pixel), Color.green(pixel) > Color.red(pixel) + 30);

        // The right fling returns to mode 1, where approachKsan selects KSAN, and the next fling
        // opens mode 2.
        phone.fling(300, 0);
        approachKsan();
        phone.fling(300, 0);
        List<String> airport = frame();
        // 5.0 nm at 200 kts takes 1.5 minutes, drawn as 0:02.
        assertTrue(airport.toString(), airport.containsAll(List.of("KSAN", "5.0", "0:02", "243")));
        phone.fling(300, 0);
        // Mode 3 is the frequency screen; an airport given no frequencies shows the placeholder
        // text instead of pages.
        phone.controller.getAirportView().setAirport(new Airport("XNOF", "No frequencies", "", KSAN_LAT, KSAN_LON));
        assertTrue(frame().contains("No frequencies available."));
    }
}
