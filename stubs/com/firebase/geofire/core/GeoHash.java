// Stand-in for GeoFire's geohash: the standard base-32 geohash at precision 10.
package com.firebase.geofire.core;

import com.firebase.geofire.GeoLocation;

public class GeoHash {
    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";
    private final String geoHash;

    /**
     * Out-of-range coordinates are not checked: a latitude above 90 hashes the same as 90. GeoFire
     * instead throws IllegalArgumentException.
     */
    public GeoHash(GeoLocation location) {
        double[] latRange = {-90, 90};
        double[] lngRange = {-180, 180};
        StringBuilder hash = new StringBuilder();
        boolean lng = true;
        int bits = 0;
        int value = 0;
        while (hash.length() < 10) {
            double[] range = lng ? lngRange : latRange;
            double coordinate = lng ? location.longitude : location.latitude;
            double mid = (range[0] + range[1]) / 2;
            value <<= 1;
            if (coordinate >= mid) {
                value |= 1;
                range[0] = mid;
            } else {
                range[1] = mid;
            }
            lng = !lng;
            if (++bits == 5) {
                hash.append(BASE32.charAt(value));
                bits = 0;
                value = 0;
            }
        }
        geoHash = hash.toString();
    }

    public String getGeoHashString() {
        return geoHash;
    }
}
