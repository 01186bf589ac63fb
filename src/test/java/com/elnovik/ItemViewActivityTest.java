/*
 * Robolectric tests open ItemViewActivity from a feed card. They check the article content, the
 * read marker and the opened report, the read-on-site intent, and the font change. With
 * skip-to-site enabled, the same card opens WebViewActivity instead. A second test pauses all
 * AsyncTask work so the loads are still pending when the activity is paused and stopped. It then
 * checks that returning to the activity starts them again and fills in the preview.
 */
package com.elnovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elnovik.database.RelatedItemDBAdapter;
import com.elnovik.utilities.SharedPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** A tap on a story card opens the article pager; skip-to-site opens the site instead. */
@RunWith(RobolectricTestRunner.class)
public class ItemViewActivityTest {

    /**
     * This is the article URI of the first card, and it is checked in the report, the read-on-site
     * intent and the skip-to-site intent.
     */
    private static final String URI = "https://www.dailyplanet.example/world/harbour-flood-pact";

    @Test
    public void cardOpensArticleMarkedReadAndReported() throws Exception {
        TestSupport.server();
        final MainActivity feed = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Once a card root exists, the feed has loaded.
        TestSupport.waitUntil(() -> feed.findViewById(R.id.parent) != null);

        feed.findViewById(R.id.parent).performClick();
        Intent open = shadowOf(feed).getNextStartedActivity();
        assertEquals(ItemViewActivity.class.getName(), open.getComponent().getClassName());
        // The first card carries server item id 50011, which is also the key used for the read
        // check below.
        assertEquals(50011, open.getLongExtra("bundle_rel_item_id", 0));

        final ItemViewActivity article = Robolectric.buildActivity(ItemViewActivity.class, open).setup().get();
        final RecyclerView list = (RecyclerView) article.findViewById(R.id.recycler_view);
        // The test waits for the description and for more than three list rows, so the article and
        // its related rows are both loaded before it asserts.
        TestSupport.waitUntil(() -> ((TextView) article.findViewById(R.id.textViewArticleDesc)).getText().length() > 0
                && list.getAdapter().getItemCount() > 3);
        assertEquals("Harbour cities sign a shared flood defence pact",
                ((TextView) article.findViewById(R.id.textViewArticleTitle)).getText().toString());
        assertTrue(((TextView) article.findViewById(R.id.textViewArticleDesc)).getText().toString()
                .startsWith("Twelve harbour cities agreed on Tuesday"));
        assertTrue(((TextView) article.findViewById(R.id.metadata)).getText().toString().startsWith("Daily Planet  \u2022  "));
        assertEquals("Important", ((TextView) article.findViewById(R.id.tag_name)).getText().toString());
        // Opening the article must show the read marker and also store the read flag in the
        // database.
        assertEquals(View.VISIBLE, article.findViewById(R.id.imageViewReadItemWrapper).getVisibility());
        assertTrue(RelatedItemDBAdapter.getInstance(article).getRelatedItemsWithServerId(50011).isSourceRead());
        // The opened report is sent in the background, so the test waits for a request whose body
        // names the URI.
        TestSupport.waitUntil(() -> TestSupport.server().requests("report_item_opened").stream()
                .anyMatch(r -> r.get("body").contains(URI)));

        article.findViewById(R.id.containerReadOnSite).performClick();
        // Read on site starts an activity that carries the same URI.
        assertEquals(URI, shadowOf(article).getNextStartedActivity().getStringExtra("uri"));

        shadowOf(article).clickMenuItem(R.id.actionFontSize);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        float before = ((TextView) article.findViewById(R.id.textViewArticleTitle)).getTextSize();
        popup.getContentView().findViewById(R.id.imgFontPlus).performClick();
        // The new size is applied asynchronously, so the test waits until the title has grown.
        TestSupport.waitUntil(() -> ((TextView) article.findViewById(R.id.textViewArticleTitle)).getTextSize() > before);

        // With skip-to-site enabled, the same card opens the site directly instead of the pager.
        SharedPreference.writeBoolean("skipToSiteEnabled", true);
        feed.findViewById(R.id.parent).performClick();
        Intent site = shadowOf(feed).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), site.getComponent().getClassName());
        assertEquals(URI, site.getStringExtra("uri"));
    }

    @Test
    public void loadsCancelledByLeavingStartAgainOnReturn() throws Exception {
        TestSupport.server();
        // background work waits until the test runs it, so the loads are still pending when the user leaves
        PausedExecutorService background = new PausedExecutorService();
        // AsyncTasks now run only when the test calls background.runAll().
        ShadowPausedAsyncTask.overrideExecutor(background);
        try {
            // A single id is passed, and showing-cluster is set, so the pager has to load the
            // cluster itself.
            Intent open = new Intent(RuntimeEnvironment.getApplication(), ItemViewActivity.class)
                    .putExtra("bundle_key_id", new long[]{50031}).putExtra("bundle_showing_cluster", true);
            // first the cluster (not stored yet), then on a second visit the preview text, is loading
            for (int visit = 0; visit < 2; visit++) {
                ActivityController<ItemViewActivity> controller = Robolectric.buildActivity(ItemViewActivity.class, open).setup();
                shadowOf(Looper.getMainLooper()).idle();
                // The pause and stop cancel the pending loads, and the start and resume that
                // follow must start them again.
                controller.pause().stop().start().resume();
                TestSupport.waitUntil(() -> {
                    // Each loop runs whatever tasks are queued, including any that the previous
                    // tasks started, until the preview has text.
                    background.runAll();
                    TextView preview = (TextView) controller.get().findViewById(R.id.textViewArticleDesc);
                    return preview != null && preview.getText().length() > 0;
                });
                // The activity is destroyed so the second visit builds a new one.
                controller.pause().stop().destroy();
            }
        } finally {
            // The executor is reset in finally, so a failure here does not leave later tests with
            // paused AsyncTasks.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
    }
}
