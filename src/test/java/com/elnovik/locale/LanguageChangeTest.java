/*
 * Robolectric tests of switching the feed language. A first run on a Spanish device picks Spanish
 * from the picker over the feed, then returns to English through settings and
 * ManageLocaleActivity. Each switch is checked against stub-server request counts, the stored
 * "current_locale" and a local broadcast. A second test calls LocaleManager.setLocale directly and
 * checks what the singleton restores on a fresh start. setUp stores a push registration so a
 * switch can renew it; tearDown restores the JVM locale and the English feed.
 */
package com.elnovik.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elnovik.MainActivity;
import com.elnovik.ManageLocaleActivity;
import com.elnovik.R;
import com.elnovik.TestSupport;
import com.elnovik.fragments.PerspectivesFragment;
import com.elnovik.menu.GeneralSettingsFragment;
import com.elnovik.social.UserProfileManager;
import com.elnovik.stubserver.StubServer;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.SharedPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LanguageChangeTest {

    /**
     * The JVM default locale is captured here and restored in tearDown, since Locale.setDefault
     * affects the whole process.
     */
    private final Locale deviceLocale = Locale.getDefault();
    /**
     * The array is a counter the anonymous receiver can increment.
     */
    private final int[] told = new int[1];
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Counts "event_language_changed" broadcasts; the tests expect exactly one per real
            // language change.
            told[0]++;
        }
    };
    private Application app;
    private StubServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = TestSupport.server();
        // the device holds a push registration of this app version
        SharedPreference.writeString("gcm_reg_id", "reg-" + System.nanoTime());
        SharedPreference.writeInteger("registered_app_ver", CommonUtilities.getAppVersion(app));
        // The receiver listens on LocalBroadcastManager, so only in-process broadcasts are
        // counted.
        LocalBroadcastManager.getInstance(app).registerReceiver(listener, new IntentFilter("event_language_changed"));
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is a per-application singleton, so the receiver must be removed or
        // it would keep counting in later tests.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
        Locale.setDefault(deviceLocale);
        // back to the default feed locale (the stored one, so nothing is sent)
        SharedPreference.writeString("current_locale", "en");
        LocaleManager.getInstance().setLocale("en", app);
        // updateURLs recomputes the profile URLs, such as URL_PERSONAL_ENG, from the restored
        // locale.
        UserProfileManager.updateURLs();
    }

    private int count(String path) {
        // The stub server keeps requests across the test, so callers record counts before an
        // action and wait for them to grow.
        return server.requests(path).size();
    }

    /** First run on a Spanish device: the picker over the feed, then back to English from the settings. */
    @Test
    public void pickAndChangeLanguage() throws Exception {
        // The default locale is set before the activity is built.
        Locale.setDefault(new Locale("es"));
        final int deleteWorld = count("/api3/world/delete_registration");
        final int registerMundo = count("/api3/mundo/register_notification_id");
        final int feedMundo = count("/api6/mundo/get_mixed_summary_global");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = controller.get();
        Fragment perspectives = main.getSupportFragmentManager().findFragmentById(R.id.container);
        // The picker is a child fragment of the container fragment, tagged "locale_frag", and its
        // view is the ListView.
        final Fragment picker = perspectives.getChildFragmentManager().findFragmentByTag("locale_frag");
        ListView list = (ListView) picker.getView();
        assertEquals("español", list.getItemAtPosition(1));
        list.performItemClick(list.getChildAt(1), 1, 1);

        // The switch is done when three requests have gone out: the world registration deleted, a
        // mundo registration sent and the mundo feed fetched.
        TestSupport.waitUntil(() -> count("/api3/world/delete_registration") > deleteWorld
                && count("/api3/mundo/register_notification_id") > registerMundo
                && count("/api6/mundo/get_mixed_summary_global") > feedMundo);
        assertEquals("es", SharedPreference.readString("current_locale", ""));
        assertEquals("es", LocaleManager.getInstance().getCurrentLocale().getLang());
        assertEquals(1, told[0]);
        // The URL is passed as the failure message so a wrong value shows in the report.
        assertTrue(UserProfileManager.URL_PERSONAL_ENG, UserProfileManager.URL_PERSONAL_ENG.contains("/mundo/"));

        // settings -> language -> English
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        // Idling commits the fragment transaction started by the menu item, so the container then
        // holds GeneralSettingsFragment.
        shadowOf(Looper.getMainLooper()).idle();
        GeneralSettingsFragment settings = (GeneralSettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        settings.getView().findViewById(R.id.change_lang).performClick();
        // Robolectric only records the started intent, so the test builds ManageLocaleActivity
        // from it by hand.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ManageLocaleActivity.class.getName(), started.getComponent().getClassName());
        // The main activity is paused and stopped, as when another activity covers it.
        controller.pause().stop();
        ActivityController<ManageLocaleActivity> manage = Robolectric.buildActivity(ManageLocaleActivity.class, started).setup();
        // The language list is the container's first child, with Spanish at index 1 checked from
        // the earlier pick.
        ListView languages = (ListView) ((ViewGroup) manage.get().findViewById(R.id.container)).getChildAt(0);
        assertTrue(languages.isItemChecked(1));
        // Baselines are taken just before the click, so the waits below see only requests caused
        // by the switch back.
        final int deleteMundo = count("/api3/mundo/delete_registration");
        final int registerWorld = count("/api3/world/register_notification_id");
        final int feedWorld = count("/api6/world/get_mixed_summary_global");
        languages.performItemClick(languages.getChildAt(0), 0, 0);
        // Picking a language finishes the locale activity.
        assertTrue(manage.get().isFinishing());
        // back on the main screen, the feed comes in English
        controller.restart().start().resume();
        TestSupport.waitUntil(() -> count("/api3/mundo/delete_registration") > deleteMundo
                && count("/api3/world/register_notification_id") > registerWorld
                && count("/api6/world/get_mixed_summary_global") > feedWorld);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PerspectivesFragment);
        assertEquals("en", SharedPreference.readString("current_locale", ""));
        // The second broadcast comes from the switch back to English.
        assertEquals(2, told[0]);
    }

    /** setLocale: the stored language again, an unknown one, and a new one. */
    @Test
    public void setLocaleBranches() throws Exception {
        // This test runs with the push registration id stored in setUp removed.
        SharedPreference.removeKey("gcm_reg_id");
        LocaleManager manager = LocaleManager.getInstance();
        manager.setLocale("en", app);
        // "en" matches the stored language and "fr" is not offered, so neither call changes
        // anything or sends a broadcast.
        manager.setLocale("fr", app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, told[0]);
        assertEquals("en", manager.getCurrentLocale().getLang());
        assertEquals("en", SharedPreference.readString("current_locale", ""));

        manager.setLocale("es", app);
        // The repeated "es" matches the language just stored, so it adds no second broadcast.
        manager.setLocale("es", app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, told[0]);
        assertEquals("es", SharedPreference.readString("current_locale", ""));
        // getAllNewsURL(0, 10, 24) puts 24 right after the summary path, then the topic, then 0
        // and 10.
        assertTrue(manager.getAllNewsURL(0, 10, 24).endsWith("/api6/mundo/get_mixed_summary_global/24/All%20Topics/0/10.json"));

        // on the next start: the kept language, or the config's hosts for one no longer offered
        Field instance = LocaleManager.class.getDeclaredField("mInstance");
        // Clearing the private static mInstance by reflection makes getInstance build a new
        // manager from stored preferences, as on a fresh start.
        instance.setAccessible(true);
        instance.set(null, null);
        assertEquals("mundo", LocaleManager.getInstance().getCurrentLocale().getSubsystem());
        SharedPreference.writeString("current_locale", "fr");
        instance.set(null, null);
        // A stored "fr" is no longer offered, so the subsystem falls back to world while the
        // language stays "fr".
        assertEquals("world", LocaleManager.getInstance().getCurrentLocale().getSubsystem());
        assertEquals("fr", LocaleManager.getInstance().getCurrentLocale().getLang());
    }
}
