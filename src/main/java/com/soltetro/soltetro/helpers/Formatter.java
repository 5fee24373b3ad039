/*
 * Turns distances, durations and money amounts into display strings built from app string
 * resources, and offers rounding and date-difference helpers. A single instance holds the Context
 * it was first created with, and all formatting methods read resources through it.
 */
package com.soltetro.soltetro.helpers;

import android.content.Context;

import com.soltetro.soltetro.R;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class Formatter {

    private static Formatter sInstance;
    private Context mContext;

    private Formatter (Context context) {
        mContext = context;
    }

    /**
     * Only the first call's context is kept; the context argument of every later call is ignored.
     */
    public static synchronized Formatter getInstance (Context context) {
        if (sInstance == null) {
            sInstance = new Formatter(context);
        }

        return sInstance;
    }

    public String formatDistance(double kms) {
        // Rounds to the nearest whole unit, so 2.5 gives 3 and 2.4 gives 2.
        return Math.round(kms) + " " + mContext.getResources().getString(R.string.distance_measurement);
    }

    public String formatTimeInMaps(int totalMinutes) {
        if (mContext == null) {
            return "";
        }

        // For 135 minutes, hours is 2 and minutes is 15, which gives the two_hours text followed
        // by 15 and the minutes text.
        int hours = totalMinutes / 60;
        int minutes = totalMinutes % 60;
        String hoursText = "";
        String minutesText = "";

        // One and two use dedicated wordings; three and above are prefixed with the number
        if (hours == 1) {
            hoursText = mContext.getResources().getString(R.string.hour) + " ";
        } else if (hours == 2) {
            hoursText = mContext.getResources().getString(R.string.two_hours) + " ";
        } else if (hours >= 3) {
            hoursText = hours + " " + mContext.getResources().getString(R.string.hours) + " ";
        }

        // A zero total still yields 0 with the minute text, so the result is never empty. For 60,
        // minutesText stays empty and trim removes the trailing space after the hour text.
        if (minutes == 0 && hours == 0) {
            minutesText = minutes + " " + mContext.getResources().getString(R.string.minute);
        } else if (minutes == 1) {
            minutesText = mContext.getResources().getString(R.string.minute);
        } else if (minutes == 2) {
            minutesText = mContext.getResources().getString(R.string.two_minutes);
        } else if (minutes >= 3) {
            minutesText = minutes + " " + mContext.getResources().getString(R.string.minutes);
        }

        return (hoursText + minutesText).trim();
    }

    public String formatTime(int mins) {

        int hours = mins / 60;
        int minutes = mins % 60;
        // Hours always use the hours string. Below an hour, only 3 to 10 minutes use the minutes
        // string, and other counts use minute. So 75 gives 1, hours, 15 and minute; 12 gives 12
        // and minute.
        if (hours >= 1) {
            if (minutes > 0) {
                return hours + " " + mContext.getResources().getString(R.string.hours) + " " + minutes + " " + mContext.getResources().getString(R.string.minute);
            } else {
                return hours + " " + mContext.getResources().getString(R.string.hours);
            }
        } else {
            if (minutes >= 3 && minutes <= 10) {

                return minutes + " " + mContext.getResources().getString(R.string.minutes);
            } else {
                return minutes + " " + mContext.getResources().getString(R.string.minute);
            }
        }
    }

    public String formatCurrency(double value) {
        return roundToTwoDecimal(value) + mContext.getResources().getString(R.string.currency);
    }

    public static double roundToTwoDecimal(double value) {
        // Scales by 100, rounds to a long, then divides back as a double: 3.14159 becomes 314.159,
        // then 314, then 3.14.
        return Math.round(value * 100) / 100D;
    }

    public long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
        // Positive when date2 is later. convert truncates toward zero, so 90 seconds in MINUTES
        // gives 1.
        long diffInMillies = date2.getTime() - date1.getTime();
        return timeUnit.convert(diffInMillies, TimeUnit.MILLISECONDS);
    }

}
