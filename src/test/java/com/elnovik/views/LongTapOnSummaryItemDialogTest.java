/*
 * Checks the long-tap dialog on a feed card and the block and follow rules the feed applies,
 * against the test server and the app's database. The first test goes through the interface: it
 * long-taps the first card, ticks the topic boxes or the source toggle, presses Done, and then
 * checks the feed, the topics spinner and the drawer rows. The second test stores its choices
 * through SourceDBAdapter and TopicRowView and reads a page straight from GetClustersTask.
 * tearDown empties the Source and Topic tables so that blocks and follows do not carry over into
 * the next test.
 */
package com.elnovik.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;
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
import com.elnovik.model.Source;
import com.elnovik.model.Topic;
import com.elnovik.tasks.GetClustersTask;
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
        // Both tables hold the stored choices, so both are emptied after every test.
        TableUtils.clearTable(DatabaseHelper.getHelper(app).getConnectionSource(), Source.class);
        TableUtils.clearTable(DatabaseHelper.getHelper(app).getConnectionSource(), Topic.class);
    }

    /** Long-taps the first card; gives the dialog's view. */
    private static View longTapFirstCard(MainActivity main, SummaryViewFragment feed) {
        // findViewById returns the first view with the parent id in the list, which is the first
        // card; the idle lets the dialog fragment tagged long_tap attach so that its view exists.
        feed.getView().findViewById(R.id.recycler_view).findViewById(R.id.parent).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentByTag("long_tap").getView();
    }

    /** The Follow (1) or Block (2) box of the dialog's first topic row. */
    private static View box(View dialog, int which) {
        return ((ViewGroup) ((ViewGroup) dialog.findViewById(R.id.linearLayoutTopics)).getChildAt(0)).getChildAt(which);
    }

    @Test
    public void blockAndFollowFromTheCard() throws Exception {
        TestSupport.server();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The drawer's topic rows sit two levels down, and the wait for three rows makes sure they
        // exist before they are checked later.
        ViewGroup drawerRows = (ViewGroup) ((ViewGroup) ((ViewGroup) main.findViewById(R.id.drawer_topics)).getChildAt(2)).getChildAt(0);
        TestSupport.waitUntil(() -> drawerRows.getChildCount() == 3);
        SummaryViewFragment feed = ReadLaterFragmentTest.latestFeed(main);
        assertEquals(1001L, ReadLaterFragmentTest.clusters(feed).get(0).getClusterID());

        // the first story (World): block its topic
        View dialog = longTapFirstCard(main, feed);
        box(dialog, 2).performClick();
        dialog.findViewById(R.id.btnDone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Blocking World removes the first story, 1001, and puts 1002 at the top.
        assertEquals(1002L, ReadLaterFragmentTest.clusters(feed).get(0).getClusterID());

        // the next (Business, Technology; shown from Tech Ledger): follow Technology, block the source
        dialog = longTapFirstCard(main, feed);
        assertEquals("Tech Ledger", ((TextView) dialog.findViewById(R.id.source_name)).getText().toString());
        box(dialog, 1).performClick();
        dialog.findViewById(R.id.block_source).performClick();
        dialog.findViewById(R.id.btnDone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (Clusters c : ReadLaterFragmentTest.clusters(feed)) {
            for (Clusters.FileUnder f : c.getFiledUnder()) {
                assertFalse(f.get_1().equals("World"));
            }
            assertFalse(c.getShowedItem().getAssociatedSource().equals("Tech Ledger"));
        }
        // Story 1002 stays first but now shows item 50022, an item from a source other than Tech
        // Ledger.
        assertEquals(50022L, ReadLaterFragmentTest.clusters(feed).get(0).getShowedItem().getItemID());
        assertTrue(SourceDBAdapter.getInstance(app).getSourceByName("Tech Ledger").isBlocked());
        Spinner topics = (Spinner) main.findViewById(R.id.topics_spinner);
        // The followed topic appears in the topics spinner at position 4.
        assertEquals("Technology", topics.getItemAtPosition(4));
        // the drawer's rows, shown before, show the stored choices too: World blocked, Technology followed
        assertTrue(((CheckBox) ((ViewGroup) drawerRows.getChildAt(0)).getChildAt(2)).isChecked());
        assertTrue(((CheckBox) ((ViewGroup) drawerRows.getChildAt(2)).getChildAt(1)).isChecked());
    }

    /** A page of All News as the feed task gives it, by cluster id. */
    private Map<Long, Clusters> load() throws Exception {
        // A LinkedHashMap keeps the feed's order, which the key order check further down depends
        // on.
        final Map<Long, Clusters> page = new LinkedHashMap<>();
        // A one-element array serves as the flag that the anonymous callback sets and the wait
        // reads.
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
        // Only onReceived sets the flag; onError does nothing, so a failed load is never marked
        // done.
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
        // With Tech Ledger blocked, the page has ten clusters: 1005 and 1009 are gone, and 1002
        // shows item 50022 with one blocked source counted.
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
        // Ticking block after follow clears follow, so the row's type is 1 and Business is the
        // only topic stored as blocked.
        assertFalse(follow.isChecked());
        assertEquals(1, business.getCurrentType());
        assertEquals(Arrays.asList("Business"), TopicDBAdapter.getInstance(app).getBlockedTopicName());
        page = load();
        // Tech Ledger is still blocked from the start of the test, and with Business blocked as
        // well, six stories remain, in feed order.
        assertEquals(Arrays.asList(1001L, 1003L, 1004L, 1007L, 1010L, 1012L), new ArrayList<>(page.keySet()));

        // neither followed nor blocked: shown again
        block.performClick();
        // Clicking block again clears it, sets the type back to -1, and the page returns to ten
        // clusters.
        assertEquals(-1, business.getCurrentType());
        assertEquals(10, load().size());
    }
}
