/*
 * Checks Geodesy against figures that can be worked by hand: one degree of arc, a quarter of the
 * equator, bearings to compass points and the KSEE to KSAN leg. It also checks round trips through
 * destinationPoint and angle folding.
 */
package com.jalnenor.geo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GeodesyTest {

    @Test
    public void distancesAndBearingsMatchKnownFigures() {
        // One degree of a great circle is 60.04 nm on a sphere of 6371 km.
        assertEquals(60.04, Geodesy.haversineDistance(0, 0, 1, 0), 0.01);
        assertEquals(60.04, Geodesy.sphericalDistance(0, 0, 0, 1), 0.01);
        // A quarter of the equator is 90 × 60.04, which gives 5403.6 nm.
        assertEquals(5403.6, Geodesy.haversineDistance(0, 0, 0, 90), 0.5);
        assertEquals(90, Geodesy.initialBearing(0, 0, 0, 1), 0.001);
        assertEquals(180, Geodesy.initialBearing(1, 0, 0, 0), 0.001);
        // At the equator, equal small steps north and west give a course of 315.
        assertEquals(315, Geodesy.initialBearing(0, 0, 0.001, -0.001), 0.01);
        // From Gillespie Field to San Diego International: 12.3 nm, 243 degrees true.
        assertEquals(12.33, Geodesy.haversineDistance(32.826199, -116.972, 32.733601, -117.190002), 0.01);
        assertEquals(12.33, Geodesy.sphericalDistance(32.826199, -116.972, 32.733601, -117.190002), 0.01);
        assertEquals(243, Geodesy.initialBearing(32.826199, -116.972, 32.733601, -117.190002), 0.5);
        // Rounding must not turn the distance of a position to itself into NaN.
        assertEquals(0, Geodesy.sphericalDistance(32.733601, -117.190002, 32.733601, -117.190002), 0.001);
    }

    @Test
    public void destinationPointLiesAtDistanceAndBearing() {
        double[] point = Geodesy.destinationPoint(32.826199, -116.972, 25, 300);
        // destinationPoint is checked by measuring back with haversineDistance and initialBearing,
        // which should return the 25 nm and the 300 degrees.
        assertEquals(25, Geodesy.haversineDistance(32.826199, -116.972, point[0], point[1]), 0.001);
        assertEquals(300, Geodesy.initialBearing(32.826199, -116.972, point[0], point[1]), 0.01);
        // 60.04 nm is one degree of arc, so going due north from 10, 20 should land at 11, 20.
        double[] north = Geodesy.destinationPoint(10, 20, 60.04, 0);
        assertEquals(11, north[0], 0.001);
        assertEquals(20, north[1], 0.001);
    }

    @Test
    public void normalizeAngleFoldsIntoRange() {
        assertEquals(270, Geodesy.normalizeAngle(-90, 360), 0);
        assertEquals(10, Geodesy.normalizeAngle(370, 360), 0);
        // 720 is two full turns and folds to 0.
        assertEquals(0, Geodesy.normalizeAngle(720, 360), 0);
    }
}
