package com.soltetro.soltetro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.soltetro.soltetro.activities.MainActivity;
import com.soltetro.soltetro.network.APIConnector;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.Backend;

/** Runs the app as a phone would, for the start and the tests: backend stand-in, device location, sign-in, main looper. */
public final class AppHarness {
    public static final String PHONE = "966500000001";
    public static final double LAT = 24.7136, LNG = 46.6753;

    private AppHarness() {
    }

    /**
     * Starts the backend stand-in on its first database and points the Dynamic Links address at it. The app gets a new
     * request queue: Volley finishes a request on the main looper, whose messages Robolectric drops between tests, and
     * a request left unfinished holds back every later one to its address.
     */
    public static String startBackend() throws Exception {
        Field connector = APIConnector.class.getDeclaredField("sInstance");
        connector.setAccessible(true);
        if (connector.get(null) != null) ((APIConnector) connector.get(null)).getRequestQueue().stop();
        connector.set(null, null);
        String url = Backend.start();
        Settings.dynamicLinksURL = url + "/shortLinks";
        return url;
    }

    /** Grants location and gives the device a GPS fix. */
    public static void placeDevice(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
    }

    /** Signs the client in as the sign-in screen would: remote config, a code by SMS, login, the custom token, the phone kept. */
    public static void signIn(final String phone) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Object[] result = new Object[1];
        com.soltetro.soltetro.helpers.FirebaseRemoteConfigHelper.getInstance().fetchRemoteConfig(recorder(result));
        idleUntil(() -> result[0] != null);
        result[0] = null;
        APIConnector.getInstance(app).sendVerificationToNumber(phone, recorder(result));
        idleUntil(() -> result[0] != null);
        result[0] = null;
        APIConnector.getInstance(app).loginWithVerificationCode(phone, Backend.lastCode(phone), recorder(result));
        idleUntil(() -> result[0] != null);
        FirebaseAuth.getInstance().signInWithCustomToken(((JSONObject) result[0]).getString("token"));
        idle();
        Preferences.getInstance(app).setUserPhone(phone);
    }

    /** The backend, a device at the seed's place and the seed's client signed in. */
    public static void signedInDevice() throws Exception {
        startBackend();
        placeDevice(LAT, LNG);
        signIn(PHONE);
    }

    public static ActivityController<MainActivity> launch(Intent intent) throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    public static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Keeps a callback's result (or "error: message") in slot 0. */
    public static GenericCallback recorder(final Object[] slot) {
        return new GenericCallback() {
            @Override
            public void onSuccess(Object result, String message) {
                slot[0] = result != null ? result : "success";
            }

            @Override
            public void onError(Object result, String message) {
                slot[0] = "error: " + message;
            }
        };
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work done on other threads (Volley, the backend). */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** The texts of every dialog still showing. */
    public static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                texts.addAll(visibleTexts(dialog.getWindow().getDecorView()));
            }
        }
        return texts;
    }

    /** The texts a user sees on the window: every shown TextView, buttons included. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
