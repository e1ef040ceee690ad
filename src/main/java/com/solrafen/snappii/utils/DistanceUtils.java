package com.solrafen.snappii.utils;

/**
 * Great-circle distances between coordinates.
 */
public class DistanceUtils {
    private static final double EARTH_RADIUS_KM = 6371.0;
    private static final double KM_IN_MILE = 1.609344;

    /**
     * Distance in kilometres between two points given in degrees (haversine formula), e.g. about
     * 5570 km from New York (40.71,-74.01) to London (51.51,-0.13).
     */
    public static double calcDistance(double latitude1, double longitude1, double latitude2, double longitude2) {
        double dLat = Math.toRadians(latitude2 - latitude1);
        double dLon = Math.toRadians(longitude2 - longitude1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(latitude1)) * Math.cos(Math.toRadians(latitude2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return EARTH_RADIUS_KM * c;
    }

    public static double km2mi(double kilometres) {
        return kilometres / KM_IN_MILE;
    }
}
