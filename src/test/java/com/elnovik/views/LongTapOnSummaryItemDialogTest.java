package com.elnovik.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.TestSupport;
import com.elnovik.database.DatabaseHelper;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.fragments.ReadLaterFragmentTest;
import com.elnovik.fragments.SummaryViewFragment;
import com.elnovik.locale.LocaleManager;
import com.elnovik.menu.TopicRowView;
import com.elnovik.model.Clusters;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Source;
import com.elnovik.model.Topic;
import com.elnovik.tasks.GetClustersTask;
import com.elnovik.viewadapters.v2.SummaryViewAdapter;
import com.j256.ormlite.table.TableUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LongTapOnSummaryItemDialogTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        TableUtils.clearTable(DatabaseHelper.getHelper(app).getConnectionSource(), Source.class);
        TableUtils.clearTable(DatabaseHelper.getHelper(app).getConnectionSource(), Topic.class);
    }

    private static List<Clusters> clusters(SummaryViewFragment feed) {
        RecyclerView list = (RecyclerView) feed.getView().findViewById(R.id.recycler_view);
        return ((SummaryViewAdapter) list.getAdapter()).getClusters();
    }

    /** Long-taps the first card and returns the dialog's view. */
    private static View longTapFirstCard(MainActivity main, SummaryViewFragment feed) {
        feed.getView().findViewById(R.id.recycler_view).findViewById(R.id.parent).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ((LongTapOnSummaryItemDialog) main.getSupportFragmentManager().findFragmentByTag("long_tap")).getView();
    }

    private static CheckBox rowBox(View dialog, String topic, int text) {
        ViewGroup rows = (ViewGroup) dialog.findViewById(R.id.linearLayoutTopics);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TopicRowView row = (TopicRowView) rows.getChildAt(i);
            for (int j = 0; row.getTopicName().equals(topic) && j < row.getChildCount(); j++) {
                if (row.getChildAt(j) instanceof CheckBox
                        && ((CheckBox) row.getChildAt(j)).getText().toString().equals(dialog.getContext().getString(text))) {
                    return (CheckBox) row.getChildAt(j);
                }
            }
        }
        throw new AssertionError("no row " + topic);
    }

    private static void assertFeedLeavesOut(SummaryViewFragment feed, String topic, String source) {
        assertFalse(clusters(feed).isEmpty());
        for (Clusters c : clusters(feed)) {
            for (Clusters.FileUnder f : c.getFiledUnder()) {
                assertFalse(f.get_1(), f.get_1().equals(topic));
            }
            for (RelatedItems item : c.getRelatedItemsFiltered()) {
                assertFalse(item.getAssociatedSource(), item.getAssociatedSource().equals(source));
            }
            assertFalse(source.equals(c.getShowedItem().getAssociatedSource()));
        }
    }

    @Test
    public void blockAndFollowFromTheCard() throws Exception {
        TestSupport.server();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final SummaryViewFragment feed = ReadLaterFragmentTest.latestFeed(main);
        final int before = clusters(feed).size();
        assertEquals("World", clusters(feed).get(0).getFiledUnder().get(0).get_1());

        // the first story: World, from Daily Planet
        View dialog = longTapFirstCard(main, feed);
        assertEquals("Daily Planet", ((TextView) dialog.findViewById(R.id.source_name)).getText().toString());
        rowBox(dialog, "World", R.string.topic_block).performClick();
        dialog.findViewById(R.id.block_source).performClick();
        dialog.findViewById(R.id.btnDone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, TopicDBAdapter.getInstance(app).getBlockedTopicName().size());
        assertTrue(SourceDBAdapter.getInstance(app).getSourceByName("Daily Planet").isBlocked());
        assertTrue(clusters(feed).size() < before);
        assertFeedLeavesOut(feed, "World", "Daily Planet");

        // a new load leaves them out too
        feed.refresh(true);
        TestSupport.waitUntil(() -> !clusters(feed).isEmpty());
        assertFeedLeavesOut(feed, "World", "Daily Planet");

        // the next story (Business, Technology): follow Technology, which My News then lists
        dialog = longTapFirstCard(main, feed);
        rowBox(dialog, "Technology", R.string.topic_follow).performClick();
        dialog.findViewById(R.id.btnDone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> spinner = new ArrayList<>();
        Spinner topics = (Spinner) main.findViewById(R.id.topics_spinner);
        for (int i = 0; i < topics.getCount(); i++) {
            spinner.add(String.valueOf(topics.getItemAtPosition(i)));
        }
        assertTrue(spinner.toString(), spinner.contains("Technology"));
        assertEquals(1, TopicDBAdapter.getInstance(app).getTopicsByTypeIn(Arrays.asList(0, 3)).size());
    }

    /** A page of All News as the feed task gives it, by cluster id. */
    private Map<Long, Clusters> load() throws Exception {
        final Map<Long, Clusters> page = new LinkedHashMap<>();
        final boolean[] done = new boolean[1];
        new GetClustersTask(app, false, new GetClustersTask.OnReceivedClusteres() {
            @Override
            public int onReceived(List<Clusters> clusters, String topic, int max, boolean more, int shown, int fetched, String lang) {
                for (Clusters c : clusters) {
                    page.put(c.getClusterID(), c);
                }
                done[0] = true;
                return 0;
            }

            @Override
            public void onError() {
            }
        }, 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, LocaleManager.getInstance().getAllNewsURL(0, 20, 0), "All News");
        TestSupport.waitUntil(() -> done[0]);
        return page;
    }

    /** What a topic row and the source toggle store, and what the feed then leaves out. */
    @Test
    public void blockRulesTheFeedReads() throws Exception {
        TestSupport.server();
        // a blocked source: its stories go, a mixed story shows its next source
        SourceDBAdapter.getInstance(app).addBlockedSource("Tech Ledger");
        Map<Long, Clusters> page = load();
        assertEquals(10, page.size());
        assertFalse(page.containsKey(1005L) || page.containsKey(1009L));
        assertEquals(50022L, page.get(1002L).getShowedItem().getItemID());
        assertEquals(1, page.get(1002L).getBlockedSourcesCount());

        // follow and block exclude each other; a blocked topic hides a story filed under a followed one
        TopicRowView technology = new TopicRowView(app, "Technology", -1);
        technology.getChildAt(1).performClick();
        TopicRowView business = new TopicRowView(app, "Business", -1);
        CheckBox follow = (CheckBox) business.getChildAt(1);
        CheckBox block = (CheckBox) business.getChildAt(2);
        follow.performClick();
        block.performClick();
        assertFalse(follow.isChecked());
        assertEquals(1, business.getCurrentType());
        assertEquals(Arrays.asList("Business"), TopicDBAdapter.getInstance(app).getBlockedTopicName());
        page = load();
        assertEquals(Arrays.asList(1001L, 1003L, 1004L, 1007L, 1010L, 1012L), new ArrayList<>(page.keySet()));

        // neither followed nor blocked: shown again
        block.performClick();
        assertEquals(-1, business.getCurrentType());
        assertEquals(10, load().size());
    }
}
