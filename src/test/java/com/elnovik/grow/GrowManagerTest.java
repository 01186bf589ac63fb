/*
 * Robolectric tests of the grow cards mixed into the feed. One test starts a real main screen in
 * its fifth session and taps the rate-us card until it sends the user to the store. The other sets
 * stored session counts and impression times directly and checks when the rate-us and +1 cards may
 * show. Both tests share the SharedPreference store and FlurryAgent's static event list.
 */
package com.elnovik.grow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.elnovik.*;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.viewadapters.v2.SummaryViewAdapter;
import com.flurry.android.FlurryAgent;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GrowManagerTest {

    /**
     * Milliseconds in one day, used to place impression times whole days before now.
     */
    private static final long DAY = 86400000L;

    @After
    public void clearEvents() {
        // LOGGED_EVENTS is static and outlives a test, so clearing it stops one test's events from
        // satisfying another test's anyMatch.
        FlurryAgent.LOGGED_EVENTS.clear();
    }

    @Test
    public void rateUsCardShowsInTheFifthSessionAndSendsToTheStore() throws Exception {
        TestSupport.server();
        // With 4 stored, the session begun by this activity is meant to be the fifth; the second
        // test shows 4 is refused and 5 allowed.
        SharedPreference.writeInteger("session_count", 4);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        SummaryViewAdapter adapter = (SummaryViewAdapter) list.getAdapter();
        // The one-element array lets the lambda hand the found holder out, since a lambda may only
        // capture effectively final locals.
        RecyclerView.ViewHolder[] found = new RecyclerView.ViewHolder[1];
        TestSupport.waitUntil(() -> {
            // position is -1 while no RateUsItem is in the list yet; Math.max keeps the scroll
            // request at a valid index meanwhile.
            int position = adapter.getItems().indexOf(adapter.getItems().stream()
                    .filter(i -> i instanceof RateUsItem).findFirst().orElse(null));
            list.scrollToPosition(Math.max(position, 0));
            // Advancing the main looper 100 ms lets the scroll, layout and posted work run before
            // the holder is looked up.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            found[0] = list.findViewHolderForAdapterPosition(position);
            // The item at the position is checked as well as the holder, since the feed may change
            // between the scroll and the lookup.
            return found[0] instanceof RateUsItem.ViewHolder && adapter.getItems().get(position) instanceof RateUsItem;
        });
        RateUsItem.ViewHolder card = (RateUsItem.ViewHolder) found[0];
        assertEquals("Enjoying ElnoVik?", card.title.getText().toString());

        // The first tap on the right action swaps the question for the rating request; the second
        // tap starts the store intent.
        card.rightAction.performClick();
        assertEquals("Would you mind rating us?", card.title.getText().toString());
        card.rightAction.performClick();
        // Robolectric records started activities instead of launching them, and
        // getNextStartedActivity hands back that intent.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://market.android.com/details?id=com.elnovik", store.getDataString());
        assertTrue(FlurryAgent.LOGGED_EVENTS.stream().anyMatch(e -> e.name.equals("Rate us item engaged")
                && "Rate us".equals(e.parameters.get("Type"))));
        // A new instance refuses to show after engagement, so the engaged state lives in storage,
        // not in the card object.
        assertFalse(new RateUsItem().canBeShown());
    }

    @Test
    public void rateUsAndPlusOneShowByTheirRules() {
        long now = System.currentTimeMillis();
        RateUsItem rateUs = new RateUsItem();
        GPlusItem plusOne = new GPlusItem();
        // Stored 3, so the two increments below give 4 (refused) and 5 (allowed).
        SharedPreference.writeInteger("session_count", 3);
        GrowManager.incSessionCount();
        assertFalse(rateUs.canBeShown());
        GrowManager.incSessionCount();
        assertTrue(rateUs.canBeShown());
        // once seen: kept for 5 minutes, then away until 7 days have passed
        SharedPreference.writeLong(rateUs.impKey(), now - 4 * 60000);
        assertTrue(rateUs.canBeShown());
        SharedPreference.writeLong(rateUs.impKey(), now - 6 * DAY);
        assertFalse(rateUs.canBeShown());
        // 8 days is past the 7-day wait, so the card is eligible again when the next session
        // starts.
        SharedPreference.writeLong(rateUs.impKey(), now - 8 * DAY);
        // a removed card is away until the next session
        GrowManager.removeItem(RateUsItem.class);
        assertTrue(GrowManager.getGrowItems().isEmpty());
        GrowManager.incSessionCount();
        assertEquals(RateUsItem.class, GrowManager.getGrowItems().get(0).getClass());

        // +1 follows rate us engaged and seen more than 7 days ago, itself unseen for 7 days
        assertFalse(plusOne.canBeShown());
        SharedPreference.writeBoolean(rateUs.engKey(), true);
        assertTrue(plusOne.canBeShown());
        SharedPreference.writeLong(rateUs.impKey(), now - 6 * DAY);
        assertFalse(plusOne.canBeShown());
        SharedPreference.writeLong(rateUs.impKey(), now - 8 * DAY);
        SharedPreference.writeLong(plusOne.impKey(), now - 3 * DAY);
        assertFalse(plusOne.canBeShown());
        SharedPreference.writeLong(plusOne.impKey(), now - 8 * DAY);
        // With rate-us engaged and seen 8 days ago, and +1's own impression 8 days old, +1 heads
        // the list from getGrowItems.
        assertEquals(GPlusItem.class, GrowManager.getGrowItems().get(0).getClass());
    }
}
