// Stand-in for the Directions library's Routing: one route along the waypoints, timed at the mode's speed.
package com.directions.route;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Unlike the library, which asks the Directions web service, this stub only checks that a key is
 * present and times the straight-line legs at the mode's fixed speed: 10 km driving gives 10000 ×
 * 3.6 / 40 = 900 s.
 */
public class Routing extends AbstractRouting {
    private final TravelMode travelMode;
    private final LatLng[] waypoints;
    private final String key;

    private Routing(Builder builder) {
        super(builder.listener);
        travelMode = builder.travelMode;
        waypoints = builder.waypoints;
        key = builder.key;
    }

    @Override
    protected ArrayList<Route> findRoutes() throws RouteException {
        if (key == null || key.isEmpty()) {
            throw new RouteException("No API key given");
        }
        if (waypoints == null || waypoints.length < 2) {
            throw new RouteException("A route needs at least two waypoints");
        }
        double metres = 0;
        float[] leg = new float[1];
        for (int i = 1; i < waypoints.length; i++) {
            Location.distanceBetween(waypoints[i - 1].latitude, waypoints[i - 1].longitude,
                    waypoints[i].latitude, waypoints[i].longitude, leg);
            metres += leg[0];
        }
        ArrayList<Route> routes = new ArrayList<>();
        routes.add(new Route((int) Math.round(metres * 3.6 / travelMode.speedKmh)));
        return routes;
    }

    public static class Builder {
        private TravelMode travelMode = TravelMode.DRIVING;
        private RoutingListener listener;
        private LatLng[] waypoints;
        private String key;

        public Builder travelMode(TravelMode travelMode) {
            this.travelMode = travelMode;
            return this;
        }

        public Builder withListener(RoutingListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder waypoints(LatLng... waypoints) {
            this.waypoints = waypoints;
            return this;
        }

        public Builder key(String key) {
            this.key = key;
            return this;
        }

        public Routing build() {
            return new Routing(this);
        }
    }
}
