/*
 * Robolectric tests open CreateUserProfileActivity from the main screen's profile action and walk
 * through its pager. page() selects a page and looks up its fragment by the pager's fragment tag.
 * shows() searches the whole view tree for a text prefix, which is how snackbar messages are
 * checked. Sign-in state is kept by CommentsManager and reset before and after each test. The
 * login tests answer the sign-in activities that the page starts with crafted results, then check
 * the network name, the user name, the login requests recorded by the server, and the profile
 * activity that follows.
 */
package com.elnovik;

import static com.elnovik.TestSupport.server;
import static com.elnovik.TestSupport.waitUntil;
import static com.elnovik.social.CommentsManagerTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnovik.fragments.LoginFragment;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.CommentsManagerTest;
import com.elnovik.utilities.SharedPreference;
import com.facebook.AccessToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;

/**
 * The profile onboarding shows the tutorial pages, then the login page or the way to the profile.
 * Its login page signs in for comments, after the terms are accepted; errors show.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateUserProfileActivityTest {

    /**
     * The controller is kept so a test can tear down the activity before opening the onboarding
     * again.
     */
    private ActivityController<CreateUserProfileActivity> controller;
    private CreateUserProfileActivity activity;

    @Before
    @After
    public void clean() throws Exception {
        // Running the reset both before and after each test means no test inherits or leaves a
        // signed-in user.
        CommentsManagerTest.reset();
    }

    /** The main screen's profile action: the onboarding while it was not seen or no one is signed in. */
    private void openFromMainScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_profile));
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The profile action must lead to the onboarding, or the rest of the test would be driving
        // the wrong screen.
        assertEquals(CreateUserProfileActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(CreateUserProfileActivity.class, intent).setup();
        activity = controller.get();
        // Creating the manager starts its login check. The wait fails after 20 s unless one of the
        // two login states turns true.
        CommentsManager.getInstance(activity);
        waitUntil(() -> CommentsManager.isLoggedInSilently() || CommentsManager.isLoggedIn());
    }

    private Fragment page(int index) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(index);
        // After the page changes, the looper is idled so that the page's fragment is attached
        // before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // FragmentPagerAdapter tags its fragments as android:switcher:<pager id>:<position>.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + index);
    }

    private String title(int index) {
        return ((TextView) page(index).getView().findViewById(R.id.title)).getText().toString();
    }

    private boolean shows(View view, String text) {
        // The text only has to start with the given string, so messages with appended details
        // still match. The |= operator keeps a match found in any descendant.
        boolean found = view instanceof TextView && ((TextView) view).getText().toString().startsWith(text);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found |= shows(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    @Test
    public void tutorialThenLoginPageOrProfile() throws Exception {
        openFromMainScreen();
        // With no one signed in there are four pages: three tutorial pages and then the login
        // page.
        assertEquals(4, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(activity.getString(R.string.create_profile_tut1_title), title(0));
        assertEquals(activity.getString(R.string.create_profile_tut2_title), title(1));
        assertEquals(activity.getString(R.string.create_profile_tut3_title), title(2));
        // The last tutorial page has no action button here, because the login page follows it.
        assertEquals(View.GONE, page(2).getView().findViewById(R.id.action).getVisibility());
        assertTrue(page(3) instanceof LoginFragment);

        // signed in, the tutorial ends with the way to the profile
        controller.pause().stop().destroy();
        signIn("AndroidDevice", "pierreader", "dev-onboarding");
        // Clearing the seen flag makes the profile action open the onboarding again, even though
        // someone is now signed in.
        SharedPreference.writeBoolean("seen_up_tut", false);
        openFromMainScreen();
        // When signed in, the login page is left out and three pages remain.
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
        page(2).getView().findViewById(R.id.action).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("pierreader", profile.getStringExtra("bundle_display_name"));
        // Opening the profile also finishes the onboarding.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void twitterSignInAfterTheTermsOpensTheProfile() throws Exception {
        openFromMainScreen();
        View login = page(3).getView();
        // The number of login requests so far is recorded, so the test can prove that exactly one
        // more is sent.
        int logins = server().requests("comments/login").size();
        login.findViewById(R.id.login_twitter_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Without the terms checkbox ticked, the tap only shows the terms notice and sends no
        // login.
        assertTrue(shows(activity.getWindow().getDecorView(), activity.getString(R.string.please_agree_tos)));
        // the notice goes first: a snackbar queued behind a showing one is held weakly, and a GC drops it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // Ticking the checkbox accepts the terms, after which the same tap signs in.
        login.findViewById(R.id.checkbox).performClick();
        login.findViewById(R.id.login_twitter_container).performClick();
        waitUntil(() -> "Twitter".equals(CommentsManager.getNetworkName()));
        // Exactly one login request follows the accepted tap, and the rejected tap before it sent
        // none.
        assertEquals(logins + 1, server().requests("comments/login").size());
        assertEquals("1000001", CommentsManager.getUserName());
        assertEquals("Tom Okafor", CommentsManager.getCurrentDisplayName());
        assertTrue(shows(activity.getWindow().getDecorView(), activity.getString(R.string.logged_in)));
        // The profile is started after a short delay, so the looper is advanced 600 ms before
        // checking for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("1000001", profile.getStringExtra("bundle_username"));
    }

    @Test
    public void googleSignsInAndABannedFacebookUserIsTold() throws Exception {
        openFromMainScreen();
        View login = page(3).getView();
        login.findViewById(R.id.checkbox).performClick();
        login.findViewById(R.id.login_google_container).performClick();
        // The Google button starts an activity for a result. Answering with its own intent as data
        // completes the sign-in.
        ShadowActivity.IntentForResult google = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(google.intent, Activity.RESULT_OK, google.intent);
        waitUntil(() -> "Google".equals(CommentsManager.getNetworkName()));
        // The account id must be the one the server returned for the Google sign-in.
        assertEquals("100000000000000000001", CommentsManager.getUserName());
        // the "logged in" notice goes first, so that the banned one is not queued behind it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // Facebook's login activity answers with the token of a user the server has banned (the SDK's
        // attribution lookup finds no Play Services here)
        shadowOf(activity.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // The Facebook button starts the SDK's login activity, which is answered by hand below.
        login.findViewById(R.id.login_facebook_container).performClick();
        ShadowActivity.IntentForResult facebook = shadowOf(activity).getNextStartedActivityForResult();
        // The SDK's result factory is private and needs the original request, so it is fetched
        // from the started intent and called by reflection.
        Parcelable request = facebook.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        AccessToken token = new AccessToken("fb-token-lea", "100000000000000", "10004",
                Collections.singleton("public_profile"), null, null, null, null);
        // The result is wrapped under the extra key the SDK reads back in onActivityResult.
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, token));
        shadowOf(activity).receiveResult(facebook.intent, Activity.RESULT_OK, data);
        // Formatting the banned message with an empty argument and trimming it leaves its fixed
        // text, which is then matched as a prefix.
        waitUntil(() -> shows(activity.getWindow().getDecorView(), activity.getString(R.string.banned, "").trim()));
        // The server must have received a login request carrying the Facebook token.
        assertTrue(server().requests("comments/login").stream().anyMatch(r -> r.get("body").contains("fb-token-lea")));
        // The rejected Facebook login leaves the earlier Google session in place.
        assertEquals("Google", CommentsManager.getNetworkName());
    }
}
