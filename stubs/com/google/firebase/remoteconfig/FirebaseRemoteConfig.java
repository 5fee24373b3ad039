// Stand-in for the Remote Config client: fetch copies the server's parameters; the getters read
// them once activateFetched has made them the active ones.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private FirebaseRemoteConfigSettings settings;
    private Map<String, String> values = new HashMap<>();
    private Map<String, String> fetched;

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        fetched = RemoteConfigServer.snapshot();
        return Tasks.forResult(null);
    }

    /** True when a fetch was waiting to be activated. */
    public boolean activateFetched() {
        if (fetched == null) return false;
        values = fetched;
        fetched = null;
        return true;
    }

    /** "" when the key is missing. */
    public String getString(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    /** 0 when the key is missing or not a number. */
    public double getDouble(String key) {
        try {
            return Double.parseDouble(getString(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** 0 when the key is missing or not a whole number. */
    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
