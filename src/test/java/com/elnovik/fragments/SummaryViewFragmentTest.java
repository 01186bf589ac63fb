/*
 * Tests of the main feed's pages for the perspectives 0, 24 and 168. They check blocking, paging,
 * refresh, ad placement, empty texts, recreation and tab order against the test server's fixed
 * stories. Static helpers are shared with other tests: page finds a page, ids renders its cards as
 * text, since counts server request paths after a mark, and setTopic stores a topic's follow or
 * block state. The tests compare card ids and request counts to show what was fetched or reused,
 * and they restore persistent settings in finally blocks.
 */
package com.elnovik.fragments;

import static com.elnovik.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.TestSupport;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.model.Clusters;
import com.elnovik.model.Topic;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.viewadapters.v2.SummaryViewAdapter;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SummaryViewFragmentTest {

    /** The main screen's feed page of a perspective (0, 24, 168), or its single feed. */
    public static SummaryViewFragment page(MainActivity activity, int perspective) {
        // When the container holds a feed directly, as a single feed does, that feed is returned
        // whatever perspective is asked for.
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        if (shown instanceof SummaryViewFragment) {
            return (SummaryViewFragment) shown;
        }
        for (Fragment f : shown.getChildFragmentManager().getFragments()) {
            // Pages whose view is not created yet are skipped. null comes back when no page with a
            // view matches.
            if (f instanceof SummaryViewFragment && f.getArguments().getInt("selected_perspective") == perspective
                    && f.getView() != null) {
                return (SummaryViewFragment) f;
            }
        }
        return null;
    }

    /** The page's cards: cluster ids, "id/item id" where another than the first item is shown. */
    public static String ids(MainActivity activity, int perspective) {
        SummaryViewFragment f = page(activity, perspective);
        StringBuilder ids = new StringBuilder();
        // A missing page or adapter gives an empty string rather than an exception, so waitUntil
        // can poll before the page exists.
        for (Clusters c : f == null || f.adapter == null ? java.util.Collections.<Clusters>emptyList() : f.adapter.getClusters()) {
            ids.append(ids.length() == 0 ? "" : " ").append(c.getClusterID());
            // The check compares references: a suffix appears only when the shown item is not the
            // first related object. For example, "1002/50022" means cluster 1002 shows item 50022.
            if (c.getShowedItem() != c.getRelatedItems().get(0)) {
                ids.append('/').append(c.getShowedItem().getItemID());
            }
        }
        return ids.toString();
    }

    /** The number of server requests after the first mark ones whose path holds the part. */
    public static int since(int mark, String part) {
        List<Map<String, String>> all = TestSupport.server().requests();
        int found = 0;
        // Requests before the mark are skipped. With a mark of 3 and 5 requests, only the last 2
        // are checked.
        for (Map<String, String> request : all.subList(mark, all.size())) {
            // A substring match, so the part may sit anywhere in the path.
            found += request.get("path").contains(part) ? 1 : 0;
        }
        return found;
    }

    /** Stores a topic's type: 0 followed, 1 blocked, -1 neither. */
    public static void setTopic(String name, int type) {
        Topic topic = new Topic();
        topic.setTopicName(name);
        topic.setTopicType(type);
        TopicDBAdapter.getInstance(RuntimeEnvironment.getApplication()).updateOrInsert(topic);
    }

    @Test
    public void feedOfEachRangeLeavesOutBlockedLoadsMoreAndRefreshes() throws Exception {
        // The mark keeps requests made by earlier tests out of the counts.
        int mark = TestSupport.server().requests().size();
        setTopic("Sports", 1);
        SourceDBAdapter.getInstance(RuntimeEnvironment.getApplication()).addBlockedSource("Tech Ledger");
        try {
            final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The test waits until all three ranges show cards before comparing them.
            waitUntil(() -> !ids(a, 0).isEmpty() && !ids(a, 24).isEmpty() && !ids(a, 168).isEmpty());
            // Sports and the stories of Tech Ledger alone are left out; 1002 shows its other source
            assertEquals("1001 1002/50022 1004 1006 1008", ids(a, 0));
            // The 24-hour range lacks 1008, which the latest range shows.
            assertEquals("1001 1002/50022 1004 1006", ids(a, 24));
            // The week range is fetched once, at offset 0 with 10 stories.
            assertEquals(1, since(mark, "/get_mixed_summary_global/168/All%20Topics/0/10"));
            final SummaryViewFragment latest = page(a, 0);
            TextView title = (TextView) latest.recyclerView.getChildAt(0).findViewById(R.id.title);
            assertEquals("Harbour cities sign a shared flood defence pact", title.getText().toString());

            // more on scroll: the next page starts after the 10 stories fetched, blocked ones included
            latest.recyclerView.scrollBy(0, 100000);
            // Two more shown stories after the first page's five make seven.
            waitUntil(() -> latest.adapter.getClusters().size() == 7);
            // The offset is 10, not 5: the next page starts after all fetched stories, including
            // the blocked ones that were hidden.
            assertEquals(1, since(mark, "/get_mixed_summary_global/0/All%20Topics/10/25"));
            assertEquals("1001 1002/50022 1004 1006 1008 1011 1012", ids(a, 0));

            // pull to refresh loads the first page again
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(latest.mSwipeToRefresh)).onRefresh();
            // The refresh replaces the seven cards with the first page's five, and the wait also
            // needs the spinner to stop.
            waitUntil(() -> latest.adapter.getClusters().size() == 5 && !latest.mSwipeToRefresh.isRefreshing());
            // The first-page request has now been made twice, once by the first load and once by
            // the refresh.
            assertEquals(2, since(mark, "/get_mixed_summary_global/0/All%20Topics/0/10"));
        } finally {
            // -1 marks the topic neither followed nor blocked, so later tests see Sports again.
            setTopic("Sports", -1);
            SourceDBAdapter.getInstance(RuntimeEnvironment.getApplication()).removeBlockedSource("Tech Ledger");
        }
    }

    @Test
    public void adsPlacedAgainAfterFilteringAreAnnouncedToTheList() throws Exception {
        TestSupport.server();
        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> !ids(a, 0).isEmpty());
        final SummaryViewAdapter adapter = page(a, 0).adapter;
        // A one-element array lets the observer update the count from inside the anonymous class.
        // It starts at the current count.
        final int[] announced = {adapter.getItemCount()};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            // onChanged resets the count to the real total, and inserts and removals adjust it. A
            // change made without a notice leaves it different from getItemCount.
            @Override public void onChanged() { announced[0] = adapter.getItemCount(); }
            @Override public void onItemRangeInserted(int start, int count) { announced[0] += count; }
            @Override public void onItemRangeRemoved(int start, int count) { announced[0] -= count; }
        });
        adapter.filterBlockedSources();
        assertTrue(adapter.getItems().stream().anyMatch(item -> item instanceof NativeAdItem));
        // The total built from notifications must equal the adapter's real count after ads are
        // placed again.
        assertEquals(adapter.getItemCount(), announced[0]);
    }

    /** Selects the topic and gives the text shown in place of the feed. */
    static String emptyText(final MainActivity a, final String topic) throws Exception {
        a.onTopicSelected(topic);
        // The test waits both for the page to take the new topic and for its empty view to show,
        // so the text is not read from the previous topic.
        waitUntil(() -> page(a, 0).mSelectedTopic.equals(topic) && page(a, 0).mEmpty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page(a, 0).recyclerView.getVisibility());
        return page(a, 0).mEmptyText.getText().toString();
    }

    @Test
    public void emptyTopicMyNewsWithoutTopicsAndOfflineShowTheirTexts() throws Exception {
        int mark = TestSupport.server().requests().size();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("No stories about Weather yet", emptyText(a, "Weather"));
        assertEquals("You have not chosen any topics yet", emptyText(a, "My News"));
        // Only the My News empty state is checked for its action button.
        assertEquals(View.VISIBLE, page(a, 0).mEmptyAction.getVisibility());
        // With no chosen topics, My News makes no server request.
        assertEquals(0, since(mark, "get_my_news_global/0/0/10/.json"));

        // A null active network makes the app see itself as offline.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("The server took too long to answer. Pull to try again.", emptyText(a, "World"));
        assertEquals("Please check your internet connection", ShadowToast.getTextOfLatestToast());
        // No request for World was made while offline.
        assertEquals(0, since(mark, "get_my_news_global/0/0/10/World"));
    }

    /** A recreated main screen shows the stories kept by DataManager, without asking the server again. */
    @Test
    public void recreatedScreenShowsTheStoredStories() throws Exception {
        int mark = TestSupport.server().requests().size();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity first = controller.get();
        waitUntil(() -> !ids(first, 0).isEmpty() && !ids(first, 168).isEmpty());
        String shown = ids(first, 0);
        // Counts the feed requests of the first activity, for comparison after the recreation.
        int requests = since(mark, "get_mixed_summary_global");

        // The same controller recreates the activity, as a configuration change does.
        final MainActivity second = controller.recreate().get();
        waitUntil(() -> !ids(second, 0).isEmpty());
        assertEquals(shown, ids(second, 0));
        // An unchanged count shows the second screen took its stories from memory.
        assertEquals(requests, since(mark, "get_mixed_summary_global"));
    }

    /** Hebrew build: the tabs run week, day, latest; the first tab is the week range when kept. */
    @Test
    public void hebrewTabsKeepTheirRange() {
        ElnoVikApplication app = (ElnoVikApplication) RuntimeEnvironment.getApplication();
        // The flag lives on the shared application config, so finally turns it off for later
        // tests.
        app.config.hebrewApp = true;
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            ViewPager pager = (ViewPager) controller.get().findViewById(R.id.pager);
            // In the Hebrew order, tab 0 is the week range.
            pager.setCurrentItem(0);
            controller.pause();
            // Pausing stores the chosen range. 168 is 7 × 24 hours, the week.
            assertEquals(168, SharedPreference.readInteger("latest_perspective", -1));
        } finally {
            app.config.hebrewApp = false;
        }
    }
}
