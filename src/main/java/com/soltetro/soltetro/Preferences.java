/*
 * Stores the client's phone in a private SharedPreferences file named "soltetro". All access goes
 * through one shared instance.
 */
package com.soltetro.soltetro;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in client's phone, kept without "+" (e.g. "966500000001").
 */
public class Preferences {
    private static final String USER_PHONE = "userPhone";
    private static final String USER_PHONE_TOKEN = "userPhoneToken";
    private static Preferences sInstance;
    private final SharedPreferences prefs;

    private Preferences(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("soltetro", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized, so callers that race on the first call still get a single instance. It is
     * built from the application context, so it holds no activity.
     */
    public static synchronized Preferences getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Preferences(context);
        }
        return sInstance;
    }

    public String getUserPhone() {
        // Null when the phone was never set or has been removed.
        return prefs.getString(USER_PHONE, null);
    }

    public void setUserPhone(String phone) {
        // apply() updates the in-memory values at once and writes them to disk in the background.
        prefs.edit().putString(USER_PHONE, phone).apply();
    }

    public void removeUserPhone() {
        prefs.edit().remove(USER_PHONE).apply();
    }

    public void removeUserPhoneToken() {
        prefs.edit().remove(USER_PHONE_TOKEN).apply();
    }
}
