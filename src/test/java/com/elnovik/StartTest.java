/*
 * A Robolectric test starts the stub server, checks the application class and its config, then
 * builds MainActivity. It then checks each layer of the main screen: the toolbar and topic
 * spinner, the three perspective tabs, the drawer's popular topics and the first card of the
 * latest perspective. Parts that load in the background are awaited with waitUntil.
 */
package com.elnovik;

import static com.elnovik.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.elnovik.extras.ElnoVikApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The application and the main screen come up: topic spinner, perspective tabs, topic drawer, first cards. */
    @Test
    public void applicationAndMainScreenStart() throws Exception {
        // The server must be running before the activity requests its data.
        TestSupport.server();
        assertTrue(RuntimeEnvironment.getApplication() instanceof ElnoVikApplication);
        assertNotNull(ElnoVikApplication.getinstance().config.staticContentHost);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.isShown());
        // The spinner starts on the all-news entry.
        assertEquals("All News", ((Spinner) activity.findViewById(R.id.topics_spinner)).getSelectedItem());

        // The sliding tab view holds a single strip, and the tabs are that strip's children.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            titles.append(((TextView) tabs.getChildAt(i)).getText()).append(' ');
        }
        // Every tab title is followed by a space, including the last one.
        assertEquals("Latest Day Week ", titles.toString());

        // the drawer lists the popular topics of the server
        final ViewGroup drawer = (ViewGroup) activity.findViewById(R.id.drawer_topics);
        // The drawer's third child contains a group that is filled once the server's popular
        // topics arrive, and the test expects three of them.
        waitUntil(() -> ((ViewGroup) ((ViewGroup) drawer.getChildAt(2)).getChildAt(0)).getChildCount() == 3);

        // The first child fragment of the main container is the latest-perspective page, so its
        // argument is 0.
        Fragment latest = activity.getSupportFragmentManager().findFragmentById(R.id.container)
                .getChildFragmentManager().getFragments().get(0);
        assertEquals(0, latest.getArguments().getInt("selected_perspective"));
        final RecyclerView cards = (RecyclerView) latest.getView().findViewById(R.id.recycler_view);
        // Cards are bound only after the feed loads, so the test waits for the first child before
        // reading its title.
        waitUntil(() -> cards.getChildCount() > 0);
        TextView title = (TextView) cards.getChildAt(0).findViewById(R.id.title);
        assertEquals("Harbour cities sign a shared flood defence pact", title.getText().toString());
    }
}
