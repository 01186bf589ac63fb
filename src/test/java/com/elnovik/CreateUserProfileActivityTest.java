package com.elnovik;

import static com.elnovik.TestSupport.server;
import static com.elnovik.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.elnovik.fragments.LoginFragment;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.SharedPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;

/** Job 10: the profile onboarding shows the tutorial pages, then the login page or the way to the profile. */
@RunWith(RobolectricTestRunner.class)
public class CreateUserProfileActivityTest {

    @Before
    @After
    public void reset() throws Exception {
        server();
        for (Class<?> c : new Class<?>[]{CommentsManager.class, SocialManager.class, UserProfileManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    private ActivityController<CreateUserProfileActivity> controller;

    private CreateUserProfileActivity openFromMainScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_profile));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CreateUserProfileActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(CreateUserProfileActivity.class, intent).setup();
        return controller.get();
    }

    private static Fragment page(CreateUserProfileActivity activity, int index) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        pager.setCurrentItem(index);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + index);
    }

    private static String title(Fragment page) {
        return ((TextView) page.getView().findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void tutorialThenLoginPageOrProfile() throws Exception {
        CreateUserProfileActivity activity = openFromMainScreen();
        assertEquals(4, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(activity.getString(R.string.create_profile_tut1_title), title(page(activity, 0)));
        assertEquals(activity.getString(R.string.create_profile_tut2_title), title(page(activity, 1)));
        Fragment third = page(activity, 2);
        assertEquals(activity.getString(R.string.create_profile_tut3_title), title(third));
        assertEquals(View.GONE, third.getView().findViewById(R.id.action).getVisibility());
        assertTrue(page(activity, 3) instanceof LoginFragment);

        // signed in, the tutorial ends with the way to the profile
        controller.pause().stop().destroy();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-onboarding");
        SharedPreference.writeBoolean("seen_up_tut", false);
        SharedPreference.writeBoolean("comments_tos", true);
        waitUntil(CommentsManager::isLoggedInSilently);
        CommentsManager.getInstance(activity).login("AndroidDevice", "pierreader", "dev-onboarding");
        waitUntil(CommentsManager::isLoggedIn);
        activity = openFromMainScreen();
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
        View action = page(activity, 2).getView().findViewById(R.id.action);
        assertEquals(View.VISIBLE, action.getVisibility());
        action.performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("pierreader", profile.getStringExtra("bundle_display_name"));
        assertTrue(activity.isFinishing());
    }
}
