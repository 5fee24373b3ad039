// Stand-in for the App Invites AppInviteReferral: the deep link is the intent's http(s) data URI.
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.net.Uri;

public final class AppInviteReferral {
    private AppInviteReferral() {
    }

    public static String getDeepLink(Intent intent) {
        Uri data = intent.getData();
        if (data != null && ("http".equals(data.getScheme()) || "https".equals(data.getScheme()))) {
            return data.toString();
        }
        return null;
    }
}
