/*
 * Every method is static and keeps no state, so calls need no order. destinationPoint and both
 * distance methods use the same earth radius, so a point placed at a distance d measures back as
 * d, as GeodesyTest checks.
 */
package com.jalnenor.geo;

/**
 * Great-circle calculations on a spherical earth. Positions and angles are in degrees, distances
 * in nautical miles.
 */
public class Geodesy {

    /**
     * Mean earth radius, 6371 km, in nautical miles (1 nm = 1.852 km).
     */
    private static final double EARTH_RADIUS_NM = 6371.0 / 1.852;

    /**
     * Knots in one metre per second (3.6 / 1.852), for speeds reported in m/s.
     */
    public static final float KNOTS_PER_MS = 1.9438445f;

    /**
     * Folds an angle into [0, range): -10 with 360 gives 350, and 370 gives 10.
     */
    public static float normalizeAngle(float angle, float range) {
        // Java's % keeps the sign of the dividend, so -10 % 360 is -10, which the next line lifts
        // to 350; 720 % 360 is 0.
        float result = angle % range;
        return result < 0 ? result + range : result;
    }

    /**
     * Initial bearing of the great circle from the first position to the second, 0 to 360.
     */
    public static float initialBearing(double lat1, double lon1, double lat2, double lon2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double deltaLambda = Math.toRadians(lon2 - lon1);
        // y and x are the east and north parts of the course; for two equal positions both are 0
        // and atan2 gives a bearing of 0.
        double y = Math.sin(deltaLambda) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(deltaLambda);
        // atan2 returns -180 to 180; due west along the equator gives x = 0 and y < 0, so -90,
        // which is folded to 270.
        return normalizeAngle((float) Math.toDegrees(Math.atan2(y, x)), 360);
    }

    /**
     * Great-circle distance by the haversine formula.
     */
    public static float haversineDistance(double lat1, double lon1, double lat2, double lon2) {
        double sinHalfDeltaPhi = Math.sin(Math.toRadians(lat2 - lat1) / 2);
        double sinHalfDeltaLambda = Math.sin(Math.toRadians(lon2 - lon1) / 2);
        double a = sinHalfDeltaPhi * sinHalfDeltaPhi
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * sinHalfDeltaLambda * sinHalfDeltaLambda;
        // The atan2 term is the central angle in radians; one degree, 0.017453, times 3440.07 nm
        // gives 60.04 nm.
        return (float) (EARTH_RADIUS_NM * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
    }

    /**
     * Great-circle distance by the spherical law of cosines. The cosine is capped at 1, which
     * rounding can pass for two equal positions.
     */
    public static float sphericalDistance(double lat1, double lon1, double lat2, double lon2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double cos = Math.sin(phi1) * Math.sin(phi2)
                + Math.cos(phi1) * Math.cos(phi2) * Math.cos(Math.toRadians(lon2 - lon1));
        return (float) (EARTH_RADIUS_NM * Math.acos(Math.min(1, cos)));
    }

    /**
     * Position reached from a start position after a distance along an initial bearing.
     *
     * @return latitude and longitude of the destination
     */
    public static double[] destinationPoint(double lat, double lon, double distance, double bearing) {
        double phi1 = Math.toRadians(lat);
        double lambda1 = Math.toRadians(lon);
        double theta = Math.toRadians(bearing);
        // Angular distance in radians: 60.04 nm divided by 3440.07 is 0.017453, one degree, so
        // from 10 N due north the result lands at 11 N.
        double delta = distance / EARTH_RADIUS_NM;
        double phi2 = Math.asin(Math.sin(phi1) * Math.cos(delta) + Math.cos(phi1) * Math.sin(delta) * Math.cos(theta));
        // The longitude is not folded back into -180 to 180, so a route across the antimeridian
        // can return a value outside that range.
        double lambda2 = lambda1 + Math.atan2(Math.sin(theta) * Math.sin(delta) * Math.cos(phi1),
                Math.cos(delta) - Math.sin(phi1) * Math.sin(phi2));
        return new double[]{Math.toDegrees(phi2), Math.toDegrees(lambda2)};
    }
}
