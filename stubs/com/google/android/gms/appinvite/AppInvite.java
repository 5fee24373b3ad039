// Stand-in for App Invites: the invitation is the activity's launch intent when it carries a deep link.
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class AppInvite {
    public static final Api API = new Api("AppInvite.API");

    // autoLaunchDeepLink is not acted on: the app passes false.
    public static final AppInviteApi AppInviteApi = new AppInviteApi() {
        @Override
        public PendingResult<AppInviteInvitationResult> getInvitation(GoogleApiClient client, Activity activity, boolean autoLaunchDeepLink) {
            // Unlike Play services, which looks the invitation up through the connected client,
            // this stub ignores client and counts any launch intent with an http(s) data URI as an
            // invitation.
            Intent launch = activity.getIntent();
            final Intent invitation = AppInviteReferral.getDeepLink(launch) != null ? launch : null;
            final Status status = new Status(invitation != null ? CommonStatusCodes.SUCCESS : CommonStatusCodes.ERROR);
            return new PendingResult<AppInviteInvitationResult>(new AppInviteInvitationResult() {
                @Override
                public Status getStatus() {
                    return status;
                }

                @Override
                public Intent getInvitationIntent() {
                    return invitation;
                }
            });
        }
    };

    private AppInvite() {
    }
}
