package com.elnovik.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.elnovik.ItemViewActivity;
import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.WebViewActivity;
import com.elnovik.TestSupport;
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

    @After
    public void tearDown() throws Exception {
        TableUtils.clearTable(DatabaseHelper.getHelper(app).getConnectionSource(), Topic.class);
    }

    private static Intent widgetIntent(Context context, String action, int widgetId) {
        return new Intent(context, WidgetProvider.class).setAction(action).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    }

    /** The list's rows as the home screen gets them, reloaded as on a data change. */
    private RemoteViewsService.RemoteViewsFactory rows(int widgetId) {
        Intent intent = new Intent(app, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(WidgetService.class, intent).create().get()
                .onGetViewFactory(intent);
        factory.onCreate();
        factory.onDataSetChanged();
        return factory;
    }

    private static Object field(Object o, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** A tap on a row: the provider's template completed by the row's fill-in intent, broadcast. */
    private Intent tapRow(RemoteViewsService.RemoteViewsFactory factory, int position, int widgetId) throws Exception {
        Intent fillIn = null;
        for (Object action : (List<?>) field(factory.getViewAt(position), RemoteViews.class, "mActions")) {
            if (action.getClass().getSimpleName().equals("SetOnClickResponse")
                    && (int) field(action, action.getClass().getSuperclass(), "mViewId") == R.id.widget_item) {
                Object response = field(action, action.getClass(), "mResponse");
                fillIn = (Intent) field(response, response.getClass(), "mFillIntent");
            }
        }
        Intent template = new Intent(app, WidgetProvider.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        template.fillIn(fillIn, 0);
        app.sendBroadcast(template);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void listOpensAndRefreshes() throws Exception {
        StubServer server = TestSupport.server();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int widgetId = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget_layout);

        // placing it: every hour
        Activity config = Robolectric.buildActivity(AppWidgetConfigurationActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
        config.findViewById(R.id.freq_3).performClick();
        config.findViewById(R.id.done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(TimeUnit.HOURS.toMillis(1), alarm.getIntervalMs());

        // all news: the latest stories; a tap opens the article screen over its rows
        RemoteViewsService.RemoteViewsFactory factory = rows(widgetId);
        assertEquals(12, factory.getCount());
        View first = factory.getViewAt(0).apply(app, new FrameLayout(app));
        assertEquals("Harbour cities sign a shared flood defence pact", ((TextView) first.findViewById(R.id.title)).getText().toString());
        Intent article = tapRow(factory, 1, widgetId);
        assertEquals(ItemViewActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(1, article.getIntExtra("bundle_index", -1));
        assertEquals(12, article.getLongArrayExtra("bundle_key_id").length);
        assertEquals(50021L, article.getLongArrayExtra("bundle_key_id")[1]);
        assertNull(shadowOf(app).getNextStartedActivity().getExtras());
        ViewPager pages = (ViewPager) Robolectric.buildActivity(ItemViewActivity.class, article).setup().get().findViewById(R.id.pager);
        assertEquals(1, pages.getCurrentItem());

        // my topics: none followed, so the list is empty, with the choose-topics action
        app.sendBroadcast(widgetIntent(app, WidgetProvider.MY_TPOICS_MODE_ACTION, widgetId));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rows(widgetId).getCount());
        app.sendBroadcast(widgetIntent(app, WidgetProvider.CHOOSE_TOPICS_ACTION, widgetId));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("open_drawer", false));

        Topic sports = new Topic();
        sports.setTopicName("Sports");
        TopicDBAdapter.getInstance(app).updateOrInsert(sports);
        int before = server.requests("/get_my_news_global/0/0/20/Sports").size();
        factory = rows(widgetId);
        assertEquals(before + 1, server.requests("/get_my_news_global/0/0/20/Sports").size());
        assertEquals(3, factory.getCount());
        // opening from my topics: back from the article lands on My News
        article = tapRow(factory, 0, widgetId);
        assertEquals(ItemViewActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(50031L, article.getLongArrayExtra("bundle_key_id")[0]);
        Intent root = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), root.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, root).setup();
        assertEquals(app.getString(R.string.topicMyNews), SharedPreference.readString("selected_topic", ""));

        // the header opens the app
        app.sendBroadcast(widgetIntent(app, WidgetProvider.LAUNCH_APP_ACTION, widgetId));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // the schedule's broadcast asks the list to reload
        Intent update = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(WidgetProvider.UPDATE_ACTION, update.getAction());
        app.sendBroadcast(update);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(manager).getViewFor(widgetId));
    }

    /** The refresh choices, removal of the last widget, the topics My Topics reads, and skip to site. */
    @Test
    public void modesAndFrequencies() throws Exception {
        TestSupport.server();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        long[] frequencies = {TimeUnit.MINUTES.toMillis(10), TimeUnit.MINUTES.toMillis(30),
                TimeUnit.HOURS.toMillis(1), TimeUnit.HOURS.toMillis(6)};
        int[] buttons = {R.id.freq_1, R.id.freq_2, R.id.freq_3, R.id.freq_4};
        for (int i = 0; i < buttons.length; i++) {
            Activity config = Robolectric.buildActivity(AppWidgetConfigurationActivity.class,
                    new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)).setup().get();
            config.findViewById(buttons[i]).performClick();
            config.findViewById(R.id.done).performClick();
            assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
            assertEquals(frequencies[i], alarm.getIntervalMs());
            assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        }
        Activity noWidget = Robolectric.buildActivity(AppWidgetConfigurationActivity.class).setup().get();
        assertTrue(noWidget.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noWidget).getResultCode());
        new WidgetProvider().onDisabled(app);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        // My Topics lists the followed topics (types 0 and 3), not the blocked ones
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.widget_layout);
        String[] names = {"Sports", "Technology", "World"};
        int[] types = {0, 3, 1};
        for (int i = 0; i < names.length; i++) {
            Topic topic = new Topic();
            topic.setTopicName(names[i]);
            topic.setTopicType(types[i]);
            TopicDBAdapter.getInstance(app).updateOrInsert(topic);
        }
        app.sendBroadcast(widgetIntent(app, WidgetProvider.MY_TPOICS_MODE_ACTION, widgetId));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, rows(widgetId).getCount());
        app.sendBroadcast(widgetIntent(app, WidgetProvider.ALL_NEWS_MODE_ACTION, widgetId));
        shadowOf(Looper.getMainLooper()).idle();
        RemoteViewsService.RemoteViewsFactory factory = rows(widgetId);
        assertEquals(12, factory.getCount());

        // skip to site: the in-app browser, or the external one
        SharedPreference.writeBoolean("skipToSiteEnabled", true);
        Intent site = tapRow(factory, 0, widgetId);
        assertEquals(WebViewActivity.class.getName(), site.getComponent().getClassName());
        assertEquals("https://www.dailyplanet.example/world/harbour-flood-pact", site.getStringExtra("uri"));
        SharedPreference.writeBoolean("externalBrowserEnabled", true);
        site = tapRow(factory, 0, widgetId);
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://www.dailyplanet.example/world/harbour-flood-pact", site.getDataString());
    }
}
