// Stand-in for Google App Invites (Play Services): AppInvite, the app-invite API entry point.
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * App-invite entry point.
 */
public class AppInvite {
    public static final AppInviteApi AppInviteApi = new AppInviteApi();

    public static class AppInviteApi {
        private static final int STATUS_CANCELED = 16;

        /**
         * Succeeds when the activity was started with an invitation (its intent carries a deep
         * link, see AppInviteReferral); otherwise the status is not a success and there is no intent.
         */
        public PendingResult<AppInviteInvitationResult> getInvitation(GoogleApiClient client, Activity activity,
                                                                     boolean autoLaunchDeepLink) {
            // autoLaunchDeepLink is ignored here; with true, the SDK starts the deep link itself.
            Intent intent = activity.getIntent();
            if (intent != null && AppInviteReferral.getDeepLink(intent) != null) {
                return new PendingResult<>(new AppInviteInvitationResult(new Status(0), intent));
            }
            return new PendingResult<>(new AppInviteInvitationResult(new Status(STATUS_CANCELED), null));
        }
    }
}
