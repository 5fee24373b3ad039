// Stand-in for GeoFire: locations stored as {g: geohash, l: [lat, lng]} under one database reference.
package com.firebase.geofire;

import com.google.firebase.database.DatabaseReference;

public class GeoFire {
    private final DatabaseReference reference;

    public GeoFire(DatabaseReference reference) {
        this.reference = reference;
    }

    public GeoQuery queryAtLocation(GeoLocation center, double radius) {
        return new GeoQuery(reference, center, radius);
    }
}
