/*
 * Reads an incoming app invitation through Google Play services and passes the text after
 * "referrer=" in its deep link to a callback. A result with no such marker, or a failed lookup,
 * reaches onError with null arguments. The context must be a FragmentActivity, because it is cast
 * for enableAutoManage and to Activity for getInvitation.
 */
package com.soltetro.soltetro.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.soltetro.soltetro.GenericCallback;

public class InvitationListener implements GoogleApiClient.OnConnectionFailedListener {

    private final String REFERRER = "referrer=";
    private static final String TAG = InvitationListener.class.getSimpleName();
    private Context mContext;

    public InvitationListener(Context context) {
        this.mContext = context;
    }

    /**
     * Creates a new instance on every call; nothing is shared between calls.
     */
    public static InvitationListener getInstance(Context context) {
        return new InvitationListener(context);
    }

    public void listenForInvitation ( final GenericCallback invitationCallback ) {

        // enableAutoManage ties the client's connect and disconnect to the activity's lifecycle
        // and reports connection failures to onConnectionFailed. Only one client may be
        // auto-managed per activity with the default id.
        GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .enableAutoManage( ( FragmentActivity ) mContext , this )
                .addApi( AppInvite.API)
                .build();


        // With false, the invitation intent is only handed back in the result and is not launched.
        boolean autoLaunchDeepLink = false;
        AppInvite.AppInviteApi.getInvitation( mGoogleApiClient, ((Activity) mContext) , autoLaunchDeepLink )
                .setResultCallback(
                        new ResultCallback<AppInviteInvitationResult>() {
                            @Override
                            public void onResult(@NonNull AppInviteInvitationResult result) {
                                if (result.getStatus().isSuccess()) {
                                    // Extract information from the intent
                                    Intent intent = result.getInvitationIntent();
                                    String deepLink = AppInviteReferral.getDeepLink(intent);

                                    Log.d(TAG, "getInvitation: deep link found > " + deepLink);
                                    // Everything after the marker up to the end of the link is
                                    // returned. A link ending in referrer=abc123 yields abc123,
                                    // while referrer=abc&x=1 yields abc&x=1.
                                    int indexReferrer = deepLink.indexOf(REFERRER);

                                    if (indexReferrer > -1) {

                                        int startIndex = indexReferrer + REFERRER.length();
                                        invitationCallback.onSuccess(deepLink.substring(startIndex), null);

                                    } else {
                                        // A link without the marker is reported the same way as a
                                        // failed lookup.
                                        invitationCallback.onError(null, null);
                                    }
                                } else {
                                    Log.e(TAG, "getInvitation: no deep link found.");
                                    invitationCallback.onError(null, null);
                                }
                            }
                        });

    }

    /**
     * Left empty, so a failed connection triggers nothing further from this class.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

}
