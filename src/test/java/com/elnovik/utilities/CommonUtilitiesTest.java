/*
 * Checks CommonUtilities.markArticleAsRead on an item, first without a cluster and then with one,
 * and the report of an opened item. Without a cluster nothing is marked and a message is logged.
 * With one, the item and cluster become read, the cluster lands in the stored read map, and the
 * item's URI is sent to the report endpoint. ReportItemOpenedTask.canReportItem then refuses the
 * id already reported and accepts a new id only once.
 */
package com.elnovik.utilities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.elnovik.TestSupport;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.model.Clusters;
import com.elnovik.model.RelatedItems;
import com.elnovik.tasks.ReportItemOpenedTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The read state of an opened article and the once-per-run report of it. */
@RunWith(RobolectricTestRunner.class)
public class CommonUtilitiesTest {

    @After
    public void clearCrashLog() {
        // The logged messages list is shared across tests, so it is emptied after each one.
        Crashlytics.LOGGED_MESSAGES.clear();
    }

    @Test
    public void articleIsMarkedReadAndReportedOnce() throws Exception {
        TestSupport.server();
        Application app = RuntimeEnvironment.getApplication();
        final RelatedItems item = new RelatedItems();
        item.itemID = 990101;
        item.uri = "https://www.dailyplanet.example/world/read-state";

        CommonUtilities.markArticleAsRead(app, item);
        assertFalse(item.isSourceRead());
        assertTrue(Crashlytics.LOGGED_MESSAGES.contains("cluster is null while marking article as read"));

        Clusters cluster = new Clusters();
        cluster.setClusterId(990100);
        item.clusters = cluster;
        CommonUtilities.markArticleAsRead(app, item);
        assertTrue(item.isSourceRead());
        assertTrue(cluster.isClusterRead());
        // The first flag stored for cluster 990100 in the read map must be true.
        assertTrue(ItemMetaDataDbAdapter.getInstance(app).getReadClusterMap().get(990100L)[0]);
        TestSupport.waitUntil(() -> TestSupport.server().requests("report_item_opened").stream()
                .anyMatch(r -> r.get("body").contains(item.uri)));

        // 990101 was already reported by markArticleAsRead above; 990102 is allowed the first time
        // and refused the second.
        assertFalse(ReportItemOpenedTask.canReportItem(990101));
        assertTrue(ReportItemOpenedTask.canReportItem(990102));
        assertFalse(ReportItemOpenedTask.canReportItem(990102));
    }
}
