package com.elnovik.tasks;

import static com.elnovik.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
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

    static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void mainScreenSearchListsTheMatchingStories() throws Exception {
        int mark = TestSupport.server().requests().size();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        SearchView searchView = (SearchView) ((Toolbar) a.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        searchView.setQuery("harbour", true);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("harbour", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        RecyclerView list = findList(dialog.getWindow().getDecorView());
        StringBuilder ids = new StringBuilder();
        for (Clusters c : ((SummaryViewAdapter) list.getAdapter()).getClusters()) {
            ids.append(c.getClusterID()).append(' ');
        }
        assertEquals("1001 1006 1008 1010 ", ids.toString());
        assertEquals("Harbour market stalls return after renovation",
                ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
        assertEquals("/api3/world/search/harbour.json", TestSupport.server().requests().subList(mark, TestSupport.server().requests().size())
                .stream().filter(r -> r.get("path").contains("/search/")).findFirst().get().get("path"));
    }
}
