/*
 * Groups the string values the app compares with stored status fields. Each enum constant wraps a
 * string spelled exactly like its own name, so getValue() returns the same text as name().
 * MainActivity matches ClientPresenceStatus values against the result of the client lookup to
 * choose which account alert to show.
 */
package com.soltetro.soltetro;

public class Constants {
    public static final String bucketName = "gs://example-project.appspot.com";

    /**
     * Order status values as stored in the database.
     */
    public enum TripStatus {
        NEW("NEW"),
        WAITING_RESPONSE("WAITING_RESPONSE"),
        SEARCHING_ON_DRIVERS("SEARCHING_ON_DRIVERS"),
        PICKING_UP("PICKING_UP"),
        NO_DRIVER_ACCEPTED("NO_DRIVER_ACCEPTED"),
        NO_DRIVERS_AVAILABLE("NO_DRIVERS_AVAILABLE"),
        CLIENT_EARLY_CANCELLED("CLIENT_EARLY_CANCELLED");

        private final String value;

        TripStatus(String value) {this.value = value;}

        public String getValue() {return value;}
    }

    public enum ClientPresenceStatus {
        ACTIVE("ACTIVE"),
        INACTIVE("INACTIVE"),
        BLOCKED("BLOCKED");

        private final String value;

        ClientPresenceStatus(String value) {this.value = value;}

        public String getValue() {return value;}
    }

    public enum OrderRequestStatus {
        CLIENT_CANCELED("CLIENT_CANCELED");

        private final String value;

        OrderRequestStatus(String value) {this.value = value;}

        public String getValue() {return value;}
    }
}
