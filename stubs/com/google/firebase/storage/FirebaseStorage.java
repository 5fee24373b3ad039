// Stand-in for Cloud Storage for Firebase: objects kept in memory by full path.
package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {
    static final Map<String, byte[]> objects = new HashMap<>();
    private static FirebaseStorage instance;

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        FirebaseApp.getInstance();
        if (instance == null) instance = new FirebaseStorage();
        return instance;
    }

    /** Server side: empties the store and keeps the given objects, keyed by gs:// address. */
    public static void reset(Map<String, byte[]> seed) {
        synchronized (objects) {
            objects.clear();
            objects.putAll(seed);
        }
    }

    /** gsUrl: a gs://bucket/path address. */
    public StorageReference getReferenceFromUrl(String gsUrl) {
        return new StorageReference(gsUrl);
    }
}
