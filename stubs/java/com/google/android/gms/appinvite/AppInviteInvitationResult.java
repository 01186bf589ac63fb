// Stand-in for Google App Invites (Play Services): AppInviteInvitationResult, the result of getInvitation.
package com.google.android.gms.appinvite;

import android.content.Intent;

import com.google.android.gms.common.api.Status;

/**
 * Result of looking for an invitation: a successful status comes with the intent that carries it.
 */
public class AppInviteInvitationResult {
    private final Status status;
    private final Intent invitationIntent;

    AppInviteInvitationResult(Status status, Intent invitationIntent) {
        this.status = status;
        this.invitationIntent = invitationIntent;
    }

    public Status getStatus() {
        return status;
    }

    public Intent getInvitationIntent() {
        return invitationIntent;
    }
}
