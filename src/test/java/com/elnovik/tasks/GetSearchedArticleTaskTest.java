/*
 * Drives the search box in the main screen's toolbar and checks the result dialog. It expects one
 * request to the search endpoint for the query and the query as the dialog title. The matching
 * clusters must be listed in a RecyclerView inside the dialog's custom view. The request count is
 * taken before the activity starts so that only later requests are counted.
 */
package com.elnovik.tasks;

import static com.elnovik.TestSupport.waitUntil;
import static com.elnovik.fragments.SummaryViewFragmentTest.since;
import static org.junit.Assert.assertEquals;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.TestSupport;
import com.elnovik.model.Clusters;
import com.elnovik.viewadapters.v2.SummaryViewAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GetSearchedArticleTaskTest {

    @Test
    public void mainScreenSearchListsTheMatchingStories() throws Exception {
        // Number of requests already recorded; since counts matches made after this mark, so
        // searches from earlier tests do not count.
        int mark = TestSupport.server().requests().size();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        SearchView searchView = (SearchView) ((Toolbar) a.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        // Passing true submits the query at once; the dialog appears asynchronously, hence the
        // wait for it.
        searchView.setQuery("harbour", true);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, since(mark, "/api3/world/search/harbour.json"));
        assertEquals("harbour", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // The result list is the first child of the appcompat custom content frame inside the
        // dialog.
        RecyclerView list = (RecyclerView) ((android.view.ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        StringBuilder ids = new StringBuilder();
        for (Clusters c : ((SummaryViewAdapter) list.getAdapter()).getClusters()) {
            ids.append(c.getClusterID()).append(' ');
        }
        assertEquals("1001 1006 1008 1010 ", ids.toString());
        // Child 1 is the second laid-out row, the card for cluster 1006.
        assertEquals("Harbour market stalls return after renovation",
                ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
    }
}
