package com.elnovik.menu;

import static com.elnovik.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.TestSupport;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.model.Clusters;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.Topic;
import com.elnovik.viewadapters.v2.SummaryViewAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DrawerSearchTopicViewTest {

    /** The cards list of the Latest page shown on the main screen. */
    static RecyclerView latest(MainActivity activity) {
        Fragment perspectives = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        for (Fragment f : perspectives.getChildFragmentManager().getFragments()) {
            if (f.getArguments().getInt("selected_perspective") == 0 && f.getView() != null) {
                return (RecyclerView) f.getView().findViewById(R.id.recycler_view);
            }
        }
        return null;
    }

    static String latestIds(MainActivity activity) {
        RecyclerView list = latest(activity);
        StringBuilder ids = new StringBuilder();
        for (Clusters c : list == null ? java.util.Collections.<Clusters>emptyList() : ((SummaryViewAdapter) list.getAdapter()).getClusters()) {
            ids.append(ids.length() == 0 ? "" : " ").append(c.getClusterID());
        }
        return ids.toString();
    }

    static LinearLayout rows(MainActivity activity) {
        DrawerSearchTopicView drawer = (DrawerSearchTopicView) activity.findViewById(R.id.drawer_topics);
        return (LinearLayout) ((ScrollView) drawer.getChildAt(2)).getChildAt(0);
    }

    static int since(int mark, String part) {
        List<Map<String, String>> all = TestSupport.server().requests();
        int found = 0;
        for (Map<String, String> request : all.subList(mark, all.size())) {
            found += request.get("path").contains(part) ? 1 : 0;
        }
        return found;
    }

    static String counter(Spinner spinner, int position) {
        return ((TextView) spinner.getAdapter().getDropDownView(position, null, spinner).findViewById(R.id.value)).getText().toString();
    }

    @Test
    public void drawerTopicSwitchesTheFeedFollowedTopicMakesMyNewsAndSearchAutocompletes() throws Exception {
        int mark = TestSupport.server().requests().size();
        Context context = RuntimeEnvironment.getApplication();
        try {
            final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            final Spinner spinner = (Spinner) a.findViewById(R.id.topics_spinner);
            waitUntil(() -> rows(a).getChildCount() == 3 && !latestIds(a).isEmpty());

            rows(a).getChildAt(1).performClick();
            waitUntil(() -> latestIds(a).equals("1002 1006 1008 1011"));
            assertEquals("Business", spinner.getSelectedItem());
            assertEquals(1, since(mark, "/get_my_news_global/0/0/10/Business.json"));

            // once the drawer closes, a followed topic is in the spinner and a blocked one leaves the feed
            ((CheckBox) ((TopicRowView) rows(a).getChildAt(2)).getChildAt(1)).setChecked(true);
            ((CheckBox) ((TopicRowView) rows(a).getChildAt(0)).getChildAt(2)).setChecked(true);
            DrawerLayout drawerLayout = (DrawerLayout) a.findViewById(R.id.drawer_layout);
            drawerLayout.openDrawer(GravityCompat.START, false);
            drawerLayout.closeDrawer(GravityCompat.START, false);
            waitUntil(() -> spinner.getCount() == 6);
            assertEquals("1002 1006 1011", latestIds(a));
            assertEquals("Technology", spinner.getItemAtPosition(4));
            spinner.setSelection(3);
            waitUntil(() -> latestIds(a).equals("1002 1005 1009"));
            assertEquals("My News", spinner.getSelectedItem());
            assertEquals(1, since(mark, "/get_my_news_global/0/0/10/Technology.json"));

            EditText search = (EditText) ((DrawerSearchTopicView) a.findViewById(R.id.drawer_topics)).getChildAt(0);
            search.setText("te");
            waitUntil(() -> rows(a).getChildCount() == 1);
            assertEquals("Technology", ((TopicRowView) rows(a).getChildAt(0)).getTopicName());
            assertEquals(1, since(mark, "/api4/world/autocomplete/te.json"));
            search.setText("");
            assertEquals(3, rows(a).getChildCount());
        } finally {
            for (String name : new String[]{"Technology", "World"}) {
                Topic topic = new Topic();
                topic.setTopicName(name);
                topic.setTopicType(-1);
                TopicDBAdapter.getInstance(context).updateOrInsert(topic);
            }
        }
    }

    @Test
    public void countersShowReadLaterAndUnreadNotifications() throws Exception {
        TestSupport.server();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity a = controller.get();
        final Spinner spinner = (Spinner) a.findViewById(R.id.topics_spinner);
        ItemMetadata read = new ItemMetadata();
        read.setClusterID(1009);
        read.setItemId(50091);
        read.setLocale("en");
        try {
            // three stories were pushed, none read yet
            waitUntil(() -> counter(spinner, 2).equals("3") && latest(a) != null && latest(a).getChildCount() > 0);
            assertEquals("", counter(spinner, 1));
            latest(a).getChildAt(0).findViewById(R.id.imageViewReadLaterIcon).performClick();
            assertEquals("1", counter(spinner, 1));

            read.setRead(true);
            ItemMetaDataDbAdapter.getInstance(a).addReadItem(read, false);
            controller.pause().resume();
            assertEquals("2", counter(spinner, 2));
        } finally {
            latest(a).getChildAt(0).findViewById(R.id.imageViewReadLaterIcon).performClick();
            read.setRead(false);
            ItemMetaDataDbAdapter.getInstance(a).addReadItem(read, false);
        }
        assertEquals("", counter(spinner, 1));
    }
}
