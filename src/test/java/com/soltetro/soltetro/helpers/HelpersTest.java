/*
 * Robolectric tests of the app's helpers: duration, distance, currency and date-difference
 * formatting, route time through a listener, email and phone validation, permission checks, the
 * loading dialog, and the remote-config fetch that fills Settings. Expected text is built from the
 * app's string resources, so it follows the resources Robolectric loads. Asynchronous results land
 * in one-element arrays and are read only after AppHarness.idle or idleUntil returns. Settings is
 * static state, which the remote-config test overwrites before fetching.
 */
package com.soltetro.soltetro.helpers;

import static com.soltetro.soltetro.AppHarness.idle;
import static com.soltetro.soltetro.AppHarness.idleUntil;
import static com.soltetro.soltetro.AppHarness.recorder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.google.firebase.remoteconfig.RemoteConfigServer;
import com.soltetro.soltetro.R;
import com.soltetro.soltetro.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import sa.soltetro.tawseelcommon.maps.DirectionsHelper;
import sa.soltetro.tawseelcommon.utils.PhoneUtils;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Formatter formatter = Formatter.getInstance(context);

    private String word(int id) {
        return context.getString(id);
    }

    @Test
    public void formatTimeInMaps() {
        // 1 and 2 get their own words with no digit, while 0 keeps its digit; 65 becomes the
        // one-hour word plus 5 with the plural minutes word, and 182 becomes 3 with the plural
        // hours word plus the two-minutes word.
        assertEquals("0 " + word(R.string.minute), formatter.formatTimeInMaps(0));
        assertEquals(word(R.string.minute), formatter.formatTimeInMaps(1));
        assertEquals(word(R.string.two_minutes), formatter.formatTimeInMaps(2));
        assertEquals(word(R.string.hour) + " 5 " + word(R.string.minutes), formatter.formatTimeInMaps(65));
        assertEquals(word(R.string.two_hours), formatter.formatTimeInMaps(120));
        assertEquals("3 " + word(R.string.hours) + " " + word(R.string.two_minutes), formatter.formatTimeInMaps(182));
    }

    @Test
    public void formatTime() {
        assertEquals("5 " + word(R.string.minutes), formatter.formatTime(5));
        // 11 takes the singular minute word though 5 takes the plural, so the word depends on the
        // count itself, not just on whether it is one.
        assertEquals("11 " + word(R.string.minute), formatter.formatTime(11));
        // Unlike formatTimeInMaps, one hour keeps its digit and takes the plural hours word; 90
        // splits into 1 hour and 30 with the singular minute word.
        assertEquals("1 " + word(R.string.hours), formatter.formatTime(60));
        assertEquals("1 " + word(R.string.hours) + " 30 " + word(R.string.minute), formatter.formatTime(90));
    }

    @Test
    public void formatNumbersAndDates() {
        // 1.6 rounds to the whole number 2 with a space before the unit, while currency keeps two
        // decimals and has no space.
        assertEquals("2 " + word(R.string.distance_measurement), formatter.formatDistance(1.6));
        assertEquals("3.14" + word(R.string.currency), formatter.formatCurrency(3.14159));
        assertEquals(1.24, Formatter.roundToTwoDecimal(1.239), 0);
        assertEquals(2.5, Formatter.roundToTwoDecimal(2.5), 0);
        // 150000 ms is 2.5 minutes, and the expected 2 shows the fraction is dropped; the swapped
        // dates give -150 seconds, so the result is the second date minus the first.
        assertEquals(2, formatter.getDateDiff(new Date(0), new Date(150000), TimeUnit.MINUTES));
        assertEquals(-150, formatter.getDateDiff(new Date(150000), new Date(0), TimeUnit.SECONDS));
    }

    @Test
    public void routeTimeInSecondsOrFailureWithoutAKey() {
        final Object[] result = new Object[1];
        DirectionsHelper.GettingTimeRemainingListener listener = new DirectionsHelper.GettingTimeRemainingListener() {
            @Override
            public void onTimeRemainingObtainedInSeconds(int secondsRemaining) {
                result[0] = secondsRemaining;
            }

            @Override
            public void onFailure() {
                result[0] = "failure";
            }
        };
        // The points share a longitude and lie 0.009 degrees of latitude apart, about 0.009 × 111
        // km ≈ 1 km.
        DirectionsHelper.getInstance("key").getRouteTimeInSeconds(24.7136, 46.6753, 24.7226, 46.6753, listener);
        idle();
        // 1 km at the stand-in's 40 km/h
        assertEquals(90, (int) result[0], 2);
        // The same listener and array are reused, so with a null key onFailure must overwrite the
        // earlier Integer or the next assertion fails.
        DirectionsHelper.getInstance(null).getRouteTimeInSeconds(24.7136, 46.6753, 24.7226, 46.6753, listener);
        idle();
        assertEquals("failure", result[0]);
    }

    @Test
    public void isValidEmail() {
        assertTrue(HelperMethods.isValidEmail("sara.a-b@mail.example.com"));
        // A domain without a dot and a one-letter last label are rejected, as is text with no @.
        assertFalse(HelperMethods.isValidEmail("sara@example"));
        assertFalse(HelperMethods.isValidEmail("sara@example.c"));
        assertFalse(HelperMethods.isValidEmail("sara example.com"));
    }

    @Test
    public void permissionChecksNeedTheWholeGroup() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(HelperMethods.checkIfLocationPermissionsGranted());
        assertTrue(HelperMethods.checkIfContactsPermissionsGranted());
        assertTrue(HelperMethods.checkIfGalleryPermissionsGranted());
        assertTrue(HelperMethods.checkIfCameraPermissionsGranted());

        // Denying coarse location alone fails the location check, so both location permissions are
        // needed; gallery still passes because both storage permissions stay granted.
        app.denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA);
        assertFalse(HelperMethods.checkIfLocationPermissionsGranted());
        assertFalse(HelperMethods.checkIfContactsPermissionsGranted());
        assertTrue(HelperMethods.checkIfGalleryPermissionsGranted());
        assertFalse(HelperMethods.checkIfCameraPermissionsGranted());

        app.grantPermissions(Manifest.permission.CAMERA);
        // Camera is granted again, yet its check fails once write storage is denied, so the camera
        // check needs storage too.
        app.denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertFalse(HelperMethods.checkIfGalleryPermissionsGranted());
        assertFalse(HelperMethods.checkIfCameraPermissionsGranted());
    }

    @Test
    public void progressDialogShowsLoadingUntilDismissed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProgressDialog dialog = HelperMethods.getProgressDialog(activity);
        dialog.show();
        assertEquals(word(R.string.loading), shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        HelperMethods.dismissDialog(dialog);
        assertFalse(dialog.isShowing());
        HelperMethods.dismissDialog(null);
    }

    @Test
    public void validatePhoneNo() {
        for (String phone : new String[]{"+966512345678", "966512345678", "00966512345678", "0512345678", "512345678"}) {
            // The input is the assertion message, so a failure names it; every accepted form must
            // reduce to the same twelve digits with no plus sign or leading zeros.
            assertEquals(phone, "966512345678", PhoneUtils.validatePhoneNo(phone));
        }
        // Too few digits, another country code, a 00 prefix without the country code, a trailing
        // letter and null all give an empty string, not null.
        for (String phone : new String[]{"05123456", "+44512345678", "0012345678", "0512345678x", null}) {
            assertEquals(phone, "", PhoneUtils.validatePhoneNo(phone));
        }
    }

    @Test
    public void fetchRemoteConfigFillsSettings() throws Exception {
        // Each entry is remoteConfigKey=SettingsField, or one name used for both;
        // termsURL=TermsUrl reads key termsURL into Settings.TermsUrl.
        String[] keys = ("supportPhoneNumber=Contact_Us_Number termsURL=TermsUrl appURL=AndroidRiderAppURL"
                + " requestTimeoutInSeconds=requestTimeOut remoteConfigExpirationInSeconds=cacheExpiration"
                + " cancellationPenaltyPeriodInSeconds minimumOrderDistanceInMeters=MinDistance"
                + " searchForDriversRadiusInKMs=DriversSearchRadius farePerKMInSAR minimumFareInSAR"
                + " maximumConcurrentRequestsPerOrder maximumRequestRetriesPerOrder maximumPercentageOfEstimatedFare"
                + " freeKMs farePerMinuteInSAR=farePerMinInSAR cloudFunctionsURL referredByDiscountPercentage"
                + " minimumBuildNumber remainingTimeSyncIntervalInSeconds remainingTimeUpdateIntervalInSeconds").split(" ");
        for (String key : keys) {
            Field field = Settings.class.getField(key.replaceAll(".*=", ""));
            // Blanking every field first means only fetched values can pass; the boxed Integer -1
            // fits int, long, float or double fields by unboxing and widening.
            field.set(null, field.getType() == String.class ? "" : (Object) (-1));
        }
        Settings.isFetched = false;
        final Object[] result = new Object[1];
        FirebaseRemoteConfigHelper.getInstance().fetchRemoteConfig(recorder(result));
        idleUntil(() -> result[0] != null);
        assertEquals("Success", result[0]);
        assertTrue(Settings.isFetched);
        for (String key : keys) {
            String server = RemoteConfigServer.get(key.replaceAll("=.*", ""));
            Object value = Settings.class.getField(key.replaceAll(".*=", "")).get(null);
            if (value instanceof Number) {
                // Parsing the server string as a double lets one check cover every numeric field
                // type, while delta 0 still demands the exact value.
                assertEquals(key, Double.parseDouble(server), ((Number) value).doubleValue(), 0);
            } else {
                assertEquals(key, server, value);
            }
        }
    }
}
