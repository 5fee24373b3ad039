/*
 * The signed-in client, built from the raw map read from the database node, with each field taken
 * as text.
 */
package com.soltetro.soltetro.models;

import java.util.HashMap;

/**
 * The signed-in client, read from users/clients/{phone}.
 */
public class Rider {
    public String name;
    public String email;
    public String accountStatus;

    public Rider(HashMap dictionary) {
        name = text(dictionary.get("name"));
        email = text(dictionary.get("email"));
        accountStatus = text(dictionary.get("accountStatus"));
    }

    /**
     * A missing key gives the empty string and any other value uses toString(), so none of the
     * three fields is ever null.
     */
    private static String text(Object value) {
        return value != null ? value.toString() : "";
    }
}
