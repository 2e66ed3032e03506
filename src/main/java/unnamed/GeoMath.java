/*
 * Computes the distance between two points with the spherical law of cosines: the latitude sines
 * and their derived cosines are combined with the cosine of the longitude difference, passed to
 * TrigMath.arccos, and the resulting angle is scaled by the earth radius.
 */
package unnamed;

public final class GeoMath {

    private static double cosFromSin(double sin) {
        // The positive root is correct here because latitudes lie within -90 to 90 degrees, where
        // the cosine is never negative.
        return Math.sqrt(1 - sin * sin);
    }

    /**
     * Computes the distance in meters between two points on earth.
     */
    public static double greatCircleDistance(
        double latitude1Deg,  double latitude2Deg,
        double longitude1Deg, double longitude2Deg) {

        final double earthRadius = 6371000.785; // meter

        double lat1  = Math.toRadians(latitude1Deg);
        double lat2  = Math.toRadians(latitude2Deg);
        double sinLat1 = Math.sin(lat1);
        double sinLat2 = Math.sin(lat2);
        double dLong   = Math.cos(Math.toRadians(longitude1Deg - longitude2Deg));
        double d       = TrigMath.arccos(sinLat1 * sinLat2 + cosFromSin(sinLat1) * cosFromSin(sinLat2) * dLong);

        return d * earthRadius;
    }
}
