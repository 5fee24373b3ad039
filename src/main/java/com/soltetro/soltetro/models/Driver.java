package com.soltetro.soltetro.models;

/**
 * A driver as stored under users/drivers/{id}.
 */
public class Driver {
    public String name;
    public String phone;
    public Rating rating;
    /** Whether a picture is kept at drivers/{id}/profilePic in storage. */
    public Boolean hasImage;

    public Driver() {
    }
}
