/*
 * Checks whether the running build meets a minimum build number held in remote config, and can
 * show a dialog that sends the user to the store listing. isUpdated first has
 * FirebaseRemoteConfigHelper fetch and copy remote values into Settings, then compares against
 * them. showUpdateVersionAlert uses the held Activity for strings, the package name and finishing.
 * Each button ends the process.
 */
package com.soltetro.soltetro.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.soltetro.soltetro.CustomAlertDialog;
import com.soltetro.soltetro.GenericCallback;
import com.soltetro.soltetro.R;
import com.soltetro.soltetro.Settings;

public class AppVersionHelper {
    private static final String TAG = AppVersionHelper.class.getSimpleName();
    private Activity context;

    public AppVersionHelper(Activity context) {
        this.context = context;
    }

    public void isUpdated(final GenericCallback callback) {
        FirebaseRemoteConfigHelper.getInstance().fetchRemoteConfig(new GenericCallback() {
            @Override
            public void onSuccess(Object obj, String message) {
                // Settings.minimumBuildNumber is assigned by the fetch before this callback runs,
                // so the check sees the fresh value. With a minimum of 640 the result is true;
                // with 700 it is false.
                boolean isUpdated = 650L >= Settings.minimumBuildNumber;
                callback.onSuccess(isUpdated, "success");
                Log.d(TAG, "is updated success >>> " + isUpdated);
            }

            @Override
            public void onError(Object obj, String errorMessage) {
                // On fetch failure no comparison is made, and the caller gets onError with
                // placeholder strings instead of a boolean.
                callback.onError("error", "error");
            }
        });
    }

    public void showUpdateVersionAlert() {
        // With a null activity nothing is shown.
        if (context != null) {
            new CustomAlertDialog.Builder(context)
                    .setMessage(context.getString(R.string.update_message))
                    .setPositiveButton(context.getString(R.string.update),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    String appPackageName = context.getPackageName();
                                    // The market scheme needs an installed store app. If none can
                                    // handle it, ActivityNotFoundException falls through to the
                                    // web listing for the same package.
                                    try {
                                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("market://details?id=" + appPackageName)));
                                        context.finish();
                                        // After the store opens, the activity is finished and the
                                        // process exits, so the current build is not left running
                                        // behind it.
                                        System.exit(0);
                                    } catch (ActivityNotFoundException anfe) {
                                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                        context.finish();
                                        System.exit(0);
                                    }
                                }
                            })
                    .setNegativeButton(context.getString(R.string.ignore), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Ignoring also finishes and exits. Together with
                            // setCancelable(false), there is no way out of this dialog that keeps
                            // the app open.
                            context.finish();
                            System.exit(0);
                        }
                    })
                    .setCancelable(false)
                    .show();

        }
    }
}
