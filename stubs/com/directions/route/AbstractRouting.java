// Stand-in for the Directions library's AbstractRouting: runs a route request and reports it to the listener.
package com.directions.route;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public abstract class AbstractRouting {
    // Each mode travels at a fixed speed in km/h.
    public enum TravelMode {
        BIKING(15), DRIVING(40), WALKING(5), TRANSIT(25);

        final int speedKmh;

        TravelMode(int speedKmh) {
            this.speedKmh = speedKmh;
        }
    }

    private final RoutingListener listener;

    protected AbstractRouting(RoutingListener listener) {
        this.listener = listener;
    }

    protected abstract ArrayList<Route> findRoutes() throws RouteException;

    // Works off the caller's stack, on the main looper, where the results are reported.
    public void execute() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onRoutingStart();
                try {
                    listener.onRoutingSuccess(findRoutes(), 0);
                } catch (RouteException e) {
                    listener.onRoutingFailure(e);
                }
            }
        });
    }
}
