package com.soltetro.soltetro.models;

public class Rating {
    private Object average;
    private int count;

    public Rating() {
    }

    /**
     * The cast succeeds only when average holds a Double. Null, or a boxed Long or Integer, makes
     * the cast throw, and the method returns 0.
     */
    public double getAverage() {
        double avg = 0;
        try {
            avg = (double) average;
        } catch (Exception ignore) {
        }
        return avg;
    }

    public int getCount() {
        return count;
    }
}
