package com.soltetro.soltetro.models;

/**
 * A driver as stored under users/drivers/{id}.
 */
public class Driver {
    public String name;
    public String phone;
    public Rating rating;

    public Driver() {
    }
}
