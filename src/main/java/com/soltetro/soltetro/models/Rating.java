package com.soltetro.soltetro.models;

public class Rating {
    private Object average;
    private int count;

    public Rating() {
    }

    /**
     * The database gives a whole-number average as Long and any other as Double; a missing
     * average returns 0.
     */
    public double getAverage() {
        double avg = 0;
        try {
            avg = ((Number) average).doubleValue();
        } catch (Exception ignore) {
        }
        return avg;
    }

    public int getCount() {
        return count;
    }
}
