package com.elnovik.grow.userprofile.infeeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.TestSupport;
import com.elnovik.model.Badge;
import com.elnovik.model.InFeed;
import com.elnovik.model.UserProfile;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.viewadapters.v2.SummaryViewAdapter;
import com.flurry.android.FlurryAgent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InFeedItemTest {

    private static final long MIN = 60000, HOUR = 60 * MIN, DAY = 24 * HOUR;

    @After
    public void clearEvents() {
        FlurryAgent.LOGGED_EVENTS.clear();
    }

    @Test
    public void signedInUsersCardsShowInTheFeed() throws Exception {
        TestSupport.server();
        // a first session, then the user signs in; the cards come with the next session
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitUntil(() -> !feed(first).getClusters().isEmpty());
        CommentsManager.getInstance(RuntimeEnvironment.getApplication()).login("Facebook", "fb-token-maya", "");
        TestSupport.waitUntil(() -> CommentsManager.isLoggedIn() && "Facebook".equals(CommentsManager.getNetworkName()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        SummaryViewAdapter adapter = feed(main);
        // Maya's points, reading streak and upvotes cards, at every fifth place
        TestSupport.waitUntil(() -> adapter.getItems().stream().anyMatch(i -> i instanceof ReadingStreakInFeed));
        assertEquals("575\nYour reputation points", card(list, TotalPointInFeedItem.class).text.getText().toString());
        assertEquals("3 days reading streak\nRead every day for 7 days to earn 50 bonus points",
                card(list, ReadingStreakInFeed.class).text.getText().toString());
        assertTrue(FlurryAgent.LOGGED_EVENTS.stream().anyMatch(e -> e.name.equals("In-feed DE shown")
                && "TOTAL-POINTS".equals(e.parameters.get("Type"))));
    }

    /** The card of the type, scrolled to and laid out (the feed may still be changing). */
    private static InFeedItem.BaseInFeedViewHolder card(RecyclerView list, Class<?> type) throws Exception {
        RecyclerView.ViewHolder[] card = new RecyclerView.ViewHolder[1];
        TestSupport.waitUntil(() -> {
            List<Object> items = ((SummaryViewAdapter) list.getAdapter()).getItems();
            int position = 0;
            while (!type.isInstance(items.get(position))) {
                position++;
            }
            list.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            card[0] = list.findViewHolderForAdapterPosition(position);
            return type.isInstance(items.get(position)) && card[0] instanceof InFeedItem.BaseInFeedViewHolder;
        });
        return (InFeedItem.BaseInFeedViewHolder) card[0];
    }

    @Test
    public void cardsShowByTheirRules() {
        long now = System.currentTimeMillis();
        UserProfile profile = new UserProfile();
        profile.totalPoints = 50;
        profile.readingPoints = 150;
        profile.commentingPoints = 20;
        TotalPointInFeedItem points = new TotalPointInFeedItem(profile, new InFeed(InFeed.TYPE_TOTAL_POINTS));
        assertFalse(points.canBeShown());
        profile.totalPoints = 51;
        assertTrue(points.canBeShown());
        // seen: kept for 5 minutes, then away for 12 hours
        SharedPreference.writeLong(points.impKey(), now - 4 * MIN);
        assertTrue(points.canBeShown());
        SharedPreference.writeLong(points.impKey(), now - 11 * HOUR);
        assertFalse(points.canBeShown());
        SharedPreference.writeLong(points.impKey(), now - 13 * HOUR);
        assertTrue(points.canBeShown());

        // the next badge is the one least far to its next level among those that show points
        Badge reader = badge(Badge.TYPE_READER, "world", 100, 200);
        Badge commenter = badge(Badge.TYPE_COMMENTER, null, 0, 100);
        Badge dusty = badge(Badge.TYPE_EDITOR, null, 0, 100);
        dusty.dusty = true;
        profile.badges = new ArrayList<>(Arrays.asList(reader, commenter, dusty));
        assertEquals(commenter, InFeedItem.getNextUpdateBadge(profile));
        profile.commentingPoints = 90;
        assertEquals(reader, InFeedItem.getNextUpdateBadge(profile));
        profile.badges = new ArrayList<>(Arrays.asList(dusty, badge(Badge.TYPE_READER, "mundo", 100, 200)));
        assertNull(InFeedItem.getNextUpdateBadge(profile));
        InFeed next = new InFeed(InFeed.TYPE_NEXT_BADGE);
        assertFalse(new NextBadgeInFeedItem(profile, next, InFeedItem.getNextUpdateBadge(profile)).canBeShown());
        assertTrue(new NextBadgeInFeedItem(profile, next, reader).canBeShown());

        // the reading streak shows once a day
        ReadingStreakInFeed streak = new ReadingStreakInFeed(profile, new InFeed(InFeed.TYPE_READING_IN_PROGRESS));
        assertTrue(streak.canBeShown());
        SharedPreference.writeLong(streak.impKey(), now - 7 * DAY);
        assertFalse(streak.canBeShown());
        SharedPreference.writeLong(streak.impKey(), now - DAY);
        assertTrue(streak.canBeShown());

        // the server's in-feed types and the cards they make
        List<Class<?>> made = new ArrayList<>();
        for (String type : Arrays.asList(InFeed.TYPE_UPVOTES, InFeed.TYPE_TAGGING, InFeed.TYPE_READING_COMPLETE, "OTHER")) {
            InFeedItem item = InFeedItem.create(profile, new InFeed(type));
            made.add(item == null ? null : item.getClass());
        }
        assertEquals(Arrays.asList(UpvotesInFeedItem.class, TaggingInFeedItem.class, ReadingStreakCompleteFeedItem.class, null), made);
    }

    private static SummaryViewAdapter feed(MainActivity main) {
        return (SummaryViewAdapter) ((RecyclerView) main.findViewById(R.id.recycler_view)).getAdapter();
    }

    private static Badge badge(String type, String subsystem, int ownedLevelPoints, int nextLevelPoints) {
        Badge badge = new Badge();
        badge.badgeType = type;
        badge.subsystem = subsystem;
        badge.ownedLevel = 1;
        badge.totalPointForOwnedLevel = ownedLevelPoints;
        badge.totalPointsForNextLevel = nextLevelPoints;
        return badge;
    }
}
