package com.elnovik.fragments;

import static com.elnovik.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.TestSupport;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.model.Clusters;
import com.elnovik.model.Topic;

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

    /** The feed page of a perspective (0, 24, 168) on the main screen, or the single feed of notifications. */
    static SummaryViewFragment page(MainActivity activity, int perspective) {
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        if (shown instanceof SummaryViewFragment || shown == null) {
            return (SummaryViewFragment) shown;
        }
        for (Fragment f : shown.getChildFragmentManager().getFragments()) {
            if (f instanceof SummaryViewFragment && f.getArguments().getInt("selected_perspective") == perspective) {
                return (SummaryViewFragment) f;
            }
        }
        return null;
    }

    static boolean loaded(MainActivity activity, int perspective, String topic) {
        SummaryViewFragment f = page(activity, perspective);
        return f != null && f.mSelectedTopic.equals(topic) && f.adapter != null && !f.adapter.getClusters().isEmpty();
    }

    /** Cluster ids of the page's cards, "id/shown item id" where another item than the first is shown. */
    static String ids(SummaryViewFragment f) {
        StringBuilder ids = new StringBuilder();
        for (Clusters c : f.adapter.getClusters()) {
            ids.append(ids.length() == 0 ? "" : " ").append(c.getClusterID());
            if (c.getShowedItem() != c.getRelatedItems().get(0)) {
                ids.append('/').append(c.getShowedItem().getItemID());
            }
        }
        return ids.toString();
    }

    static Topic topic(String name, int type) {
        Topic topic = new Topic();
        topic.setTopicName(name);
        topic.setTopicType(type);
        return topic;
    }

    /** The number of requests made since the mark (a count of all requests) whose path holds the part. */
    static int since(int mark, String part) {
        int found = 0;
        List<Map<String, String>> all = TestSupport.server().requests();
        for (Map<String, String> request : all.subList(mark, all.size())) {
            found += request.get("path").contains(part) ? 1 : 0;
        }
        return found;
    }

    @Test
    public void feedOfEachRangeLeavesOutBlockedLoadsMoreAndRefreshes() throws Exception {
        int mark = TestSupport.server().requests().size();
        Context context = RuntimeEnvironment.getApplication();
        TopicDBAdapter.getInstance(context).updateOrInsert(topic("Sports", 1));
        SourceDBAdapter.getInstance(context).addBlockedSource("Tech Ledger");
        try {
            final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitUntil(() -> loaded(a, 0, "All News") && loaded(a, 24, "All News") && loaded(a, 168, "All News"));
            // Sports stories and the Tech Ledger-only stories are left out; 1002 shows its other source
            assertEquals("1001 1002/50022 1004 1006 1008", ids(page(a, 0)));
            assertEquals("1001 1002/50022 1004 1006", ids(page(a, 24)));
            assertEquals(1, since(mark, "/get_mixed_summary_global/168/All%20Topics/0/10"));
            TextView title = (TextView) page(a, 0).recyclerView.getChildAt(0).findViewById(R.id.title);
            assertEquals("Harbour cities sign a shared flood defence pact", title.getText().toString());

            // more on scroll: the next page starts after the 10 stories fetched, blocked ones included
            final SummaryViewFragment latest = page(a, 0);
            latest.recyclerView.scrollBy(0, 100000);
            waitUntil(() -> latest.adapter.getClusters().size() == 7);
            assertEquals(1, since(mark, "/get_mixed_summary_global/0/All%20Topics/10/25"));
            assertEquals("1001 1002/50022 1004 1006 1008 1011 1012", ids(latest));

            // pull to refresh loads the first page again
            int before = since(mark, "/get_mixed_summary_global/0/All%20Topics/0/10");
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(latest.mSwipeToRefresh)).onRefresh();
            waitUntil(() -> latest.adapter.getClusters().size() == 5 && !latest.mSwipeToRefresh.isRefreshing());
            assertEquals(before + 1, since(mark, "/get_mixed_summary_global/0/All%20Topics/0/10"));
        } finally {
            TopicDBAdapter.getInstance(context).updateOrInsert(topic("Sports", -1));
            SourceDBAdapter.getInstance(context).removeBlockedSource("Tech Ledger");
        }
    }

    @Test
    public void emptyTopicMyNewsWithoutTopicsAndOfflineShowTheirTexts() throws Exception {
        int mark = TestSupport.server().requests().size();
        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

        a.onTopicSelected("Weather");
        waitUntil(() -> page(a, 0).mSelectedTopic.equals("Weather") && page(a, 0).mEmpty.getVisibility() == View.VISIBLE);
        assertEquals("No stories about Weather yet", page(a, 0).mEmptyText.getText().toString());
        assertEquals(View.GONE, page(a, 0).recyclerView.getVisibility());

        a.onTopicSelected("My News");
        waitUntil(() -> page(a, 0).mSelectedTopic.equals("My News") && page(a, 0).mEmpty.getVisibility() == View.VISIBLE);
        assertEquals("You have not chosen any topics yet", page(a, 0).mEmptyText.getText().toString());
        assertEquals(View.VISIBLE, page(a, 0).mEmptyAction.getVisibility());
        assertEquals(0, since(mark, "get_my_news_global/0/0/10/.json"));

        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        a.onTopicSelected("World");
        waitUntil(() -> page(a, 0).mSelectedTopic.equals("World") && page(a, 0).mEmpty.getVisibility() == View.VISIBLE);
        assertEquals("The server took too long to answer. Pull to try again.", page(a, 0).mEmptyText.getText().toString());
        assertEquals("Please check your internet connection", ShadowToast.getTextOfLatestToast());
        assertEquals(0, since(mark, "get_my_news_global/0/0/10/World"));
    }

    /** A recreated main screen shows the stories kept by DataManager, without asking the server again. */
    @Test
    public void recreatedScreenShowsTheStoredStories() throws Exception {
        int mark = TestSupport.server().requests().size();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity first = controller.get();
        waitUntil(() -> loaded(first, 0, "All News") && loaded(first, 168, "All News"));
        String shown = ids(page(first, 0));
        int requests = since(mark, "get_mixed_summary_global");

        final MainActivity second = controller.recreate().get();
        assertTrue(second != first);
        waitUntil(() -> loaded(second, 0, "All News"));
        assertEquals(shown, ids(page(second, 0)));
        assertEquals(requests, since(mark, "get_mixed_summary_global"));
    }
}
