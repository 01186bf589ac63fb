/*
 * Runs a home-screen news list widget and handles the broadcasts sent by its own buttons, list
 * rows and refresh alarm. onUpdate builds each instance with createRemoteViews, which connects the
 * list to WidgetService and sets a PendingIntent back to this provider for every control.
 * onReceive handles each action: a tapped row opens the item in the app or a browser,
 * UPDATE_ACTION reloads the lists, and the two mode actions switch between all news and my topics.
 * The active mode is kept in the "widget_mode" preference, which both onReceive and
 * createRemoteViews read. scheduleAlarms and cancelAlarms build the same broadcast, so cancel
 * matches the alarm that scheduling set.
 */
package com.elnovik.widget;

import static com.elnovik.grow.EventParameter.from;
import static com.elnovik.utilities.LogUtils.LOGI;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.TaskStackBuilder;
import android.view.View;
import android.widget.RemoteViews;

import com.elnovik.ItemViewActivity;
import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.WebViewActivity;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.SharedPreference;

import java.util.concurrent.TimeUnit;

public class WidgetProvider extends AppWidgetProvider {
	
	private static String TAG = WidgetProvider.class.getSimpleName();
	
	public static final String UPDATE_ACTION = "com.elnovik.update_action";
	public static final String READ_ACTION = "read_action";
	public static final String INIT_ACTION = "init_action";
	public static final String CHOOSE_TOPICS_ACTION = "choose_topics_action";
	public static final String LAUNCH_APP_ACTION = "launch_app";
	
	/**
	 * Values stored under "widget_mode". When nothing is stored, MODE_ALL_NEWS is read.
	 */
	public static final int MODE_ALL_NEWS = 1;
	public static final int MODE_MY_TOPICS = 2;
	
	public static final String ALL_NEWS_MODE_ACTION = "all_news_mode";
	/**
	 * These action names double as the analytics "mode" value when a row is opened.
	 */
	public static final String MY_TPOICS_MODE_ACTION = "my_news_mode";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		// -1 when the broadcast carries no widget id.
		int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		int currentMode = SharedPreference.readInteger("widget_mode", MODE_ALL_NEWS);
        
		if (intent.getAction().equals(READ_ACTION)) {
			
			// Reads the position, associatedSource and uri extras carried by the tapped row's
			// broadcast.
			AnalyticsManager.logOutOfSession("Launched from widget", 
					from("item position", intent.getExtras().getString("position")), 
					from("item source", intent.getExtras().getString("associatedSource")),
					from("mode", currentMode == MODE_ALL_NEWS ? ALL_NEWS_MODE_ACTION: MY_TPOICS_MODE_ACTION));
			
			final Intent i = new Intent();
			// Copies every extra so the target screen gets the item's data. FLAG_ACTIVITY_NEW_TASK
			// is required to start an activity from a receiver's context.
			i.putExtras(intent.getExtras());
			i.putExtra("from_widget", true);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			
			// Picks the destination. With both preferences on, the uri opens through ACTION_VIEW.
			// With only skip-to-site on, WebViewActivity opens. Otherwise ItemViewActivity opens.
			if (SharedPreference.readBoolean("skipToSiteEnabled", false)) {
				
				if (SharedPreference.readBoolean("externalBrowserEnabled", false)) {
					i.setAction(Intent.ACTION_VIEW);
					i.setData(Uri.parse(intent.getExtras().getString("uri")));
				} else {
					i.setClass(context, WebViewActivity.class);
				}
					
				context.startActivity(i);
			} else {
				i.setClass(context, ItemViewActivity.class);
				// Adds ItemViewActivity's parent stack so Back leads into the app. Index 0 is the
				// root intent, which gets select_nav in my-topics mode.
				TaskStackBuilder builder = TaskStackBuilder.create(context).addNextIntentWithParentStack(i);
				if (currentMode == MODE_MY_TOPICS) {
					builder.editIntentAt(0).putExtra("select_nav", Constants.NAV_ITEM_MY_TOPICS);
				}
				builder.startActivities();
			}
        }
		
		if (intent.getAction().equals(UPDATE_ACTION)) {
	        int[] ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
	        
	        // The alarm broadcast from getUpdateWigetPendingIntent carries no ids, so it falls
	        // back to every placed instance of this provider.
	        if (ids == null) {
	            ComponentName name = new ComponentName(context, WidgetProvider.class);
	            ids = AppWidgetManager.getInstance(context).getAppWidgetIds(name);
	        }
	        
	        mgr.notifyAppWidgetViewDataChanged(ids, R.id.widget_listview);
		}
		
		if (intent.getAction().equals(CHOOSE_TOPICS_ACTION)) {
			Intent i = new Intent(context, MainActivity.class);
			i.putExtra("open_drawer", true);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			context.startActivity(i);
		}
		
		if (intent.getAction().equals(LAUNCH_APP_ACTION)) {
			
			AnalyticsManager.logOutOfSession("Launched from widget");
			
			Intent i = new Intent(context, MainActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			context.startActivity(i);
		}

        // A tap on the mode that is already active returns at once, without restyling or calling
        // super.
        if (intent.getAction().equals(ALL_NEWS_MODE_ACTION)) {
        	
        	//update mode flag
        	if (currentMode == MODE_ALL_NEWS) {
        		return;
        	}
        	SharedPreference.writeInteger("widget_mode", MODE_ALL_NEWS);
        	
            // Restyles the mode switch: the chosen side gets its selected background and primary
            // text colour, and the other side white text. The empty-view text follows the mode,
            // and the choose-topics button is hidden.
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout); 
            rv.setInt(R.id.mode_my_topics, "setBackgroundResource", R.drawable.widget_topic_unselected_left);
            rv.setInt(R.id.mode_all_news, "setBackgroundResource", R.drawable.widget_topic_selected_right);
            rv.setTextColor(R.id.mode_all_news, context.getResources().getColor(R.color.primary));
            rv.setTextColor(R.id.mode_my_topics, context.getResources().getColor(R.color.white));
            rv.setTextViewText(R.id.empty_view_text, context.getString(R.string.empty_widget_text));
            rv.setViewVisibility(R.id.empty_view_action, View.GONE);
            
            // Partial update keeps the adapter and click intents set in createRemoteViews; a full
            // update would replace them.
            mgr.partiallyUpdateAppWidget(widgetId, rv);
            // Reloads this widget's list so its content follows the new mode.
            mgr.notifyAppWidgetViewDataChanged(widgetId, R.id.widget_listview);
        }
        
        if (intent.getAction().equals(MY_TPOICS_MODE_ACTION)) {
        	
        	//update mode flag
            if (currentMode == MODE_MY_TOPICS) {
        		return;
        	}
            SharedPreference.writeInteger("widget_mode", MODE_MY_TOPICS);
        	
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout); 
            rv.setInt(R.id.mode_my_topics, "setBackgroundResource", R.drawable.widget_topic_selected_left);
            rv.setInt(R.id.mode_all_news, "setBackgroundResource", R.drawable.widget_topic_unselected_right);
            rv.setTextColor(R.id.mode_all_news, context.getResources().getColor(R.color.white));
            rv.setTextColor(R.id.mode_my_topics, context.getResources().getColor(R.color.primary));
            rv.setTextViewText(R.id.empty_view_text, context.getString(R.string.empty_widget_text_my_topics));
            // Only in my-topics mode is the empty-view button shown; it sends
            // CHOOSE_TOPICS_ACTION.
            rv.setViewVisibility(R.id.empty_view_action, View.VISIBLE);
            
            mgr.partiallyUpdateAppWidget(widgetId, rv);
            mgr.notifyAppWidgetViewDataChanged(widgetId, R.id.widget_listview);
        }
        
		// Lets the base class dispatch the standard widget broadcasts to onUpdate, onEnabled,
		// onDisabled and the other callbacks.
		super.onReceive(context, intent);
	}

	@Override
	public void onEnabled(Context context) {
		
		super.onEnabled(context);
		LOGI(TAG, "onEnabled");
		AnalyticsManager.logOutOfSession("Widget is enabled", EventParameter.from("value", true));
	}
	
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		AnalyticsManager.logOutOfSession("Widget is enabled", EventParameter.from("value", false));
		LOGI(TAG, "onDisabled");
		// Stops the periodic refresh once the last instance is removed.
		cancelAlarms(context);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// Sends a full RemoteViews for each instance, which replaces the adapter and every click
		// intent.
		for (int i = 0; i < appWidgetIds.length; i++) {

			RemoteViews rv = createRemoteViews(context, appWidgetIds[i]);
			appWidgetManager.updateAppWidget(appWidgetIds[i], rv); 
		}	

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
	public RemoteViews createRemoteViews(final Context context, int appWidgetId) {
		
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout); 

        Intent intent = new Intent(context, WidgetService.class).putExtra(
				AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		
		// Extras are ignored by Intent.filterEquals, so the intent's own URI is put in its data to
		// keep it distinct per widget id. Without it, two widgets would share one adapter intent
		// and one set of request-code-0 PendingIntents.
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		
		rv.setRemoteAdapter(R.id.widget_listview, intent);
		
		Intent clickIntent = new Intent(context, WidgetProvider.class);  
		clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));
		PendingIntent clickPendingIntent = PendingIntent.getBroadcast(
				context, 0, clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
		// The template for list rows; each row adds its own fill-in extras to it.
		rv.setPendingIntentTemplate(R.id.widget_listview, clickPendingIntent);
		
		Intent allNewsModeIntent = new Intent(context, WidgetProvider.class);
		allNewsModeIntent.setAction(ALL_NEWS_MODE_ACTION);
      	allNewsModeIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
      	allNewsModeIntent.setData(Uri.parse(allNewsModeIntent.toUri(Intent.URI_INTENT_SCHEME)));
      	// All of these broadcasts use request code 0. They stay separate because their actions and
      	// data URIs differ.
      	PendingIntent allNewsPending = PendingIntent.getBroadcast(context, 0, allNewsModeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      	rv.setOnClickPendingIntent(R.id.mode_all_news, allNewsPending);
   
      	Intent myTopicsModeIntent = new Intent(context, WidgetProvider.class);
      	myTopicsModeIntent.setAction(MY_TPOICS_MODE_ACTION);
      	myTopicsModeIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
      	myTopicsModeIntent.setData(Uri.parse(myTopicsModeIntent.toUri(Intent.URI_INTENT_SCHEME)));
      	PendingIntent myTopicsPending = PendingIntent.getBroadcast(context, 0, myTopicsModeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      	rv.setOnClickPendingIntent(R.id.mode_my_topics, myTopicsPending);
      	
		Intent emptyAction = new Intent(context, WidgetProvider.class);
		emptyAction.setAction(CHOOSE_TOPICS_ACTION);
		emptyAction.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		emptyAction.setData(Uri.parse(emptyAction.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent emptyActionPendingIntent = PendingIntent.getBroadcast(context, 0, emptyAction, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.empty_view_action, emptyActionPendingIntent);
        
        Intent launchAppAction = new Intent(context, WidgetProvider.class);
		launchAppAction.setAction(LAUNCH_APP_ACTION);
		launchAppAction.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		launchAppAction.setData(Uri.parse(launchAppAction.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent launchAppActionPending = PendingIntent.getBroadcast(context, 0, launchAppAction, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.app_name, launchAppActionPending);
        // The empty view shows while the adapter has no rows.
        rv.setEmptyView(R.id.widget_listview, R.id.empty_view);
        // The layout shows the all-news mode; a stored my-topics mode is shown as the switch does.
        if (SharedPreference.readInteger("widget_mode", MODE_ALL_NEWS) == MODE_MY_TOPICS) {
            rv.setInt(R.id.mode_my_topics, "setBackgroundResource", R.drawable.widget_topic_selected_left);
            rv.setInt(R.id.mode_all_news, "setBackgroundResource", R.drawable.widget_topic_unselected_right);
            rv.setTextColor(R.id.mode_all_news, context.getResources().getColor(R.color.white));
            rv.setTextColor(R.id.mode_my_topics, context.getResources().getColor(R.color.primary));
            rv.setTextViewText(R.id.empty_view_text, context.getString(R.string.empty_widget_text_my_topics));
            rv.setViewVisibility(R.id.empty_view_action, View.VISIBLE);
        }
        
        return rv;
	}
	
	/**
	 * ELAPSED_REALTIME does not wake the device. The first refresh comes one interval from now,
	 * then repeats. For example, a 30-minute setting (1,800,000 ms) fires at now plus 1,800,000
	 * and every 1,800,000 ms after that. With nothing stored, the interval is 10 minutes.
	 */
	static void scheduleAlarms(Context ctxt) {
		AlarmManager mgr =
			(AlarmManager) ctxt.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = getUpdateWigetPendingIntent(ctxt);
		
		long frequency = SharedPreference.readLong("widget_freq",
				TimeUnit.MINUTES.toMillis(10));
		mgr.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + frequency, frequency, pi);
	}
	
	static void cancelAlarms(Context ctxt) {
		AlarmManager mgr = (AlarmManager)ctxt.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = getUpdateWigetPendingIntent(ctxt);
		mgr.cancel(pi);
	}
	
	private static PendingIntent getUpdateWigetPendingIntent(Context context) 
	{
		// FLAG_CANCEL_CURRENT cancels any existing PendingIntent for this intent before a new one
		// is made.
		return PendingIntent.getBroadcast (context, 0, new Intent(UPDATE_ACTION).setClass(context, WidgetProvider.class), PendingIntent.FLAG_CANCEL_CURRENT);
	}
}
