/*
 * Tests that a story saved from the main feed appears on the read-later page and leaves it again
 * when unsaved, in both the list and the database. latestFeed and clusters are public helpers for
 * other tests. tearDown empties the item metadata table so that saved flags do not carry into
 * later tests.
 */
package com.elnovik.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.TestSupport;
import com.elnovik.database.DatabaseHelper;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.model.Clusters;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.RelatedItems;
import com.j256.ormlite.table.TableUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReadLaterFragmentTest {

    @After
    public void tearDown() throws Exception {
        // Clears every ItemMetadata row, which includes the read-later marks.
        TableUtils.clearTable(DatabaseHelper.getHelper(RuntimeEnvironment.getApplication()).getConnectionSource(), ItemMetadata.class);
    }

    /** The Latest page of the main screen's feed, once it shows cards. */
    public static SummaryViewFragment latestFeed(MainActivity main) throws Exception {
        // The container fragment holds one child fragment per perspective.
        Fragment perspectives = main.getSupportFragmentManager().findFragmentById(R.id.container);
        SummaryViewFragment latest = null;
        for (Fragment f : perspectives.getChildFragmentManager().getFragments()) {
            // Perspective 0 is the latest page. If several pages match, the last one found is
            // used.
            if (f instanceof SummaryViewFragment && ((SummaryViewFragment) f).mPerspective == 0) {
                latest = (SummaryViewFragment) f;
            }
        }
        final SummaryViewFragment feed = latest;
        // A read-later icon shows up only once a card has been bound, so this waits until the feed
        // shows stories.
        TestSupport.waitUntil(() -> feed.recyclerView.findViewById(R.id.imageViewReadLaterIcon) != null);
        return feed;
    }

    public static List<Clusters> clusters(SummaryViewFragment feed) {
        return feed.adapter.getClusters();
    }

    @Test
    public void savedStoryIsListedAndRemoved() throws Exception {
        TestSupport.server();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SummaryViewFragment feed = latestFeed(main);
        // The first shown story is kept before the click, to compare it with the read-later page.
        RelatedItems first = feed.adapter.getClusters().get(0).getShowedItem();
        feed.recyclerView.findViewById(R.id.imageViewReadLaterIcon).performClick();

        ((Spinner) main.findViewById(R.id.topics_spinner)).setSelection(1);
        // Idling runs the page switch that picking spinner position 1 starts, after which the
        // container holds the read-later fragment.
        shadowOf(Looper.getMainLooper()).idle();
        ReadLaterFragment readLater = (ReadLaterFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(1, readLater.adapter.getClusters().size());
        assertEquals(first.getItemID(), readLater.adapter.getClusters().get(0).getShowedItem().getItemID());
        TextView title = (TextView) readLater.recyclerView.findViewById(R.id.title);
        assertEquals(first.getTitle(), title.getText().toString());

        // Clicking the icon on the read-later card unsaves the story again.
        readLater.recyclerView.findViewById(R.id.imageViewReadLaterIcon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, readLater.adapter.getItemCount());
        assertEquals(View.VISIBLE, readLater.mEmpty.getVisibility());
        assertEquals(main.getString(R.string.no_results_read_later), readLater.mEmptyText.getText().toString());
        // The database must also hold no read-later ids afterwards, not just the list.
        assertTrue(ItemMetaDataDbAdapter.getInstance(main).getReadLaterItemsIds().isEmpty());
    }
}
