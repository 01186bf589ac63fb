/*
 * Drives MainActivity under Robolectric through its settings screen, and runs the mail feedback
 * activity on its own. The tests check stored preferences, toasts, the blocked-source table and
 * the intents each click starts. The Source table lives in the database helper and is emptied
 * after each test. started() pops the next intent Robolectric recorded, so a test drains older
 * starts before it checks its own.
 */
package com.elnovik.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.elnovik.MainActivity;
import com.elnovik.ManageSourceActivity;
import com.elnovik.R;
import com.elnovik.TestSupport;
import com.elnovik.database.DatabaseHelper;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.fragments.ReadLaterFragmentTest;
import com.elnovik.fragments.SummaryViewFragment;
import com.elnovik.model.Clusters;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Source;
import com.elnovik.utilities.SharedPreference;
import com.j256.ormlite.table.TableUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        // Clearing the Source table after each test keeps the source blocked in
        // switchesResetSourcesAndMail from filtering another test's feed.
        TableUtils.clearTable(DatabaseHelper.getHelper(app).getConnectionSource(), Source.class);
    }

    /**
     * Scans the clusters the feed fragment holds, as returned by ReadLaterFragmentTest.clusters,
     * for one with the given ID.
     */
    private static boolean shows(SummaryViewFragment feed, long clusterId) {
        for (Clusters c : ReadLaterFragmentTest.clusters(feed)) {
            if (c.getClusterID() == clusterId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null once every recorded start has been consumed, which the draining loop and the
     * assertNull check rely on.
     */
    private static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void switchesResetSourcesAndMail() throws Exception {
        // The test server is started before the activity is built, so the feed loads from it.
        TestSupport.server();
        // Blocking the source before MainActivity is set up means the first feed load already
        // filters it.
        SourceDBAdapter.getInstance(app).addBlockedSource("Tech Ledger");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // a story told by Tech Ledger alone is left out
        assertFalse(shows(ReadLaterFragmentTest.latestFeed(main), 1005));
        // Draining the starts made during setup makes each later started() call return the intent
        // of the click just made.
        while (started(main) != null) {
            // earlier starts are not this test's
        }

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        // Idling the main looper lets the fragment transaction to settings finish before its view
        // is looked up in the container.
        shadowOf(Looper.getMainLooper()).idle();
        View settings = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        settings.findViewById(R.id.toggleSwitchSkipToSite).performClick();
        settings.findViewById(R.id.toggleSwitchExternalBrowser).performClick();
        assertTrue(SharedPreference.readBoolean("skipToSiteEnabled", false));
        assertTrue(SharedPreference.readBoolean("externalBrowserEnabled", false));

        // reset clears the per-source counters
        SharedPreference.writeString("source_hit_count", "{\"Daily Planet\":3}");
        // The counter was seeded with a non-empty map, so the empty map "{}" after the click shows
        // that the reset ran.
        settings.findViewById(R.id.buttonReset).performClick();
        assertEquals("{}", SharedPreference.readString("source_hit_count", ""));
        assertEquals(main.getString(R.string.src_pref_cleared), ShadowToast.getTextOfLatestToast());

        // suggest a source: nothing to send while the fields are empty, then a mail
        settings.findViewById(R.id.buttonSend).performClick();
        // While the URL field is empty, the send click starts nothing.
        assertNull(started(main));
        EditText source = (EditText) settings.findViewById(R.id.edtSourceUrl);
        source.setText("https://gazette.example/");
        settings.findViewById(R.id.buttonSend).performClick();
        // The send click wraps the mail intent in a chooser, so the SENDTO intent is read from the
        // chooser's EXTRA_INTENT.
        Intent chooser = started(main);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("https://gazette.example/"));
        // Cycling the activity from pause back to resume acts out leaving for the mail app and
        // returning before the chooser's result is delivered; that result then empties the source
        // field.
        controller.pause().stop().restart().start().resume();
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals("", source.getText().toString());

        // manage sources: unblock, block again, unblock
        settings.findViewById(R.id.manage_sources).performClick();
        // ManageSourceActivity is built from the intent the manage button started, so it receives
        // whatever extras the settings screen put on it.
        ManageSourceActivity manage = Robolectric.buildActivity(ManageSourceActivity.class, started(main)).setup().get();
        ListView list = (ListView) manage.findViewById(R.id.sources_list);
        assertEquals("Tech Ledger", list.getItemAtPosition(0));
        assertTrue(list.isItemChecked(0));
        // Each click on the first row toggles the block: after the first no source names remain,
        // the second stores the source as blocked again, and the third unblocks it before the
        // return to the feed.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(SourceDBAdapter.getInstance(app).getAllSourcesNames().isEmpty());
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(SourceDBAdapter.getInstance(app).getSourceByName("Tech Ledger").isBlocked());
        list.performItemClick(list.getChildAt(0), 0, 0);
        manage.finish();

        // back on the feed: the source is shown again, and a story opens on its site in the browser
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        final SummaryViewFragment feed = ReadLaterFragmentTest.latestFeed(main);
        // The feed fragment is looked up again after going back, and the wait polls until the
        // unblocked story shows in it.
        TestSupport.waitUntil(() -> shows(feed, 1005));
        RelatedItems first = ReadLaterFragmentTest.clusters(feed).get(0).getShowedItem();
        // Both switches were turned on earlier, so clicking the first story starts ACTION_VIEW on
        // its URI instead of opening it in the app.
        feed.getView().findViewById(R.id.parent).performClick();
        Intent browser = started(main);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(first.getUri(), browser.getDataString());
    }

    @Test
    public void feedbackByMail() {
        ActivityController<SendFeedbackActivity> controller = Robolectric.buildActivity(SendFeedbackActivity.class).setup();
        // setup() runs the activity through to resume, and the chooser it starts on launch is
        // already recorded.
        Intent chooser = started(controller.get());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(app.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // A RESULT_OK from the chooser makes the activity finish.
        shadowOf(controller.get()).receiveResult(chooser, Activity.RESULT_OK, null);
        assertTrue(controller.get().isFinishing());
    }
}
