/*
 * Robolectric tests of the profile screen. They sign in through the comments manager, open the
 * profile from the main screen's menu, and read the profile's page fragments and views to check
 * what the test server's profile data puts on screen. Sign-in state is reset before and after each
 * test, and Glide's singletons are dropped after each test, so neither carries into the next test.
 * The helper page finds a page fragment by class, texts gathers visible text in view order, and
 * badgeBitmaps gathers the bitmaps inside badge drawables. The other tests build the badges page,
 * the engagements adapter and the badge layers on their own, without the profile screen.
 */
package com.elnovik;

import static com.elnovik.TestSupport.server;
import static com.elnovik.TestSupport.waitUntil;
import static com.elnovik.social.CommentsManagerTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.elnovik.grow.userprofile.BadgesFragment;
import com.elnovik.grow.userprofile.PointsBreakDownFragment;
import com.elnovik.grow.userprofile.UserProfileNotificationsFragment;
import com.elnovik.model.Badge;
import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserEngagementsDetails;
import com.elnovik.model.UserProfile;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.CommentsManagerTest;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.ViewUtils;
import com.elnovik.viewadapters.UserProfileEngagementsAdapter;
import com.elnovik.viewadapters.UserProfileEngagementsAdapter.EngagementViewHolder;
import com.elnovik.views.BadgeDrawable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

/** The signed-in user's profile, engagements and badges load from the server and show. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest {

    /**
     * Set only by openOwnProfile, so it stays null in the tests that build their views directly.
     */
    private UserProfileActivity activity;

    /**
     * Runs both before and after each test, so sign-in state is cleared whether it was left by an
     * earlier test class or by this one.
     */
    @Before
    @After
    public void clean() throws Exception {
        CommentsManagerTest.reset();
    }

    /**
     * Glide and its manager of the application's loads outlive the test's application: a badge load that the looper's
     * reset leaves unfinished would hold its picture's key in the next test, whose application makes Glide again.
     */
    @After
    public void dropGlide() throws Exception {
        // The static instance field is nulled through reflection, so the next Glide.get builds a
        // new instance bound to the current test's application.
        Field glide = Glide.class.getDeclaredField("glide");
        glide.setAccessible(true);
        glide.set(null, null);
        // applicationManager is an instance field of the retriever singleton, so it is cleared on
        // the object that RequestManagerRetriever.get returns.
        Field manager = RequestManagerRetriever.class.getDeclaredField("applicationManager");
        manager.setAccessible(true);
        manager.set(RequestManagerRetriever.get(), null);
    }

    /** Signs in for comments, then opens the own profile from the main screen (the onboarding was seen). */
    private void openOwnProfile(String network, String token, String androidId) throws Exception {
        signIn(network, token, androidId);
        // The flag is written before any activity is built, so the profile opens with the
        // onboarding already marked seen.
        SharedPreference.writeBoolean("seen_up_tut", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Under Robolectric the menu action only records the intent it starts. That intent then
        // builds the profile activity, so the profile gets the same extras the main screen gives
        // it.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_profile));
        Intent intent = shadowOf(main).getNextStartedActivity();
        activity = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
    }

    /**
     * Returns the first top-level fragment of the given class. If there is none it throws an
     * AssertionError naming the class, so a missing page fails with its name rather than with a
     * NullPointerException later.
     */
    private <T extends Fragment> T page(Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName());
    }

    /**
     * Walks the tree depth-first in child order, adding the text of each visible TextView. Only a
     * TextView's own visibility is checked, not its parents', so a visible TextView inside a GONE
     * group is still collected.
     */
    private static void texts(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void profileEngagementsAndBadgesShow() throws Exception {
        openOwnProfile("Facebook", "fb-token-maya", "dev-profile-1");
        RecyclerView notifications = (RecyclerView) page(UserProfileNotificationsFragment.class).getView().findViewById(R.id.recycler_view);
        // The engagements arrive from the test server asynchronously, so the test polls until the
        // list has rows before it asserts anything about the screen.
        waitUntil(() -> notifications.getAdapter().getItemCount() > 0);
        assertEquals("Maya Levin", activity.getSupportActionBar().getTitle());
        // The profile request's JSON body must carry the user name that the sign-in produced.
        assertTrue(server().requests("get_personal_profile").stream().anyMatch(r -> r.get("body").contains("\"userName\":\"10001\"")));
        // the engagements of the data and those of Maya's comments, newest first
        assertTrue(notifications.getAdapter().getItemCount() >= 5);

        List<String> points = new ArrayList<>();
        texts(page(PointsBreakDownFragment.class).getView(), points);
        // Each points entry is read as "amount\nlabel". The whole list is passed as the failure
        // message, so a miss shows every text that was found.
        assertTrue(points.toString(), points.contains("420\n" + activity.getString(R.string.reading_articles)));
        assertTrue(points.contains("130\n" + activity.getString(R.string.comment_upvotes)));
        assertTrue(points.contains("25\n" + activity.getString(R.string.popular_tags)));
        // A user signed in through a network does not see the migration box. The anonymous test
        // below expects the opposite.
        assertEquals(View.GONE, page(PointsBreakDownFragment.class).getView().findViewById(R.id.migrate_container).getVisibility());

        // her badges, best first, each with the points it still needs
        List<String> badges = new ArrayList<>();
        // Only the badge container is read. Each badge gives three texts: its name, its
        // description and the points it still needs.
        texts(page(BadgesFragment.class).getView().findViewById(R.id.badge_container), badges);
        // Only the first six texts, the first two badges, are checked, so that their order and
        // their point lines are pinned down.
        assertEquals(List.of("World Scholar Silver", activity.getString(R.string.badge_win_reader_silver), activity.getString(R.string.next_update_in, 180),
                "Debater Bronze", activity.getString(R.string.badge_win_commenter_bronze), activity.getString(R.string.next_update_in, 120)),
                badges.subList(0, 6));
        // and their pictures: each badge's bitmap layers hold a bitmap
        List<Bitmap> pictures = new ArrayList<>();
        // The list is cleared on each poll because badgeBitmaps appends to it. The wait ends once
        // at least three bitmap layers exist.
        waitUntil(() -> {
            pictures.clear();
            badgeBitmaps(page(BadgesFragment.class).getView(), pictures);
            return pictures.size() >= 3;
        });
        // A null entry would mean a bitmap layer whose picture never loaded.
        assertFalse(pictures.contains(null));

        // the same data broadcast again: each badge still shows once
        Method again = UserProfileActivity.class.getDeclaredMethod("broadcastUserProfileData", ArrayList.class);
        again.setAccessible(true);
        // The private method is called by reflection with a null list as its only argument.
        again.invoke(activity, (Object) null);
        // Idling the main looper delivers the local broadcast and lets the badges page redraw.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> twice = new ArrayList<>();
        texts(page(BadgesFragment.class).getView().findViewById(R.id.badge_container), twice);
        // If the second broadcast added badge views instead of replacing them, this list would be
        // longer than the first one.
        assertEquals(badges, twice);
    }

    @Test
    public void profileBroadcastBeforeThePageHasItsViewShowsWhenTheViewComes() {
        // The host is only created here. The broadcast goes out before start, and start then
        // brings the page forward; the assertion reads the empty view only after that.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).create();
        BadgesFragment badges = new BadgesFragment();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, badges).commitNow();
        // A profile with an empty badge list must leave the page showing its empty view.
        UserProfile none = new UserProfile();
        none.badges = new ArrayList<>();
        // The action and extra names must match what the badges page listens for.
        LocalBroadcastManager.getInstance(host.get()).sendBroadcast(new Intent("EVENT_UP_DATA").putExtra("bundle_up", none));
        shadowOf(Looper.getMainLooper()).idle();
        host.start();
        assertEquals(View.VISIBLE, badges.getView().findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void replyRowAfterATaggedRowWithoutPhotoShowsItsAvatar() {
        UserProfileEngagementsAdapter adapter = new UserProfileEngagementsAdapter(RuntimeEnvironment.getApplication());
        adapter.setDisplayName("Maya Levin", true);
        ArrayList<UserEngagement> rows = new ArrayList<>();
        // Two rows are built, a tagged row and then a reply row. Both have empty details, so
        // neither has a photo.
        for (String type : new String[]{"TAGGED-AN-ITEM", "GOT-REPLIES-ON-COMMENT"}) {
            rows.add(new UserEngagement(type, 0));
            rows.get(rows.size() - 1).details = new UserEngagementsDetails();
        }
        adapter.setUserProfileData(rows, new UserProfile());
        // One holder is bound to row 0 and then to row 1, as a RecyclerView reuses holders. The
        // reply row must set its image visible again whatever the tagged row left behind.
        EngagementViewHolder holder = (EngagementViewHolder) adapter.createViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), adapter.getItemViewType(0));
        adapter.bindViewHolder(holder, 0);
        adapter.bindViewHolder(holder, 1);
        assertEquals(View.VISIBLE, holder.image.getVisibility());
    }

    @Test
    public void badgePictureKeepsToItsSizeLimit() throws Exception {
        Badge debater = new Badge();
        debater.badgeType = Badge.TYPE_COMMENTER;
        debater.ownedLevel = 1;
        // the 96 px bronze debater, limited to 40 px (layers load off the main thread)
        FutureTask<Drawable[]> layers = new FutureTask<>(() -> BadgeDrawable.layersFromBadge(RuntimeEnvironment.getApplication(), debater, null, 40, false));
        // The layers are built on a new thread. The test polls isDone, and get then returns the
        // result or rethrows the task's exception.
        new Thread(layers).start();
        waitUntil(layers::isDone);
        // The first layer's intrinsic width must fall below the 96 px source size, which shows the
        // 40 px limit was applied.
        int width = layers.get()[0].getIntrinsicWidth();
        assertTrue(String.valueOf(width), width < 96);
    }

    /** The bitmaps of the bitmap layers of the badges shown under the view, null where a layer has none. */
    private static void badgeBitmaps(View root, List<Bitmap> out) {
        ViewUtils.foreachChild((ViewGroup) root, view -> {
            // Only ImageViews that hold a BadgeDrawable are read, and only their BitmapDrawable
            // layers are added, so other layer types never appear in the list.
            if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BadgeDrawable) {
                BadgeDrawable badge = (BadgeDrawable) ((ImageView) view).getDrawable();
                for (int i = 0; i < badge.getNumberOfLayers(); i++) {
                    if (badge.getDrawable(i) instanceof BitmapDrawable) {
                        out.add(((BitmapDrawable) badge.getDrawable(i)).getBitmap());
                    }
                }
            }
        });
    }

    @Test
    public void anonymousUserMovesToANetwork() throws Exception {
        // An anonymous device sign-in, which the points page offers to migrate to a network
        // account.
        openOwnProfile("AndroidDevice", "quaysidereader", "dev-profile-2");
        PointsBreakDownFragment points = page(PointsBreakDownFragment.class);
        // the page's view is made again (as a pager or the back stack does): one migration still
        activity.getSupportFragmentManager().beginTransaction().detach(points).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(points).commitNow();
        // This view is captured once, and the later wait for GONE watches this same view.
        View migrate = points.getView().findViewById(R.id.migrate_container);
        assertEquals(View.VISIBLE, migrate.getVisibility());
        points.getView().findViewById(R.id.login_twitter_container).performClick();
        // The Twitter login completes asynchronously, so the test polls the comments manager until
        // it reports the new network.
        waitUntil(() -> "Twitter".equals(CommentsManager.getNetworkName()));
        assertEquals("1000001", CommentsManager.getUserName());
        waitUntil(() -> migrate.getVisibility() == View.GONE);
        // The pause gives any second migrate request time to reach the server before the count.
        // Exactly one request may carry the old device id.
        Thread.sleep(500);
        assertEquals(1, server().requests("comments/migrate").stream().filter(r -> r.get("body").contains("dev-profile-2")).count());
    }
}
