/*
 * Wraps a single FirebaseRemoteConfig: it fetches remote parameters and copies them into static
 * Settings fields that the rest of the app reads. getInstance must be called first, since it
 * creates the helper and sets the shared config object that fetchRemoteConfig uses. On a
 * successful fetch, values are activated, copied by fetchSettings, and Settings.isFetched is set,
 * all before the caller's onSuccess. RemoteConfigKeys supplies the parameter names used to read
 * each value.
 */
package com.soltetro.soltetro.helpers;

import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.soltetro.soltetro.GenericCallback;
import com.soltetro.soltetro.Settings;

public class FirebaseRemoteConfigHelper {

    private final String TAG = "RemoteConfigHelper";
    /**
     * Static and assigned only on the first getInstance call. The constructor is private, so every
     * instance comes from getInstance and finds this set.
     */
    private static FirebaseRemoteConfig mFirebaseRemoteConfig;
    private static FirebaseRemoteConfigHelper firebaseConfigHelper = null;

    private FirebaseRemoteConfigHelper() {
    }

    public static FirebaseRemoteConfigHelper getInstance() {
        // The first call builds the helper and applies settings with developer mode off; later
        // calls return the same object unchanged.
        if (firebaseConfigHelper == null) {
            firebaseConfigHelper = new FirebaseRemoteConfigHelper();
            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setDeveloperModeEnabled(false)
                    .build();

            mFirebaseRemoteConfig.setConfigSettings(configSettings);

        }
        return firebaseConfigHelper;
    }


    public void fetchRemoteConfig(final GenericCallback callback) {
        // Settings.cacheExpiration is the cache age in seconds passed to fetch. fetchSettings
        // overwrites it from remoteConfigExpirationInSeconds, so each successful fetch sets the
        // window used by the next one.
        mFirebaseRemoteConfig.fetch(Settings.cacheExpiration).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    // The fetched values are read only once activated. Settings is assigned before
                    // callback.onSuccess, so callers may read Settings fields inside onSuccess, as
                    // AppVersionHelper does.
                    mFirebaseRemoteConfig.activateFetched();
                    fetchSettings(mFirebaseRemoteConfig);
                    // Set only after every field is copied, so a reader that sees true finds them
                    // all assigned.
                    Settings.isFetched = true;
                    Log.d(TAG, "fetchRemoteConfig:onSuccess:cacheExpiration " + Settings.cacheExpiration);
                    callback.onSuccess("Success", "Success");
                } else {
                    // On failure Settings keeps whatever values it held before, and isFetched is
                    // left as it was.
                    callback.onError("Failure", "Failure");
                    // getException can be null for a failed task, so the log falls back to the
                    // text "null".
                    Log.e(TAG, "remote config failed >>> " + ((task.getException() != null) ? task.getException().getMessage() : "null"));
                }
            }
        });
    }

    /**
     * Copies each parameter into its Settings field. A key absent from remote config yields the
     * library's static default for that type. Values read as double and stored as int are
     * truncated toward zero by intValue, so 30.9 becomes 30.
     */
    private static void fetchSettings(FirebaseRemoteConfig firebaseRemoteConfig) {
        Settings.Contact_Us_Number = firebaseRemoteConfig.getString(RemoteConfigKeys.SUPPORT_PHONE_NUMBER.getValue());
        Settings.TermsUrl = firebaseRemoteConfig.getString(RemoteConfigKeys.TERMS_URL.getValue());
        Settings.AndroidRiderAppURL = firebaseRemoteConfig.getString(RemoteConfigKeys.APP_URL.getValue());
        Settings.requestTimeOut = Double.valueOf(firebaseRemoteConfig.getDouble(RemoteConfigKeys.REQUEST_TIME_OUT.getValue())).intValue();
        Settings.cacheExpiration = Double.valueOf(firebaseRemoteConfig.getDouble(RemoteConfigKeys.REMOTE_CONFIG_EXP.getValue())).intValue();
        Settings.cancellationPenaltyPeriodInSeconds = firebaseRemoteConfig.getDouble(RemoteConfigKeys.CANCELLATION_PENALTY_PERIOD.getValue());
        Settings.MinDistance = Double.valueOf(firebaseRemoteConfig.getDouble(RemoteConfigKeys.MINIMUM_ORDER_DISTANCE.getValue())).intValue();
        Settings.DriversSearchRadius = firebaseRemoteConfig.getDouble(RemoteConfigKeys.SEARCH_FOR_DRIVERS_RADIUS.getValue());

        Settings.farePerKMInSAR = firebaseRemoteConfig.getDouble(RemoteConfigKeys.FARE_PER_KM.getValue());
        Settings.minimumFareInSAR = firebaseRemoteConfig.getDouble(RemoteConfigKeys.MINIMUM_FARE.getValue());

        Settings.maximumConcurrentRequestsPerOrder = firebaseRemoteConfig.getDouble(RemoteConfigKeys.MAXIMUM_CONCURRENT_REQUESTS.getValue());
        Settings.maximumRequestRetriesPerOrder = firebaseRemoteConfig.getDouble(RemoteConfigKeys.MAXIMUM_RETRIES.getValue());
        Settings.maximumPercentageOfEstimatedFare = firebaseRemoteConfig.getDouble(RemoteConfigKeys.MAXIMUM_PERCENTAGE_ESTIMATED_FARE.getValue());

        Settings.freeKMs = firebaseRemoteConfig.getDouble(RemoteConfigKeys.FREE_KMS.getValue());
        Settings.farePerMinInSAR = firebaseRemoteConfig.getDouble(RemoteConfigKeys.FARE_PER_MIN_IN_SAR.getValue());

        Settings.cloudFunctionsURL = firebaseRemoteConfig.getString(RemoteConfigKeys.CLOUD_FUNCTION_URL.getValue());
        // The cast truncates the same way: 12.7 gives 12.
        Settings.referredByDiscountPercentage = (int) firebaseRemoteConfig.getDouble(RemoteConfigKeys.REFERRED_BY_DISTANCE_PERCENTAGE.getValue());
        // Read as a long. This is the minimum that AppVersionHelper.isUpdated compares the build
        // number against.
        Settings.minimumBuildNumber = mFirebaseRemoteConfig.getLong(RemoteConfigKeys.MINIMUM_BUILD_NUMBER.getValue());

        Settings.remainingTimeSyncIntervalInSeconds = mFirebaseRemoteConfig.getLong(RemoteConfigKeys.REMAINING_TIME_SYNC_INTERVAL_IN_SECONDS.getValue());
        Settings.remainingTimeUpdateIntervalInSeconds = mFirebaseRemoteConfig.getLong(RemoteConfigKeys.REMAINING_TIME_UPDATE_INTERVAL_IN_SECONDS.getValue());


    }

    /**
     * Maps each constant to the exact remote config parameter name returned by getValue. Renaming
     * a constant changes nothing remotely, but changing its string changes which parameter is
     * read.
     */
    public enum RemoteConfigKeys {
        NO_SHOW_RECIPIENT("recipientNoShowTimeoutInMinutes"),
        NO_SHOW_SENDER("senderNoShowTimeoutInMinutes"),
        APP_URL("appURL"),
        DRIVER_ARRIVED_SENSITIVITY("driverArrivalSensetivityInMeters"),
        TERMS_URL("termsURL"),
        SUPPORT_PHONE_NUMBER("supportPhoneNumber"),
        DRIVER_LOCATION_UPDATE_INTERVAL_IN_SECONDS("driverLocationUpdateIntervalInSeconds"),
        SEARCH_FOR_DRIVERS_RADIUS("searchForDriversRadiusInKMs"),
        MINIMUM_ORDER_DISTANCE("minimumOrderDistanceInMeters"),
        REMOTE_CONFIG_EXP("remoteConfigExpirationInSeconds"),
        MINIMUM_FARE("minimumFareInSAR"),
        FREE_KMS("freeKMs"),
        FARE_PER_KM("farePerKMInSAR"),
        MAXIMUM_PERCENTAGE_ESTIMATED_FARE("maximumPercentageOfEstimatedFare"),
        MAXIMUM_CONCURRENT_REQUESTS("maximumConcurrentRequestsPerOrder"),
        REQUEST_TIME_OUT("requestTimeoutInSeconds"),
        MAXIMUM_RETRIES("maximumRequestRetriesPerOrder"),
        CANCELLATION_PENALTY_PERIOD("cancellationPenaltyPeriodInSeconds"),
        CANCELLATION_PENALTY("cancellationPenaltyInSAR"),
        IMAGE_MAX_DOWNLOAD_SIZE("imageMaxDownloadSizeInMB"),
        FARE_PER_MIN_IN_SAR("farePerMinuteInSAR"),
        CLOUD_FUNCTION_URL("cloudFunctionsURL"),
        REFERRED_BY_DISTANCE_PERCENTAGE("referredByDiscountPercentage"),
        MINIMUM_BUILD_NUMBER("minimumBuildNumber"),
        REMAINING_TIME_SYNC_INTERVAL_IN_SECONDS("remainingTimeSyncIntervalInSeconds"),
        REMAINING_TIME_UPDATE_INTERVAL_IN_SECONDS("remainingTimeUpdateIntervalInSeconds");


        private final String value;

        RemoteConfigKeys(String value) {this.value = value;}

        public String getValue() {return value;}
    }

}
