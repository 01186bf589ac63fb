package com.elnovik;

import static com.elnovik.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.menu.DrawerSearchTopicView;
import com.elnovik.menu.TopicRowView;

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
        TestSupport.server();
        assertTrue(RuntimeEnvironment.getApplication() instanceof ElnoVikApplication);
        assertNotNull(ElnoVikApplication.getinstance().config.staticContentHost);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.isShown());

        Spinner spinner = (Spinner) activity.findViewById(R.id.topics_spinner);
        assertEquals("All News", spinner.getSelectedItem());
        assertEquals(4, spinner.getCount());

        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        assertEquals(3, tabs.getChildCount());
        assertEquals("Latest", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("Day", ((TextView) tabs.getChildAt(1)).getText().toString());
        assertEquals("Week", ((TextView) tabs.getChildAt(2)).getText().toString());
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());

        DrawerSearchTopicView drawer = (DrawerSearchTopicView) activity.findViewById(R.id.drawer_topics);
        final LinearLayout rows = (LinearLayout) ((ScrollView) drawer.getChildAt(2)).getChildAt(0);
        waitUntil(() -> rows.getChildCount() == 3);
        assertEquals("World", ((TopicRowView) rows.getChildAt(0)).getTopicName());
        assertEquals("Technology", ((TopicRowView) rows.getChildAt(2)).getTopicName());

        Fragment perspectives = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        Fragment latestPage = perspectives.getChildFragmentManager().getFragments().get(0);
        assertEquals(0, latestPage.getArguments().getInt("selected_perspective"));
        final RecyclerView latest = (RecyclerView) latestPage.getView().findViewById(R.id.recycler_view);
        waitUntil(() -> latest.getChildCount() > 0);
        TextView title = (TextView) latest.getChildAt(0).findViewById(R.id.title);
        assertEquals("Harbour cities sign a shared flood defence pact", title.getText().toString());
    }
}
