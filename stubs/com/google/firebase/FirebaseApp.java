// Stand-in for Firebase's app object: the default app of this process.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;
    private Context context;

    private FirebaseApp() {
    }

    /** Idempotent: later calls keep the app and take the newer context. */
    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (instance == null) instance = new FirebaseApp();
        instance.context = context.getApplicationContext();
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }
}
