// Stand-in for the Remote Config server: the parameters of template.json, loaded once; set changes
// one for the fetches that follow (the backend stand-in publishes its URL here).
package com.google.firebase.remoteconfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

public final class RemoteConfigServer {
    private static Map<String, String> parameters;

    private RemoteConfigServer() {
    }

    public static synchronized String get(String key) {
        return template().get(key);
    }

    public static synchronized void set(String key, String value) {
        template().put(key, value);
    }

    static synchronized Map<String, String> snapshot() {
        return new HashMap<>(template());
    }

    private static Map<String, String> template() {
        if (parameters == null) {
            parameters = new HashMap<>();
            try (Scanner scanner = new Scanner(RemoteConfigServer.class.getResourceAsStream("template.json"), "UTF-8")) {
                // Reads a flat JSON object of keys to string values, unlike a Remote Config
                // template, whose parameters hold a default value and conditional values.
                JSONObject json = new JSONObject(scanner.useDelimiter("\\A").next());
                for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String key = it.next();
                    parameters.put(key, json.getString(key));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return parameters;
    }
}
