// Stand-in for Twitter Kit (com.twitter.sdk.android.core.identity), which no registry serves: TwitterAuthClient.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * Signs a user in. The stand-in has no Twitter to ask: authorize completes at once, on the main
 * thread, with the stand-in account below, which becomes TwitterCore's active session and is
 * handed to the callback.
 */
public class TwitterAuthClient {
    /** The stand-in account every sign-in completes with. */
    public static final long STAND_IN_USER_ID = 1000001L;
    public static final String STAND_IN_USER_NAME = "standin_user";
    public static final String STAND_IN_TOKEN = "standin-token";
    public static final String STAND_IN_SECRET = "standin-secret";

    private final Handler handler = new Handler(Looper.getMainLooper());

    public TwitterAuthClient() {
    }

    /**
     * Twitter Kit rejects a null activity or callback at once; here the activity is ignored.
     */
    public void authorize(Activity activity, final Callback<TwitterSession> callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                TwitterSession session = new TwitterSession(new TwitterAuthToken(STAND_IN_TOKEN, STAND_IN_SECRET),
                        STAND_IN_USER_ID, STAND_IN_USER_NAME);
                TwitterCore.getInstance().getSessionManager().setActiveSession(session);
                callback.success(new Result<>(session));
            }
        });
    }

    /** Sign-in finishes inside authorize, so no activity result is awaited. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
