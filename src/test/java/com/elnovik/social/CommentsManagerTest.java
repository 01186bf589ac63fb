/*
 * Drives CommentsManager against the test server and checks that its error codes, with their first
 * extra argument, reach a registered listener. reset() and signIn() are public and static so other
 * comment tests can use them. reset nulls the self-typed fields of the listed classes and signs
 * out. signIn sets the device ID, accepts the terms, waits for the silent login and then logs in.
 * Errors arrive after the calls return, so the test waits on the number of recorded entries.
 */
package com.elnovik.social;

import static com.elnovik.TestSupport.server;
import static com.elnovik.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.elnovik.model.Comment;
import com.elnovik.utilities.SharedPreference;
import com.facebook.AccessToken;
import com.google.gson.Gson;
import com.twitter.sdk.android.core.TwitterCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** CommentsManager's error paths: login required, and the server's error codes (terms, banned) reach the listeners; too frequent: CommentsTest. */
@RunWith(RobolectricTestRunner.class)
public class CommentsManagerTest {

    /**
     * Running before and after each test keeps one test's singletons and sign-ins from reaching
     * the next.
     */
    @Before
    @After
    public void clean() throws Exception {
        reset();
    }

    /** Starts the server; drops the singletons (and the snackbar queue) and sign-ins, which outlive a test under Robolectric. */
    public static void reset() throws Exception {
        server();
        for (Class<?> c : new Class<?>[]{CommentsManager.class, SocialManager.class, UserProfileManager.class,
                Class.forName("android.support.design.widget.SnackbarManager")}) {
            for (Field f : c.getDeclaredFields()) {
                // Only fields whose type is exactly the class are nulled, which finds each
                // singleton field by its type, not its name.
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        TwitterCore.getInstance().logOut();
        AccessToken.setCurrentAccessToken(null);
    }

    /** Signs in for comments with the terms accepted, on a device of its own ("AndroidDevice": nickname as token). */
    public static void signIn(String network, String token, String androidId) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The Android ID is written to secure settings before getInstance, so the silent device
        // login uses it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        SharedPreference.writeBoolean("comments_tos", true);
        CommentsManager manager = CommentsManager.getInstance(app);
        // Waiting for the silent login first makes the explicit login run after it.
        if (!CommentsManager.isLoggedIn()) {
            waitUntil(CommentsManager::isLoggedInSilently);
        }
        manager.login(network, token, androidId);
        // The wait also checks the network name and, for a device login, that the user name equals
        // the Android ID, so an earlier login does not end it.
        waitUntil(() -> CommentsManager.isLoggedIn() && network.equals(CommentsManager.getNetworkName())
                && (!network.equals("AndroidDevice") || androidId.equals(CommentsManager.getUserName())));
    }

    @Test
    public void serverErrorsReachTheListeners() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-manager-1");
        CommentsManager manager = CommentsManager.getInstance(app);
        waitUntil(CommentsManager::isLoggedInSilently);
        List<Object> errors = new ArrayList<>();
        manager.addListener(new CommentsManager.BaseCommentListener() {
            @Override
            public void onError(int errorCode, Object... obj) {
                errors.add(errorCode);
                errors.add(obj.length > 0 ? obj[0] : null);
            }
        });
        int replies = server().requests("reply_comment").size();
        manager.reply("Great race", new Gson().fromJson("{\"id\":7006}", Comment.class), 50031, 1003);
        // The reply made before any full login reports ERROR_LOGIN_REQUIRED before the assertion
        // runs and sends no request; only the first recorded entry is compared.
        assertEquals(List.of(CommentsManager.ERROR_LOGIN_REQUIRED), errors.subList(0, 1));
        assertEquals(replies, server().requests("reply_comment").size());

        // a new user without the terms; a user who accepted them before; a banned user
        errors.clear();
        // Each error adds two entries, the code and then its first extra or null, so two errors
        // make four entries.
        manager.login("AndroidDevice", "dockhand", "dev-manager-1");
        waitUntil(() -> errors.size() == 2);
        assertEquals(CommentsManager.ERROR_TOS_NOT_ACCEPTED, errors.get(0));
        assertFalse(CommentsManager.isLoggedIn());
        manager.login("Facebook", "fb-token-maya", "");
        waitUntil(CommentsManager::isLoggedIn);
        assertTrue(manager.isTOSAccepted());
        manager.login("Facebook", "fb-token-lea", "");
        waitUntil(() -> errors.size() == 4);
        assertEquals(CommentsManager.ERROR_BANNED, errors.get(2));
        // The banned error's extra is a Long later than the current time.
        assertTrue((Long) errors.get(3) > System.currentTimeMillis());
        assertEquals("10001", CommentsManager.getUserName());
    }
}
