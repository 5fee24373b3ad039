/*
 * Keeps process-wide statics: the application context, captured in onCreate, and the signed-in
 * rider, which MainActivity sets once the client loads. Both are null until then.
 */
package com.soltetro.soltetro;

import android.app.Application;
import android.content.Context;

import com.soltetro.soltetro.models.Rider;

public class CustomApplication extends Application {
    private static Context appContext;
    private static Rider currentUser;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Rider getCurrentUser() {
        return currentUser;
    }

    public static void setCurrentUser(Rider user) {
        currentUser = user;
    }
}
