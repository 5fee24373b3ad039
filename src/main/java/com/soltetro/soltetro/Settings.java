/*
 * Plain static fields that any class reads and writes directly. They are neither final nor
 * volatile, and nothing here guards them. Code that runs before they are overwritten sees the
 * defaults below, such as an empty cloudFunctionsURL.
 */
package com.soltetro.soltetro;

/**
 * App-wide settings with their defaults; a remote config fetch overwrites most of them.
 */
public class Settings {
    public static String cloudFunctionsURL = "";
    // Dynamic Links API endpoint that APIConnector.generateInvitationLink posts to.
    public static String dynamicLinksURL = "https://firebasedynamiclinks.googleapis.com/v1/shortLinks?key=YOUR_FIREBASE_API_KEY";
    public static String Contact_Us_Number = "";
    public static String TermsUrl = "";
    public static String AndroidRiderAppURL = "";

    public static int requestTimeOut = 30;
    public static int MinDistance = 100;
    public static int referredByDiscountPercentage = 0;

    public static long cacheExpiration = 3600;
    public static long minimumBuildNumber = 0;
    public static long remainingTimeSyncIntervalInSeconds = 0;
    public static long remainingTimeUpdateIntervalInSeconds = 0;

    /**
     * Starts false; nothing in this class sets it.
     */
    public static boolean isFetched = false;

    /**
     * Zero by default, so any fare, radius or limit read before an overwrite is 0.
     */
    public static double cancellationPenaltyPeriodInSeconds = 0;
    public static double DriversSearchRadius = 0;
    public static double farePerKMInSAR = 0;
    public static double minimumFareInSAR = 0;
    public static double maximumConcurrentRequestsPerOrder = 0;
    public static double maximumRequestRetriesPerOrder = 0;
    public static double maximumPercentageOfEstimatedFare = 0;
    public static double freeKMs = 0;
    public static double farePerMinInSAR = 0;
}
