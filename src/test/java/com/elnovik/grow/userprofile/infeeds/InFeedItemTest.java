/*
 * Robolectric tests of the profile cards shown in the feed to a signed-in user. One run signs in
 * through CommentsManager against the stub server and reads the total-points and reading-streak
 * cards from the next session's feed. Unit checks build a UserProfile by hand to test canBeShown
 * windows, the choice of next badge, and InFeedItem.create for an unknown type. Impression times
 * stored in SharedPreference drive the windows.
 */
package com.elnovik.grow.userprofile.infeeds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.elnovik.*;
import com.elnovik.model.*;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.viewadapters.v2.SummaryViewAdapter;
import com.flurry.android.FlurryAgent;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class InFeedItemTest {

    /**
     * Millisecond units for placing impression times minutes, hours or days before now.
     */
    private static final long MIN = 60000, HOUR = 60 * MIN, DAY = 24 * HOUR;

    @After
    public void clearEvents() {
        // FlurryAgent's event list is static, so it is emptied after each test.
        FlurryAgent.LOGGED_EVENTS.clear();
    }

    @Test
    public void signedInUsersCardsShowInTheFeed() throws Exception {
        TestSupport.server();
        // a first session, then the user signs in; the cards come with the next session
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for the first feed lets the first session finish loading before the sign-in.
        TestSupport.waitUntil(() -> !feed(first).getClusters().isEmpty());
        CommentsManager.getInstance(RuntimeEnvironment.getApplication()).login("Facebook", "fb-token-maya", "");
        // The login completes asynchronously, so the wait checks both the signed-in flag and the
        // network name.
        TestSupport.waitUntil(() -> CommentsManager.isLoggedIn() && "Facebook".equals(CommentsManager.getNetworkName()));
        // A second activity stands for the next session, the one that carries the cards.
        RecyclerView list = (RecyclerView) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.recycler_view);
        assertEquals("575\nYour reputation points", card(list, TotalPointInFeedItem.class).text.getText().toString());
        assertEquals("3 days reading streak\nRead every day for 7 days to earn 50 bonus points",
                card(list, ReadingStreakInFeed.class).text.getText().toString());
        // A shown event of type TOTAL-POINTS shows the card reported its impression to Flurry.
        assertTrue(FlurryAgent.LOGGED_EVENTS.stream().anyMatch(e -> e.name.equals("In-feed DE shown")
                && "TOTAL-POINTS".equals(e.parameters.get("Type"))));
    }

    @Test
    public void cardsShowByTheirRules() {
        long now = System.currentTimeMillis();
        UserProfile profile = new UserProfile();
        profile.totalPoints = 50;
        profile.readingPoints = 150;
        TotalPointInFeedItem points = new TotalPointInFeedItem(profile, new InFeed(InFeed.TYPE_TOTAL_POINTS));
        // 50 total points are refused and 51 accepted, so the card needs more than 50.
        assertFalse(points.canBeShown());
        profile.totalPoints = 51;
        assertTrue(points.canBeShown());
        // once seen: kept for 5 minutes, then away for 12 hours
        SharedPreference.writeLong(points.impKey(), now - 4 * MIN);
        assertTrue(points.canBeShown());
        // 11 hours after an impression the card is hidden; at 13 hours it shows again.
        SharedPreference.writeLong(points.impKey(), now - 11 * HOUR);
        assertFalse(points.canBeShown());
        SharedPreference.writeLong(points.impKey(), now - 13 * HOUR);
        assertTrue(points.canBeShown());

        // the next badge: of those showing points, the one least far to its next level
        Badge reader = badge(Badge.TYPE_READER, "world", 100, 200);
        Badge commenter = badge(Badge.TYPE_COMMENTER, null, 0, 100);
        profile.badges = new ArrayList<>(Arrays.asList(reader, commenter));
        assertEquals(commenter, InFeedItem.getNextUpdateBadge(profile));
        profile.commentingPoints = 90;
        assertEquals(reader, InFeedItem.getNextUpdateBadge(profile));
        // a dusty badge or one of another edition shows no points: no next badge card
        commenter.dusty = true;
        profile.badges = new ArrayList<>(Arrays.asList(commenter, badge(Badge.TYPE_READER, "mundo", 100, 200)));
        // Neither badge in the new list is eligible, so the card built from getNextUpdateBadge's
        // result refuses to show.
        assertFalse(new NextBadgeInFeedItem(profile, new InFeed(InFeed.TYPE_NEXT_BADGE), InFeedItem.getNextUpdateBadge(profile)).canBeShown());

        // the reading streak shows once a day
        ReadingStreakInFeed streak = new ReadingStreakInFeed(profile, new InFeed(InFeed.TYPE_READING_IN_PROGRESS));
        SharedPreference.writeLong(streak.impKey(), now - 7 * DAY);
        assertFalse(streak.canBeShown());
        SharedPreference.writeLong(streak.impKey(), now - DAY);
        assertTrue(streak.canBeShown());
        // create returns null for a type it does not know, here "OTHER".
        assertNull(InFeedItem.create(profile, new InFeed("OTHER")));
    }

    /** The card of the type, scrolled to and laid out (the feed may still change). */
    private static InFeedItem.BaseInFeedViewHolder card(RecyclerView list, Class<?> type) throws Exception {
        // One-element array so the lambda can pass the found holder out.
        RecyclerView.ViewHolder[] card = new RecyclerView.ViewHolder[1];
        TestSupport.waitUntil(() -> {
            List<Object> items = ((SummaryViewAdapter) list.getAdapter()).getItems();
            // indexOf(null) gives -1 while no item of the type is in the list; Math.max keeps the
            // scroll request at a valid index.
            int position = items.indexOf(items.stream().filter(type::isInstance).findFirst().orElse(null));
            list.scrollToPosition(Math.max(position, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            card[0] = list.findViewHolderForAdapterPosition(position);
            // The item's type is checked as well as the holder, since the list may change between
            // the scroll and the lookup.
            return card[0] instanceof InFeedItem.BaseInFeedViewHolder && type.isInstance(items.get(position));
        });
        return (InFeedItem.BaseInFeedViewHolder) card[0];
    }

    private static SummaryViewAdapter feed(MainActivity main) {
        return (SummaryViewAdapter) ((RecyclerView) main.findViewById(R.id.recycler_view)).getAdapter();
    }

    private static Badge badge(String type, String subsystem, int ownedLevelPoints, int nextLevelPoints) {
        // Each badge is given owned level 1; the two point totals are the owned level's and the
        // next level's thresholds.
        Badge badge = new Badge();
        badge.badgeType = type;
        badge.subsystem = subsystem;
        badge.ownedLevel = 1;
        badge.totalPointForOwnedLevel = ownedLevelPoints;
        badge.totalPointsForNextLevel = nextLevelPoints;
        return badge;
    }
}
