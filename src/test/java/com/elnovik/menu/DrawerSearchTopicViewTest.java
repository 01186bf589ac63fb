package com.elnovik.menu;

import static com.elnovik.TestSupport.waitUntil;
import static com.elnovik.fragments.SummaryViewFragmentTest.ids;
import static com.elnovik.fragments.SummaryViewFragmentTest.page;
import static com.elnovik.fragments.SummaryViewFragmentTest.setTopic;
import static com.elnovik.fragments.SummaryViewFragmentTest.since;
import static org.junit.Assert.assertEquals;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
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
import com.elnovik.model.ItemMetadata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DrawerSearchTopicViewTest {

    /**
     * Relies on the drawer's layout order: its third child is a ScrollView whose single child
     * holds one view per topic row.
     */
    static LinearLayout rows(MainActivity activity) {
        DrawerSearchTopicView drawer = (DrawerSearchTopicView) activity.findViewById(R.id.drawer_topics);
        return (LinearLayout) ((ScrollView) drawer.getChildAt(2)).getChildAt(0);
    }

    static TopicRowView row(MainActivity activity, int index) {
        return (TopicRowView) rows(activity).getChildAt(index);
    }

    /** The count a section row of the spinner shows, 0 when none is shown. */
    static int counter(Spinner spinner, int position) {
        String value = ((TextView) spinner.getAdapter().getDropDownView(position, null, spinner).findViewById(R.id.value)).getText().toString();
        return value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    @Test
    public void drawerTopicSwitchesTheFeedFollowedTopicMakesMyNewsAndSearchAutocompletes() throws Exception {
        // Requests are counted from this mark, so fetches made by earlier tests do not reach the
        // since() checks.
        int mark = TestSupport.server().requests().size();
        try {
            final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            final Spinner spinner = (Spinner) a.findViewById(R.id.topics_spinner);
            // Clicking is only meaningful once all three rows exist and the first page has loaded.
            waitUntil(() -> rows(a).getChildCount() == 3 && !ids(a, 0).isEmpty());
            row(a, 1).performClick();
            waitUntil(() -> ids(a, 0).equals("1002 1006 1008 1011"));
            assertEquals("Business", spinner.getSelectedItem());
            // Exactly one fetch of the Business feed, not one per click or reload.
            assertEquals(1, since(mark, "/get_my_news_global/0/0/10/Business.json"));

            // once the drawer closes, a followed topic is in the spinner and a blocked one leaves the feed
            ((CheckBox) row(a, 2).getChildAt(1)).setChecked(true);
            ((CheckBox) row(a, 0).getChildAt(2)).setChecked(true);
            // Opening and closing without animation applies the follow and block set on the
            // checkboxes above at once.
            DrawerLayout drawerLayout = (DrawerLayout) a.findViewById(R.id.drawer_layout);
            drawerLayout.openDrawer(GravityCompat.START, false);
            drawerLayout.closeDrawer(GravityCompat.START, false);
            waitUntil(() -> spinner.getCount() == 6);
            // Against the Business list above, only 1008 is gone, as the blocked topic leaves the
            // feed.
            assertEquals("1002 1006 1011", ids(a, 0));
            assertEquals("Technology", spinner.getItemAtPosition(4));
            spinner.setSelection(3);
            waitUntil(() -> ids(a, 0).equals("1002 1005 1009"));
            // Choosing the followed topic fetches its feed once.
            assertEquals(1, since(mark, "/get_my_news_global/0/0/10/Technology.json"));

            // The search field is the drawer's first child.
            EditText search = (EditText) ((DrawerSearchTopicView) a.findViewById(R.id.drawer_topics)).getChildAt(0);
            search.setText("te");
            // Typing narrows the rows to the autocomplete answer, fetched once for the typed text.
            waitUntil(() -> rows(a).getChildCount() == 1);
            assertEquals("Technology", row(a, 0).getTopicName());
            assertEquals(1, since(mark, "/api4/world/autocomplete/te.json"));
            // Clearing the text restores all three rows without waiting for a fetch.
            search.setText("");
            assertEquals(3, rows(a).getChildCount());
        } finally {
            // Runs even when an assertion fails, so the topic changes made above do not carry into
            // other tests.
            setTopic("Technology", -1);
            setTopic("World", -1);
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
        // three stories were pushed; counts are taken relative to what other tests may have left
        waitUntil(() -> counter(spinner, 2) > 0 && !ids(a, 0).isEmpty());
        // Baselines for the notifications section (position 2) and the read-later section
        // (position 1).
        int unread = counter(spinner, 2);
        int saved = counter(spinner, 1);
        // Saves the first story of the first page, raising the read-later count by one.
        page(a, 0).getView().findViewById(R.id.imageViewReadLaterIcon).performClick();
        try {
            assertEquals(saved + 1, counter(spinner, 1));
            read.setRead(true);
            // Marking cluster 1009 read is only seen by the spinner after a pause and resume.
            ItemMetaDataDbAdapter.getInstance(a).addReadItem(read, false);
            controller.pause().resume();
            assertEquals(unread - 1, counter(spinner, 2));
        } finally {
            // The second click unsaves the story, and writing it back as unread restores the
            // notification count for other tests.
            page(a, 0).getView().findViewById(R.id.imageViewReadLaterIcon).performClick();
            read.setRead(false);
            ItemMetaDataDbAdapter.getInstance(a).addReadItem(read, false);
        }
        assertEquals(saved, counter(spinner, 1));
    }
}
