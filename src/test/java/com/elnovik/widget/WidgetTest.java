/*
 * These Robolectric tests drive the home-screen widget end to end. The configuration activity
 * schedules a repeating alarm that sends WidgetProvider.UPDATE_ACTION. WidgetService's
 * RemoteViewsFactory supplies the rows, either the latest stories or those of the followed topics,
 * and mode changes arrive as broadcasts to WidgetProvider. A tap on a row is simulated by pulling
 * the row's fill-in intent out of its RemoteViews by reflection and broadcasting it, then checking
 * the activity that starts. The tests share the Topic table, which is emptied after each test, the
 * SharedPreference flags and the stub server's canned stories.
 */
package com.elnovik.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.elnovik.ItemViewActivity;
import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.TestSupport;
import com.elnovik.WebViewActivity;
import com.elnovik.database.DatabaseHelper;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.model.Topic;
import com.elnovik.stubserver.StubServer;
import com.elnovik.utilities.SharedPreference;
import com.j256.ormlite.table.TableUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    @After
    public void tearDown() throws Exception {
        // Without this, topics inserted by one test would stay in the database and change the My
        // Topics row counts of the next, such as the empty list expected at first.
        TableUtils.clearTable(DatabaseHelper.getHelper(app).getConnectionSource(), Topic.class);
    }

    private Intent send(String action, int widgetId) {
        app.sendBroadcast(new Intent(app, WidgetProvider.class).setAction(action).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        // Idling the main looper runs the provider's onReceive, so any activity it starts is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /** The list's rows as the home screen gets them after a data change. */
    private RemoteViewsFactory rows(int widgetId) {
        Intent intent = new Intent(app, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        RemoteViewsFactory factory = Robolectric.buildService(WidgetService.class, intent).create().get().onGetViewFactory(intent);
        // Each call builds a fresh factory and loads it as the home screen does after a data
        // change, so the rows reflect the widget's current mode and the topics stored at that
        // moment.
        factory.onDataSetChanged();
        return factory;
    }

    /**
     * getDeclaredField looks only at the class given, not its superclasses, so callers must pass
     * the class that declares the field.
     */
    private static Object field(Object o, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** A tap on a row: the provider's template completed by the row's fill-in intent; the activity it starts. */
    private Intent tapRow(RemoteViewsFactory factory, int position, int widgetId) throws Exception {
        Intent tap = new Intent(app, WidgetProvider.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // RemoteViews keeps its pending view operations in the private list mActions. The click
        // response for widget_item holds the row's fill-in intent, and reading it depends on these
        // framework field names.
        for (Object action : (List<?>) field(factory.getViewAt(position), RemoteViews.class, "mActions")) {
            if (action.getClass().getSimpleName().equals("SetOnClickResponse")
                    && (int) field(action, action.getClass().getSuperclass(), "mViewId") == R.id.widget_item) {
                Object response = field(action, action.getClass(), "mResponse");
                // fillIn with flags 0 merges the row's extras but keeps the component already set,
                // so the broadcast still goes to WidgetProvider.
                tap.fillIn((Intent) field(response, response.getClass(), "mFillIntent"), 0);
            }
        }
        app.sendBroadcast(tap);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private int configure(int button, int widgetId) {
        Activity config = Robolectric.buildActivity(AppWidgetConfigurationActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
        config.findViewById(button).performClick();
        config.findViewById(R.id.done).performClick();
        // The result code shows whether the configuration was accepted; the first test expects
        // RESULT_OK.
        return shadowOf(config).getResultCode();
    }

    @Test
    public void listOpensAndRefreshes() throws Exception {
        StubServer server = TestSupport.server();
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.widget_layout);
        // freq_3 is the third choice, which the frequencies table in the second test maps to one
        // hour.
        assertEquals(Activity.RESULT_OK, configure(R.id.freq_3, widgetId));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(TimeUnit.HOURS.toMillis(1), alarm.getIntervalMs());
        // The alarm's PendingIntent holds the update broadcast to the provider, not a service or
        // an activity.
        Intent update = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(WidgetProvider.UPDATE_ACTION, update.getAction());
        assertEquals(WidgetProvider.class.getName(), update.getComponent().getClassName());

        // all news: the latest stories; a tap opens the article pager over the rows, above the main screen
        RemoteViewsFactory factory = rows(widgetId);
        // The stub server's latest-stories answer gives 12 rows.
        assertEquals(12, factory.getCount());
        TextView title = (TextView) factory.getViewAt(0).apply(app, new FrameLayout(app)).findViewById(R.id.title);
        assertEquals("Harbour cities sign a shared flood defence pact", title.getText().toString());
        Intent article = tapRow(factory, 1, widgetId);
        assertEquals(ItemViewActivity.class.getName(), article.getComponent().getClassName());
        // The article intent carries the ids of all rows, with the tapped row's index in
        // bundle_index. Tapping row 1 therefore gives id 50021 at index 1, so the pager can swipe
        // across the widget's rows.
        assertEquals(50021L, article.getLongArrayExtra("bundle_key_id")[1]);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, article.getIntExtra("bundle_index", -1));

        // my topics: empty without followed topics, with the action that opens the drawer
        send(WidgetProvider.MY_TPOICS_MODE_ACTION, widgetId);
        // With no topics stored, the My Topics list is empty.
        assertEquals(0, rows(widgetId).getCount());
        assertTrue(send(WidgetProvider.CHOOSE_TOPICS_ACTION, widgetId).getBooleanExtra("open_drawer", false));
        Topic sports = new Topic();
        sports.setTopicName("Sports");
        TopicDBAdapter.getInstance(app).updateOrInsert(sports);
        // The count is taken before the insert because earlier loads may have made the same
        // request already.
        int asked = server.requests("/get_my_news_global/0/0/20/Sports").size();
        factory = rows(widgetId);
        // Reloading the rows after the insert makes exactly one new request for the followed
        // topic.
        assertEquals(asked + 1, server.requests("/get_my_news_global/0/0/20/Sports").size());
        assertEquals(3, factory.getCount());
        // back from an article opened here lands on My News
        assertEquals(50031L, tapRow(factory, 0, widgetId).getLongArrayExtra("bundle_key_id")[0]);
        // Building MainActivity from the next recorded intent, the one started with the article,
        // makes it select My News and store that choice under selected_topic.
        Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        assertEquals(app.getString(R.string.topicMyNews), SharedPreference.readString("selected_topic", ""));

        assertEquals(MainActivity.class.getName(), send(WidgetProvider.LAUNCH_APP_ACTION, widgetId).getComponent().getClassName());
    }

    /** Each refresh choice replaces the alarm; the last widget's removal stops it; My Topics' topics; skip to site. */
    @Test
    public void modesAndFrequencies() throws Exception {
        TestSupport.server();
        // Index i pairs each button with its interval: freq_1 is 10 minutes, freq_2 30 minutes,
        // freq_3 1 hour and freq_4 6 hours.
        long[] frequencies = {TimeUnit.MINUTES.toMillis(10), TimeUnit.MINUTES.toMillis(30),
                TimeUnit.HOURS.toMillis(1), TimeUnit.HOURS.toMillis(6)};
        int[] buttons = {R.id.freq_1, R.id.freq_2, R.id.freq_3, R.id.freq_4};
        for (int i = 0; i < buttons.length; i++) {
            // Widget id 7 was never created through the shadow manager; configuring it is enough
            // to schedule the alarm.
            configure(buttons[i], 7);
            // Still one alarm after each choice, so a new choice replaces the alarm rather than
            // adding to it.
            assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
            assertEquals(frequencies[i], shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());
        }
        // onDisabled runs when the last widget is removed, and it cancels the update alarm.
        new WidgetProvider().onDisabled(app);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        // My Topics reads the followed topics (types 0 and 3), not the blocked ones
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.widget_layout);
        String[] names = {"Sports", "Technology", "World"};
        int[] types = {0, 3, 1};
        for (int i = 0; i < names.length; i++) {
            Topic topic = new Topic();
            topic.setTopicName(names[i]);
            topic.setTopicType(types[i]);
            TopicDBAdapter.getInstance(app).updateOrInsert(topic);
        }
        send(WidgetProvider.MY_TPOICS_MODE_ACTION, widgetId);
        // Six rows come from the two followed topics; Sports alone gave three in the first test.
        // World, of type 1, adds nothing.
        assertEquals(6, rows(widgetId).getCount());
        // a full update keeps showing My Topics
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        new WidgetProvider().onUpdate(app, manager, new int[]{widgetId});
        // The view is the RemoteViews that the shadow manager last received for this widget, the
        // one built by onUpdate.
        assertEquals(View.VISIBLE, shadowOf(manager).getViewFor(widgetId).findViewById(R.id.empty_view_action).getVisibility());
        send(WidgetProvider.ALL_NEWS_MODE_ACTION, widgetId);
        RemoteViewsFactory factory = rows(widgetId);
        assertEquals(12, factory.getCount());

        // skip to site: the in-app browser, or the external one
        String site = "https://www.dailyplanet.example/world/harbour-flood-pact";
        // With skip to site on, a tap opens the story's site instead of the article pager, here in
        // WebViewActivity with the address as the "uri" extra.
        SharedPreference.writeBoolean("skipToSiteEnabled", true);
        Intent open = tapRow(factory, 0, widgetId);
        assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(site, open.getStringExtra("uri"));
        // Adding the external-browser flag turns the same tap into an ACTION_VIEW intent whose
        // data is the site address.
        SharedPreference.writeBoolean("externalBrowserEnabled", true);
        open = tapRow(factory, 0, widgetId);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(site, open.getDataString());
    }
}
