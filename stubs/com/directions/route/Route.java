// Stand-in for the Directions library's Route: its travel time.
package com.directions.route;

public class Route {
    private final int durationValue;

    Route(int durationValue) {
        this.durationValue = durationValue;
    }

    // Seconds.
    public int getDurationValue() {
        return durationValue;
    }
}
