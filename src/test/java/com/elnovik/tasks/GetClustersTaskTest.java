/*
 * Runs GetClustersTask against the test server and checks the cluster list it hands to its
 * listener. That list is filtered by topic settings and blocked sources, and carries the stored
 * read and read-later state. Received captures what the listener gets, and fetch starts the task
 * on the thread-pool executor and polls until either clusters or an error arrives. mark writes an
 * item's read state to the metadata database before the fetch. The finally block undoes the
 * topics, the blocked source and both marks so later tests start from the same state. A second
 * test checks that an unknown feed path reaches onError and leaves clusters null.
 */
package com.elnovik.tasks;

import static com.elnovik.TestSupport.waitUntil;
import static com.elnovik.fragments.SummaryViewFragmentTest.setTopic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.AsyncTask;

import com.elnovik.TestSupport;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.ItemMetadata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GetClustersTaskTest {

    /** What the task hands to its listener. */
    static class Received implements GetClustersTask.OnReceivedClusteres {
        /**
         * Stays null until onReceived runs, which is one of the two things fetch waits on.
         */
        List<Clusters> clusters;
        String counts;
        boolean error;

        @Override
        public int onReceived(List<Clusters> clusters, String selectedTopic, int maxResults, boolean isLoadMore,
                              int totalFetchedFiltered, int totalFetched, String lang) {
            this.clusters = clusters;
            // Joins maxResults, totalFetched and totalFetchedFiltered in that order, so "12 12 7"
            // means twelve requested, twelve fetched and seven kept.
            counts = maxResults + " " + totalFetched + " " + totalFetchedFiltered;
            // Hands totalFetched back to the task as the listener's return value.
            return totalFetched;
        }

        @Override
        public void onError() {
            error = true;
        }
    }

    static Received fetch(String url) throws Exception {
        final Received received = new Received();
        new GetClustersTask(RuntimeEnvironment.getApplication(), false, received, 0)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, "All News");
        // Either outcome ends the wait; a task that calls neither listener method leaves the test
        // waiting.
        waitUntil(() -> received.clusters != null || received.error);
        return received;
    }

    static void mark(long clusterId, long itemId, boolean read, boolean readLater) {
        ItemMetadata meta = new ItemMetadata();
        meta.setClusterID(clusterId);
        meta.setItemId(itemId);
        meta.setRead(read);
        meta.setReadLater(readLater);
        meta.setLocale("en");
        // The same metadata goes to addReadItem once with each value of its flag, so both stored
        // forms agree.
        ItemMetaDataDbAdapter.getInstance(RuntimeEnvironment.getApplication()).addReadItem(meta, false);
        ItemMetaDataDbAdapter.getInstance(RuntimeEnvironment.getApplication()).addReadItem(meta, true);
    }

    @Test
    public void leavesOutBlockedTopicsAndSourcesAndCarriesTheReadState() throws Exception {
        TestSupport.server();
        Context context = RuntimeEnvironment.getApplication();
        // Sports is set to 1 and Business to 0; the expected cards below show Sports stories
        // dropped while Business ones remain. The finally block sets both back to -1.
        setTopic("Sports", 1);
        setTopic("Business", 0);
        SourceDBAdapter.getInstance(context).addBlockedSource("Tech Ledger");
        // Cluster 1004 is marked read and cluster 1006 saved for later, which the card list then
        // shows as "read" and "saved".
        mark(1004, 50041, true, false);
        mark(1006, 50061, false, true);
        try {
            Received received = fetch(LocaleManager.getInstance().getAllNewsURL(0, 12, 0));
            // per card: id, read, saved, shown item and the number of its articles left
            StringBuilder cards = new StringBuilder();
            for (Clusters c : received.clusters) {
                cards.append(c.getClusterID()).append(c.isClusterRead() ? " read" : "").append(c.isReadLater() ? " saved" : "")
                        .append(c.getShowedItem().isReadLater() ? " saved item " : " item ").append(c.getShowedItem().getItemID())
                        .append('/').append(c.getRelatedItemsFiltered().size()).append("; ");
            }
            // blocked: Sports (1003, 1007, 1010) and the stories of Tech Ledger alone (1005, 1009); a followed topic stays
            assertEquals("1001 item 50011/3; 1002 item 50022/1; 1004 read item 50041/2; 1006 saved saved item 50061/1; "
                    + "1008 item 50081/2; 1011 item 50111/1; 1012 item 50121/1; ", cards.toString());
            // Seven of twelve fetched cards survive: 1003, 1007 and 1010 for Sports and 1005 and
            // 1009 for the blocked source make the five removed.
            assertEquals("12 12 7", received.counts);
        } finally {
            setTopic("Sports", -1);
            setTopic("Business", -1);
            SourceDBAdapter.getInstance(context).removeBlockedSource("Tech Ledger");
            mark(1004, 50041, false, false);
            mark(1006, 50061, false, false);
        }
    }

    @Test
    public void aFailedAnswerIsReportedAsAnError() throws Exception {
        TestSupport.server();
        // A path the test server does not serve, so the task must call onError rather than
        // onReceived.
        Received received = fetch("http://static.elnovik.example/api6/world/no_such_feed.json");
        assertEquals(true, received.error);
        assertNull(received.clusters);
    }
}
