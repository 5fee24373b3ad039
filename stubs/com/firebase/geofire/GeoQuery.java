// Stand-in for GeoFire's query: the keys whose location lies within radius km of the center.
package com.firebase.geofire;

import com.firebase.geofire.util.GeoUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.List;
import java.util.Map;

public class GeoQuery {
    private final DatabaseReference reference;
    private final GeoLocation center;
    private final double radius;

    GeoQuery(DatabaseReference reference, GeoLocation center, double radius) {
        this.reference = reference;
        this.center = center;
        this.radius = radius;
    }

    /** Reads the locations once: onKeyEntered for each one in range, then onGeoQueryReady. */
    public void addGeoQueryEventListener(final GeoQueryEventListener listener) {
        // Unlike GeoFire, which stays subscribed and queries geohash ranges, this stub scans every
        // child a single time, so onKeyExited and onKeyMoved are never called.
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot child : snapshot.getChildren()) {
                    Object l = child.getValue() instanceof Map ? ((Map<?, ?>) child.getValue()).get("l") : null;
                    if (!(l instanceof List)) continue;
                    GeoLocation location = new GeoLocation(((Number) ((List<?>) l).get(0)).doubleValue(), ((Number) ((List<?>) l).get(1)).doubleValue());
                    if (GeoUtils.distance(center, location) <= radius * 1000) listener.onKeyEntered(child.getKey(), location);
                }
                listener.onGeoQueryReady();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                listener.onGeoQueryError(error);
            }
        });
    }
}
