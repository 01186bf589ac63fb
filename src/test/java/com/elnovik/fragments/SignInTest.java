package com.elnovik.fragments;

import static com.elnovik.TestSupport.server;
import static com.elnovik.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elnovik.CreateUserProfileActivity;
import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.UserProfileActivity;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.social.UserProfileManager;
import com.facebook.AccessToken;
import com.twitter.sdk.android.core.TwitterCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;

/** Job 9: signing in for comments from the profile's login page, after the terms are accepted. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private CreateUserProfileActivity activity;
    private View login;

    @Before
    public void setUp() throws Exception {
        server();
        for (Class<?> c : new Class<?>[]{CommentsManager.class, SocialManager.class, UserProfileManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        TwitterCore.getInstance().logOut();
        // the main screen's profile action, not yet signed in, opens the onboarding; its last page signs in
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_profile));
        Intent onboarding = shadowOf(main).getNextStartedActivity();
        activity = Robolectric.buildActivity(CreateUserProfileActivity.class, onboarding).setup().get();
        CommentsManager.getInstance(activity);
        waitUntil(CommentsManager::isLoggedInSilently);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof LoginFragment) {
                login = f.getView();
            }
        }
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean shows(String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    @Test
    public void twitterSignInAfterTheTermsOpensTheProfile() throws Exception {
        int logins = server().requests("comments/login").size();
        login.findViewById(R.id.login_twitter_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(activity.getString(R.string.please_agree_tos)));

        login.findViewById(R.id.checkbox).performClick();
        login.findViewById(R.id.login_twitter_container).performClick();
        waitUntil(() -> "Twitter".equals(CommentsManager.getNetworkName()));
        assertEquals(logins + 1, server().requests("comments/login").size());
        assertEquals("1000001", CommentsManager.getUserName());
        assertEquals("Tom Okafor", CommentsManager.getCurrentDisplayName());
        assertTrue(shows(activity.getString(R.string.logged_in)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("1000001", profile.getStringExtra("bundle_username"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nicknameSignIn() throws Exception {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-signin-nick");
        login.findViewById(R.id.checkbox).performClick();
        login.findViewById(R.id.login_anonymous).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CommentLoginDialog dialog = (CommentLoginDialog) activity.getSupportFragmentManager().findFragmentByTag("CommentLogin");
        ((EditText) dialog.getDialog().findViewById(R.id.change_nickname)).setText("ferrywatcher");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "ferrywatcher".equals(CommentsManager.getCurrentDisplayName()) && CommentsManager.isLoggedIn());
        assertEquals("AndroidDevice", CommentsManager.getNetworkName());
        assertEquals("dev-signin-nick", CommentsManager.getUserName());
        assertTrue(!dialog.isAdded());
    }

    @Test
    public void googleSignsInAndABannedFacebookUserIsTold() throws Exception {
        login.findViewById(R.id.checkbox).performClick();
        login.findViewById(R.id.login_google_container).performClick();
        ShadowActivity.IntentForResult google = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(google.intent, Activity.RESULT_OK, google.intent);
        waitUntil(() -> "Google".equals(CommentsManager.getNetworkName()));
        assertEquals("100000000000000000001", CommentsManager.getUserName());

        // Facebook answers the SDK's login activity with the token of a user the server has banned (the SDK's
        // attribution lookup finds no Play Services here)
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        login.findViewById(R.id.login_facebook_container).performClick();
        ShadowActivity.IntentForResult facebook = shadowOf(activity).getNextStartedActivityForResult();
        Parcelable request = facebook.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        AccessToken token = new AccessToken("fb-token-lea", "100000000000000", "10004",
                Collections.singleton("public_profile"), null, null, null, null);
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, token));
        shadowOf(activity).receiveResult(facebook.intent, Activity.RESULT_OK, data);
        waitUntil(() -> server().requests("comments/login").stream().anyMatch(r -> r.get("body").contains("fb-token-lea")));
        waitUntil(() -> shows(activity.getString(R.string.banned, "").trim()));
        assertEquals("Google", CommentsManager.getNetworkName());
    }
}
