package com.melnodor.sb.runtime;

/**
 * Geometry on the earth's surface for the expression language.
 */
public final class GeometricFunctions {

    /** Mean radius of the earth, in kilometers. */
    public static final double EARTH_RADIUS_KM = 6371.0;

    private GeometricFunctions() {
    }

    /**
     * great_circle_distance(lat1, lon1, lat2, lon2): the distance in kilometers along the earth's
     * surface between two points given by latitude and longitude in degrees (haversine formula).
     */
    public static double greatCircleDistance(double lat1, double lon1, double lat2, double lon2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dPhi = phi2 - phi1;
        double dLambda = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dPhi / 2) * Math.sin(dPhi / 2)
            + Math.cos(phi1) * Math.cos(phi2) * Math.sin(dLambda / 2) * Math.sin(dLambda / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }
}
