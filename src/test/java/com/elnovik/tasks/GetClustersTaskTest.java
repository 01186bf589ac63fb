package com.elnovik.tasks;

import static com.elnovik.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.AsyncTask;

import com.elnovik.TestSupport;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.Topic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GetClustersTaskTest {

    /** What the task hands to its listener: the clusters and the counts, or "error". */
    static class Received implements GetClustersTask.OnReceivedClusteres {
        List<Clusters> clusters;
        int maxResults;
        int filtered;
        int fetched;
        boolean error;

        @Override
        public int onReceived(List<Clusters> clusters, String selectedTopic, int maxResults, boolean isLoadMore,
                              int totalFetchedFiltered, int totalFetched, String lang) {
            this.clusters = clusters;
            this.maxResults = maxResults;
            this.filtered = totalFetchedFiltered;
            this.fetched = totalFetched;
            return totalFetched;
        }

        @Override
        public void onError() {
            error = true;
        }
    }

    static void setType(Context context, String topicName, int type) {
        Topic topic = new Topic();
        topic.setTopicName(topicName);
        topic.setTopicType(type);
        TopicDBAdapter.getInstance(context).updateOrInsert(topic);
    }

    static ItemMetadata mark(long clusterId, long itemId, boolean read, boolean readLater) {
        ItemMetadata meta = new ItemMetadata();
        meta.setClusterID(clusterId);
        meta.setItemId(itemId);
        meta.setRead(read);
        meta.setReadLater(readLater);
        meta.setLocale("en");
        return meta;
    }

    static Clusters cluster(List<Clusters> clusters, long id) {
        for (Clusters c : clusters) {
            if (c.getClusterID() == id) {
                return c;
            }
        }
        return null;
    }

    @Test
    public void leavesOutBlockedTopicsAndSourcesAndCarriesTheReadState() throws Exception {
        TestSupport.server();
        Context context = RuntimeEnvironment.getApplication();
        ItemMetaDataDbAdapter marks = ItemMetaDataDbAdapter.getInstance(context);
        setType(context, "Sports", 1);
        setType(context, "Business", 0);
        SourceDBAdapter.getInstance(context).addBlockedSource("Tech Ledger");
        marks.addReadItem(mark(1004, 50041, true, false), false);
        marks.addReadItem(mark(1006, 50061, false, true), true);
        try {
            final Received received = new Received();
            new GetClustersTask(context, false, received, 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    LocaleManager.getInstance().getAllNewsURL(0, 12, 0), "All News");
            waitUntil(() -> received.clusters != null);

            List<Long> ids = new ArrayList<>();
            for (Clusters c : received.clusters) {
                ids.add(c.getClusterID());
            }
            // blocked: Sports (1003, 1007, 1010) and the stories of Tech Ledger alone (1005, 1009); a followed topic stays
            assertEquals("[1001, 1002, 1004, 1006, 1008, 1011, 1012]", ids.toString());
            assertEquals(12, received.maxResults);
            assertEquals(12, received.fetched);
            assertEquals(7, received.filtered);
            Clusters mixed = cluster(received.clusters, 1002);
            assertEquals(50022, mixed.getShowedItem().getItemID());
            assertEquals(1, mixed.getRelatedItemsFiltered().size());
            assertEquals(1, mixed.getBlockedSourcesCount());

            assertTrue(cluster(received.clusters, 1004).isClusterRead());
            assertFalse(cluster(received.clusters, 1004).isReadLater());
            assertFalse(cluster(received.clusters, 1001).isClusterRead());
            Clusters saved = cluster(received.clusters, 1006);
            assertFalse(saved.isClusterRead());
            assertTrue(saved.isReadLater());
            assertTrue(saved.getRelatedItems().get(0).isReadLater());
            assertFalse(cluster(received.clusters, 1008).isReadLater());
        } finally {
            setType(context, "Sports", -1);
            setType(context, "Business", -1);
            SourceDBAdapter.getInstance(context).removeBlockedSource("Tech Ledger");
            marks.addReadItem(mark(1004, 50041, false, false), false);
            marks.addReadItem(mark(1006, 50061, false, false), true);
        }
    }

    @Test
    public void aFailedAnswerIsReportedAsAnError() throws Exception {
        TestSupport.server();
        final Received received = new Received();
        new GetClustersTask(RuntimeEnvironment.getApplication(), false, received, 0).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, "http://static.elnovik.example/api6/world/no_such_feed.json", "All News");
        waitUntil(() -> received.error);
        assertNull(received.clusters);
    }
}
