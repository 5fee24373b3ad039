// Stand-in for Firebase Authentication: the client signed in on this device. Tokens just name the
// user; createCustomToken/verifyIdToken are the server side that the backend stand-in calls.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseAuth {
    private static final String CUSTOM_TOKEN = "custom-token:";
    static final String ID_TOKEN = "id-token:";
    private static FirebaseAuth instance;
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    /** Null until signed in. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCustomToken(String customToken) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        if (customToken != null && customToken.startsWith(CUSTOM_TOKEN)) {
            final FirebaseUser user = new FirebaseUser(customToken.substring(CUSTOM_TOKEN.length()));
            currentUser = user;
            source.setResult(new AuthResult() {
                @Override
                public FirebaseUser getUser() {
                    return user;
                }
            });
        } else {
            source.setException(new IllegalArgumentException("The custom token format is incorrect"));
        }
        return source.getTask();
    }

    /** Server side: a custom token for the user uid. */
    public static String createCustomToken(String uid) {
        return CUSTOM_TOKEN + uid;
    }

    /** Server side: the uid an ID token names, or null when it is not one. */
    public static String verifyIdToken(String idToken) {
        return idToken != null && idToken.startsWith(ID_TOKEN) ? idToken.substring(ID_TOKEN.length()) : null;
    }
}
