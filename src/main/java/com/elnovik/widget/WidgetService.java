/*
 * Supplies the rows of a home-screen widget list by fetching one page of the latest news summary
 * over HTTPS and turning each cluster's shown item into a RemoteViews row. The host calls
 * onDataSetChanged on a binder thread, which loads the data. It then calls getCount and getViewAt,
 * which read the two fields that onDataSetChanged assigns together. Each row gets a fill-in intent
 * that carries the article's own extras plus the id array of all rows. A failed fetch leaves both
 * fields untouched, so the list keeps showing the previous rows.
 */
package com.elnovik.widget;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.elnovik.R;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.LatestNewsResultModel;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Topic;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.google.gson.Gson;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Feeds the widget list: the latest summary of all news or of the user's topics, depending on the
 * widget mode stored by WidgetProvider. Each row carries the extras WidgetProvider needs to open
 * the article.
 */
public class WidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Every bind creates a new factory that starts with no rows. The application context it
        // receives is what the database, the HTTP client and the package-name lookup below use.
        return new WidgetViewsFactory(getApplicationContext());
    }

    private static class WidgetViewsFactory implements RemoteViewsFactory {

        private static final String TAG = "WidgetService";
        /**
         * This is the page size asked of the server. The row count can be lower, because clusters
         * without a shown item are dropped.
         */
        private static final int ENTRIES = 20;

        private final Context mContext;
        /**
         * The rows the host reads. Only onDataSetChanged replaces the list, and it does so as a
         * whole list, never by editing it in place.
         */
        private List<RelatedItems> mItems = new ArrayList<>();
        /**
         * Server item ids of mItems, in the same order. Every row's click intent carries the whole
         * array, so the opened pager can page through all widget rows.
         */
        private long[] mItemIds = new long[0];

        WidgetViewsFactory(Context context) {
            mContext = context;
        }

        /**
         * Nothing needs setting up here. Rows are loaded only in onDataSetChanged, so getCount
         * stays 0 until a fetch succeeds.
         */
        @Override
        public void onCreate() {
        }

        /**
         * Runs on a binder thread, so the summary is fetched synchronously. A failed fetch keeps
         * the rows already shown.
         */
        @Override
        public void onDataSetChanged() {
            // A null result means the request failed, and the old rows stay. An empty list is a
            // real answer and clears the rows.
            List<RelatedItems> items = fetchItems();
            if (items == null) {
                return;
            }
            // The id array is built before either field is assigned, so items and ids always
            // change together. For example, rows with ids 501, 502 and 503 give {501, 502, 503},
            // and tapping the second row opens the pager at index 1 with all three pages.
            long[] ids = new long[items.size()];
            for (int i = 0; i < items.size(); i++) {
                ids[i] = items.get(i).getItemID();
            }
            mItems = items;
            mItemIds = ids;
        }

        /**
         * The shown item of every cluster of the first summary page; an empty list in My Topics
         * mode without topics; null when the request fails.
         */
        private List<RelatedItems> fetchItems() {
            String url;
            // When no mode has been stored yet, the widget shows all news.
            int mode = SharedPreference.readInteger("widget_mode", WidgetProvider.MODE_ALL_NEWS);
            if (mode == WidgetProvider.MODE_MY_TOPICS) {
                // Only topics whose type is 0 or 3 count here. Without any, no request is made.
                List<Topic> topics = TopicDBAdapter.getInstance(mContext).getTopicsByTypeIn(Arrays.asList(0, 3));
                if (topics.isEmpty()) {
                    // An empty list is returned rather than null, so the widget shows zero rows
                    // instead of keeping stale ones.
                    return new ArrayList<>();
                }
                // Offset 0 asks for the first page, with at most ENTRIES clusters in the latest
                // perspective.
                url = LocaleManager.getInstance().getMyTopicsURL(0, ENTRIES, Constants.PERSPECTIVE_LATEST, topics);
            } else {
                url = LocaleManager.getInstance().getAllNewsURL(0, ENTRIES, Constants.PERSPECTIVE_LATEST);
            }

            try {
                Request request = new Request.Builder().url(url).build();
                // execute() blocks this binder thread until the response arrives. Network errors
                // throw and end in the catch below.
                Response response = HTTPSConnection.getClient(mContext).newCall(request).execute();
                // Any non-2xx status counts as a failure, so the shown rows are kept.
                if (!response.isSuccessful()) {
                    LogUtils.LOGW(TAG, "Widget feed failed with HTTP " + response.code());
                    return null;
                }
                // A malformed body, or a result without clusters, throws here or in the loop. The
                // catch then turns it into null.
                LatestNewsResultModel result = new Gson().fromJson(response.body().string(), LatestNewsResultModel.class);
                List<RelatedItems> items = new ArrayList<>();
                for (Clusters cluster : result.getClusters()) {
                    // A cluster with no shown item adds no row. For example, 20 clusters with 2 of
                    // them empty give 18 rows.
                    RelatedItems item = cluster.getShowedItem();
                    if (item != null) {
                        items.add(item);
                    }
                }
                return items;
            } catch (Exception e) {
                // Every failure, whether network, HTTP parsing or JSON, logs once and returns
                // null.
                LogUtils.LOGE(TAG, "Widget feed failed", e);
                return null;
            }
        }

        @Override
        public void onDestroy() {
            // Only the row list is emptied. mItemIds is left as it is, but getCount reads only
            // mItems.
            mItems.clear();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            // The host asks only for positions from 0 to getCount() - 1 of the current list.
            RelatedItems item = mItems.get(position);
            RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_list_item);
            rv.setTextViewText(R.id.title, item.getTitle());
            // The metadata line joins the source name and the formatted publication time with a
            // bullet.
            rv.setTextViewText(R.id.metadata, item.getAssociatedSource() + "  \u2022  "
                    + DateTimeUtil.getFormatedTime(item.getPublicationDate()));

            // Completes the provider's action-less template intent.
            Intent fillInIntent = new Intent(WidgetProvider.READ_ACTION);
            // This is the same index as bundle_index below, but stored as a String.
            fillInIntent.putExtra("position", String.valueOf(position));
            // WebViewActivity / ACTION_VIEW extras
            fillInIntent.putExtra("title", item.getTitle());
            fillInIntent.putExtra("uri", item.getUri());
            fillInIntent.putExtra("associatedSource", item.getAssociatedSource());
            // ItemViewActivity extras: the widget rows are the pages, opened at this one
            fillInIntent.putExtra("bundle_key_id", mItemIds);
            fillInIntent.putExtra("bundle_index", position);
            fillInIntent.putExtra("bundle_rel_item_id", item.getItemID());
            fillInIntent.putExtra("bundle_showing_cluster", true);
            // The fill-in intent is attached to the row's root view, so a tap anywhere on the row
            // opens the item.
            rv.setOnClickFillInIntent(R.id.widget_item, fillInIntent);
            return rv;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the host use its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            // Every row uses the widget_list_item layout, so one view type is enough.
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, and they are declared unstable. The host therefore cannot
            // match rows by id across reloads.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }
}
