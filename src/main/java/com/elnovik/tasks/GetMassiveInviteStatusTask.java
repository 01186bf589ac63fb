/*
 * Sends the base JSON object, with time zone and locale added, to the personal endpoint and, when
 * massive invites are supported, to the invite-friends endpoint. Each response goes to
 * MassiveInviteManager, and the listener is then told the outcome on the main thread.
 */
package com.elnovik.tasks;

import android.content.Context;

import com.google.gson.JsonObject;
import com.elnovik.grow.massiveinvite.MassiveInviteManager;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;

public class GetMassiveInviteStatusTask extends RetryNetworkTask<Void, Void, Void> {

    private final EmptyTaskListener listener;

    public GetMassiveInviteStatusTask(Context context, EmptyTaskListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        MassiveInviteManager mgr = MassiveInviteManager.getInstance(context);

        JsonObject jsonObject = CommentsManager.getBaseJsonObject();
        CommentsManager.addTZAndLocale(jsonObject);

        String url = UserProfileManager.URL_PERSONAL_ENG;
        String response = execute(url, jsonObject);
        // The first request is always sent, but its response is parsed only when massive invites
        // are supported; the second request is made only in that case.
        if (MassiveInviteManager.isSupported()) mgr.parseMassiveInviteResponse(response);

        if (MassiveInviteManager.isSupported()) {
            url = MassiveInviteManager.URL_INVITE_FRIENDS;
            response = execute(url, jsonObject);
            mgr.parseInviteFriendsResponse(response);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (listener != null) {
            if (!isCancelled())
                listener.onSuccess();
            else
                listener.onError();
        }
    }
}
