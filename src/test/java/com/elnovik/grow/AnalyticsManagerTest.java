/*
 * Tests that analytics events reach both Flurry and Amplitude. The Flurry side is read from
 * FlurryAgent.LOGGED_EVENTS, a static list of logged events that is cleared before and after each
 * test. The Amplitude side is read through reflection from Amplitude's store of unsent events, by
 * counting rows whose JSON text contains a fragment. That store is not cleared between tests, so
 * counts are taken first and compared with later counts.
 */
package com.elnovik.grow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.amplitude.api.*;
import com.elnovik.*;
import com.elnovik.viewadapters.v2.SummaryViewAdapter;
import com.flurry.android.FlurryAgent;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {

    @Before
    @After
    public void clearEvents() {
        FlurryAgent.LOGGED_EVENTS.clear();
    }

    @Test
    public void eventsUserPropertiesAndSessionsReachFlurryAndAmplitude() throws Exception {
        TestSupport.server();
        SQLiteOpenHelper store = amplitudeStore();
        // Baseline counts, since rows from earlier tests may still be in the store.
        int viewed = stored(store, "events", "Summary viewed"), sessions = stored(store, "events", "30 Seconds session");
        int properties = stored(store, "identifys", "Skip to site enabled\":true");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        TestSupport.waitUntil(() -> !((SummaryViewAdapter) list.getAdapter()).getClusters().isEmpty());
        // Wait for the summary-viewed event with the All News topic, which logs once the feed has
        // cards.
        TestSupport.waitUntil(() -> FlurryAgent.LOGGED_EVENTS.stream().anyMatch(e -> e.name.equals("Summary viewed")
                && "All News".equals(e.parameters.get("Topic"))));

        // a user property: skip to site turned on in the settings
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // Idling opens the settings screen before the toggle is looked up and clicked.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.toggleSwitchSkipToSite).performClick();

        // the session's summary, 30 s in
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // After 31 s of looper time, the session summary must carry the ad impressions parameter.
        assertTrue(FlurryAgent.LOGGED_EVENTS.stream().anyMatch(e -> e.name.equals("30 Seconds session")
                && e.parameters.containsKey("Total ad impressions")));
        // Amplitude writes its rows asynchronously, so the test polls until each of the three
        // counts has grown.
        TestSupport.waitUntil(() -> stored(store, "events", "Summary viewed") > viewed
                && stored(store, "events", "30 Seconds session") > sessions
                && stored(store, "identifys", "Skip to site enabled\":true") > properties);

        // the next session: a feed scroll, not its layout, is logged once; the app sent to the background within 30 s
        // has no summary
        FlurryAgent.LOGGED_EVENTS.clear();
        // A new main activity starts the next session.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView feed = (RecyclerView) next.findViewById(R.id.recycler_view);
        TestSupport.waitUntil(() -> !((SummaryViewAdapter) feed.getAdapter()).getClusters().isEmpty());
        // Idling lets the feed's layout settle. The zero count then shows that layout alone logs
        // no scroll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, scrollEvents());
        feed.scrollBy(0, 1500);
        // Two scrolls still give only one scroll event per session.
        feed.scrollBy(0, 1500);
        // TRIM_MEMORY_UI_HIDDEN sends the app to the background before 30 s have passed.
        next.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(1, scrollEvents());
        // Because the app was backgrounded early, no session summary is logged even after 31 s.
        assertFalse(FlurryAgent.LOGGED_EVENTS.stream().anyMatch(e -> e.name.equals("30 Seconds session")));
    }

    private static long scrollEvents() {
        return FlurryAgent.LOGGED_EVENTS.stream().filter(e -> e.name.equals("User scrolled a bit in this session")).count();
    }

    @Test
    public void revenueNeedsANumberAndOutOfSessionEventsHaveNoSession() throws Exception {
        SQLiteOpenHelper store = amplitudeStore();
        int revenues = stored(store, "events", "\"productId\":\"ads_removal_test\"");
        // "free" is not a number, so only the 1.99 call adds a revenue row: the baseline plus one.
        AnalyticsManager.logRevenue("ads_removal_test", "free");
        AnalyticsManager.logRevenue("ads_removal_test", "1.99");
        AnalyticsManager.logOutOfSession("Widget is enabled", EventParameter.from("value", true));
        TestSupport.waitUntil(() -> stored(store, "events", "Widget is enabled") > 0);
        assertEquals(revenues + 1, stored(store, "events", "\"productId\":\"ads_removal_test\",\"quantity\":1,\"price\":1.99"));
        // The % inside the text is a LIKE wildcard, so anything may come between the event type
        // and a session id of -1.
        assertTrue(stored(store, "events", "\"event_type\":\"Widget is enabled\"%\"session_id\":-1") > 0);
        assertTrue(FlurryAgent.LOGGED_EVENTS.stream().anyMatch(e -> e.name.equals("Widget is enabled")));
    }

    /** Amplitude's own store of the events it has not uploaded yet. */
    private static SQLiteOpenHelper amplitudeStore() throws Exception {
        // The helper is private in AmplitudeClient, so it is read through reflection.
        Field db = AmplitudeClient.class.getDeclaredField("dbHelper");
        db.setAccessible(true);
        return (SQLiteOpenHelper) db.get(Amplitude.getInstance());
    }

    /** Rows of the table holding the text; Amplitude's own methods hold the store's lock too. */
    private static int stored(SQLiteOpenHelper store, String table, String text) {
        synchronized (store) {
            // The text is bound as a LIKE argument inside % signs, and try-with-resources closes
            // the cursor after counting.
            try (Cursor rows = store.getReadableDatabase().query(table, new String[]{"event"}, "event LIKE ?",
                    new String[]{"%" + text + "%"}, null, null, null)) {
                return rows.getCount();
            }
        }
    }
}
