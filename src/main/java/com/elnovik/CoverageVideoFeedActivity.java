/*
 * Lists the stories or videos of one news cluster, one row per related item. onCreate reads the
 * cluster id, item id and video flag from the intent or the saved state, sets up the list and
 * calls fillAdapter. Videos come straight from the local database; articles come from it only when
 * it holds enough items, and are otherwise fetched by a background task keyed by the item id.
 * Items from blocked sources are hidden behind a footer that reloads the list unfiltered when
 * tapped. A local broadcast receiver, the font popup and onResume keep font size and read markers
 * in step.
 */
package com.elnovik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elnovik.database.ClusterDBAdapter;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.model.Clusters;
import com.elnovik.model.RelatedItems;
import com.elnovik.tasks.GetSingleClusterTask;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.DividerItemDecoration;
import com.elnovik.viewadapters.v2.SummaryViewAdapter;
import com.elnovik.viewadapters.v2.VerticalSpaceItemDecoration;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CoverageVideoFeedActivity extends ActionBarFragmentActivity
        implements SummaryViewAdapter.SummaryClickListener {

    /**
     * The background load for articles, kept so onStop can cancel it and onResume can restart it.
     */
    private GetSingleClusterTask task;
    /**
     * Kept so a restarted task reports to the same callbacks, including the showAllItems value
     * they captured when first created.
     */
    private GetSingleClusterTask.GetSingleClusterTaskListener taskListener;

    private PopupWindow popup;

    private String TAG = CoverageVideoFeedActivity.class.getCanonicalName();

    private RecyclerView recyclerView;
    private SummaryViewAdapter adapter;
    private int clusterId;
    private boolean isVideo;

    /**
     * Names of blocked sources, read once in onCreate; showClusters hides items from these sources
     * unless it is showing all items.
     */
    private Set<String> blockedSources;

    private RecyclerView.ItemDecoration dividerDecoration;
    private RecyclerView.ItemDecoration spaceDecoration;
    private int listMode;
    private long itemId;

    private View footer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_list_view);
        listMode = UIUtils.getListMode(this);

        popup = new PopupWindow(this);
        popup.setAnimationStyle(R.style.popupAnimation);


        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        blockedSources = new HashSet<>(SourceDBAdapter.getInstance(this).getAllSourcesNames());

        // A fresh launch takes its ids from the intent extras; a recreated activity reads the same
        // keys from the bundle written in onSaveInstanceState.
        if (savedInstanceState == null) {
            clusterId = getIntent().getExtras().getInt("bundle_cluster_id");
            itemId = getIntent().getExtras().getLong("bundle_rel_item_id");
            isVideo = getIntent().getExtras().getBoolean("bundle_key_is_video");
            setUpActionBarCoverge(getString(R.string.more_sources));
        } else {
            clusterId = savedInstanceState.getInt("bundle_cluster_id");
            isVideo = savedInstanceState.getBoolean("bundle_key_is_video");
            itemId = savedInstanceState.getLong("bundle_rel_item_id");
        }

        IntentFilter filter = new IntentFilter("event_topics_changed");
        filter.addAction("event_font");
        filter.addAction("EVENT_READ_ITEM_CHANGED");
        // Registered here and unregistered in onDestroy, so updates arrive for the whole life of
        // the activity, including while it is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);

        int space = CommonUtilities.getSizeInDp(this, 16);

        spaceDecoration = new VerticalSpaceItemDecoration(space);

        dividerDecoration = new DividerItemDecoration(this);


        // List mode 0 separates rows with 16dp of spacing, and any other mode uses dividers;
        // removing the other decoration leaves only one of the two attached.
        if (UIUtils.getListMode(this) == 0) {
            recyclerView.addItemDecoration(spaceDecoration);
            recyclerView.removeItemDecoration(dividerDecoration);
        } else {
            recyclerView.removeItemDecoration(spaceDecoration);
            recyclerView.addItemDecoration(dividerDecoration);
        }


        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The adapter starts empty; showClusters adds the rows.
        adapter = new SummaryViewAdapter(this, null, this,
                null,
                SummaryViewAdapter.MODE_MORE_SOURCES);
        recyclerView.setAdapter(adapter);

        // Inflated once and reused: initFooter fills it in, and showClusters attaches it as the
        // adapter's loading-completed view.
        footer = LayoutInflater.from(this).inflate(R.layout.list_footer_blocked_sources, recyclerView, false);

        fillAdapter();
    }

    private void fillAdapter() {
        if (isVideo) {
            queryVideos();
        } else {
            queryArticles(false);
        }

    }

    /**
     * Uses the database copy when it already holds enough items, and otherwise fetches the cluster
     * in the background. The database fields are copied into a new Clusters object, and the check
     * runs on that copy.
     */
    private void queryArticles(boolean showAllItems) {

        Clusters dbCluster = ClusterDBAdapter.getInstance(this).getClustersWithId(clusterId);

        Clusters clusters = new Clusters();
        clusters.setId(dbCluster.getId());
        clusters.setClusterId(dbCluster.clusterID);
        clusters.relatedItem = dbCluster.relatedItem;
        clusters.isClusterRead = dbCluster.isClusterRead;
        clusters.maxItemsCount = dbCluster.maxItemsCount;
        clusters.isReadLater = dbCluster.isReadLater;

        LogUtils.LOGI(TAG, "Querying for cluster with id " + clusterId);

        // Enough means at least the maximum item count minus the blocked-source count, and at
        // least one item. Example: maxItemsCount 10 with 2 blocked sources needs 8 local items;
        // with 8 the database copy is shown, and with 7 the task is started.
        if (clusters.getRelatedItems().size() >= (clusters.maxItemsCount - clusters.getBlockedSourcesCount()) &&
                !clusters.getRelatedItems().isEmpty()) {
            showClusters(clusters, showAllItems);
        } else {
            task = new GetSingleClusterTask(taskListener = new GetSingleClusterTask.GetSingleClusterTaskListener() {
                @Override
                public void onSuccess(Clusters result) {
                    // The task can finish after the activity is gone; in that case the result is
                    // dropped instead of touching its views.
                    if (!CommonUtilities.isActivityDestroyed(CoverageVideoFeedActivity.this))
                        showClusters(result, showAllItems);
                }

                @Override
                public void onError() {
                    Snackbar.make(recyclerView, R.string.unknown_error, Snackbar.LENGTH_LONG).show();
                }
            }, this);
            // The related item id is the only argument the task receives.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, itemId);
        }
    }

    /**
     * Turns one cluster into one adapter row per item: every row shares the cluster id, read flag
     * and item list, and differs only in the item it shows. Video mode skips items with a zero
     * duration. The blocked-sources footer is added only when filterBlockedSources returns true
     * and the list is neither unfiltered nor video. Example: 5 items with 2 from blocked sources
     * give 3 rows plus the footer; tapping the footer reloads all 5 rows with no footer.
     */
    public void showClusters(Clusters clusters, boolean showAllItems) {
        // Held so initFooter can read the cluster's blocked-source count.
        Clusters original = clusters;

        int id = clusters.getId();
        boolean isRead = clusters.isClusterRead;
        long clusterID = clusters.getClusterID();
        boolean didFilter = false;
        List<RelatedItems> items;
        if (!showAllItems) {
            didFilter = clusters.filterBlockedSources(blockedSources);
            items = clusters.getRelatedItemsFiltered();
        } else {
            items = clusters.getRelatedItems();
        }

        ArrayList<Clusters> clustersList = new ArrayList<>();

        for (RelatedItems item : items) {
            if (isVideo && item.durationSeconds == 0) {
                // items without a duration are not videos, skip them
            } else {
                Clusters newCluster = new Clusters();
                newCluster.setId(id);
                newCluster.setClusterId(clusterID);
                newCluster.setClusterRead(isRead);
                // The whole list goes to each row, not just its own item, so every row can still
                // reach all items of the cluster.
                newCluster.setRelatedItems(items);
                newCluster.setItemToShow(item.itemID);
                clustersList.add(newCluster);
            }
        }

        adapter.addClusters(clustersList);

        if (didFilter && !showAllItems && !isVideo) {
            initFooter(original);
            adapter.setLoadingCompletedView(footer);
            adapter.onLoadingStateChanged(2);
        }
    }

    /**
     * Uses the singular wording when exactly one source is blocked; otherwise the count fills the
     * plural text. Tapping anywhere on the footer shows all stories.
     */
    private void initFooter(Clusters clusters) {
        TextView top = (TextView) footer.findViewById(R.id.top);
        TextView mid = (TextView) footer.findViewById(R.id.middle);

        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAllStories();
            }
        });

        if (clusters.getBlockedSourcesCount() == 1) {
            top.setText(getString(R.string.blocked_footer_top_text_single));
            mid.setText(getString(R.string.blocked_footer_tap_here_single));
        } else {
            top.setText(getString(R.string.blocked_footer_top_text, clusters.getBlockedSourcesCount()));
            mid.setText(getString(R.string.blocked_footer_tap_here));
        }
    }

    /**
     * Clears the rows and the footer first, because the reload adds rows to whatever the adapter
     * already holds.
     */
    private void showAllStories() {
        adapter.clear();
        adapter.setLoadingCompletedView(null);
        queryArticles(true);
    }

    /**
     * Videos are read only from the database and are always filtered; showClusters never adds the
     * footer in video mode.
     */
    private void queryVideos() {
        Clusters clusters = ClusterDBAdapter.getInstance(this).getClustersWithId(clusterId);
        showClusters(clusters, false);
    }

    /**
     * Stores a font step for each list mode and keeps it between -2 and 2: an increase is allowed
     * only from 1 or below, and a decrease only from -1 or above. Example: at 2 an increase does
     * nothing and sends no broadcast, while at 1 it writes 2 and broadcasts event_font. Mode 1
     * uses the collapsed-list key; every other mode uses the normal one.
     */
    @Override
    public void changeFont(boolean increase) {
        Intent intent = new Intent("event_font");
        intent.putExtra("font_increase", increase);

        int mode = UIUtils.getListMode(this);
        String key;
        if (mode == 1) {
            key = "font_size_collapsed";
        } else {
            key = "font_size";
        }

        int fontIncrement = SharedPreference.readInteger(key, 0);
        if (increase && fontIncrement <= 1 || ((!increase && fontIncrement >= -1))) {
            if (increase) {
                fontIncrement++;
            } else {
                fontIncrement--;
            }

            SharedPreference.writeInteger(key, fontIncrement);
            // This broadcast also reaches this activity's own receiver, which refreshes the
            // adapter's font size.
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }

    }

    /**
     * Handles two of the registered actions. A font change resizes the list text, and a read-item
     * change reloads the read-later ids and the read-cluster map from the database and passes them
     * to the adapter.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("event_font")) {
                if (adapter != null)
                    adapter.updateFontSize();
            }
            if (intent.getAction().equals("EVENT_READ_ITEM_CHANGED")) {
                List<Long> readIds = ItemMetaDataDbAdapter.getInstance(CoverageVideoFeedActivity.this)
                        .getReadLaterItemsIds();
                HashMap<Long, boolean[]> readClustersMap = ItemMetaDataDbAdapter.getInstance(CoverageVideoFeedActivity.this)
                        .getReadClusterMap();
                if (adapter != null) {
                    adapter.updateReadItems(readIds, readClustersMap);
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreference.initializeSourceHitCount();
        // Read markers are reloaded on every resume, as well as through the broadcast path.
        updateReadItems();

        // The title is set again on each resume: videos in video mode, more sources otherwise.
        String strActionText = getString(R.string.more_sources);
        if (isVideo)
            strActionText = getString(R.string.videos);
        setUpActionBarCoverge(strActionText);
        // A load that onStop cancelled before it finished starts again
        if (task != null && task.isCancelled()) {
            task = new GetSingleClusterTask(taskListener, this);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, itemId);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only an unfinished task is cancelled, which lets onResume tell an interrupted load from
        // a completed one.
        if (task != null && task.getStatus() != GetSingleClusterTask.Status.FINISHED) {
            task.cancel(true);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("bundle_cluster_id", clusterId);
        outState.putBoolean("bundle_key_is_video", isVideo);
        outState.putLong("bundle_rel_item_id", itemId);
        super.onSaveInstanceState(outState);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads back the cluster id and video flag; the item id was already restored in onCreate.
        clusterId = savedInstanceState.getInt("bundle_cluster_id");
        isVideo = savedInstanceState.getBoolean("bundle_key_is_video");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
        }

        if (itemId == R.id.actionFontSize) {
            if (popup.isShowing()) {
                popup.dismiss();
            } else {
                showPopupWindow();
            }
        }
        // Returns true for every item, including items not handled here.
        return true;
    }


    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Builds the font popup each time it opens. The two buttons are 35dp wide and as tall as the
     * theme's action bar minus 16dp. The popup is focusable and is placed at the top right, 25dp
     * from the top.
     */
    protected void showPopupWindow() {
        LayoutInflater layoutInflater
                = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayout viewGroup = (LinearLayout )findViewById(R.id.popupRight);
        View popupLayout = layoutInflater.inflate(R.layout.font_popup_layout, viewGroup);

        ImageView imgFontMinus = (ImageView) popupLayout.findViewById(R.id.imgFontMinus);
        ImageView imgFontPlus = (ImageView) popupLayout.findViewById(R.id.imgFontPlus);

        TypedArray styledAttributes = getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.actionBarSize});
        int actionbarHeight = (int) styledAttributes.getDimension(0, 0) - CommonUtilities.getSizeInDp(this, 16);
        styledAttributes.recycle();
        imgFontMinus.setLayoutParams(new LinearLayout.LayoutParams(CommonUtilities.getSizeInDp(this, 35),
                actionbarHeight));

        imgFontPlus.setLayoutParams(new LinearLayout.LayoutParams(CommonUtilities.getSizeInDp(this, 35),
                actionbarHeight));

        setFontOnClickListeners(popupLayout);

        popup.setContentView(popupLayout);
        popup.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        popup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.showAtLocation(popupLayout, Gravity.TOP | Gravity.RIGHT, 0,CommonUtilities.getSizeInDp(this, 25));
    }

    /**
     * Performs the same refresh as the receiver's read-item branch; onResume calls it.
     */
    private void updateReadItems() {
        if (adapter != null) {
            List<Long> readIds = ItemMetaDataDbAdapter.getInstance(CoverageVideoFeedActivity.this)
                    .getReadLaterItemsIds();
            HashMap<Long, boolean[]> readClustersMap = ItemMetaDataDbAdapter.getInstance(CoverageVideoFeedActivity.this)
                    .getReadClusterMap();
            if (adapter != null) {
                adapter.updateReadItems(readIds, readClustersMap);
            }
        }
    }

    @Override
    public void onRelatedItemClicked(RelatedItems item, Clusters clusters) {


        CommonUtilities.onRelatedItemClicked(this, item, clusters, getItemViewsIds(), adapter.isShowingCluster());
    }

    @Override
    public void onRelatedItemLongClickListener(RelatedItems item, Clusters clusters) {

    }

    @Override
    public void onLatestCommentClick(RelatedItems item, long summaryItemId) {
        CommonUtilities.startItemViewActivity(this, item, summaryItemId,
                getItemViewsIds(), adapter.isShowingCluster());
    }

    /**
     * Collects the ids of the non-video items of the first cluster in the adapter, in list order.
     * All rows built by showClusters share one item list, so the first row stands for all of them,
     * and the adapter must hold at least one cluster.
     */
    public long[] getItemViewsIds() {
        ArrayList<Long> ids = new ArrayList<Long>();
        List<RelatedItems> list =  adapter.getClusters().get(0).getRelatedItems();
        for (int i = 0; i < list.size(); i++) {
            if (!list.get(i).isVideo()) {
                ids.add(list.get(i).getItemID());
            }

        }

        // Unboxes the collected ids into the primitive array that the click handlers pass on.
        long[] ret = new long[ids.size()];
        Iterator<Long> iterator = ids.iterator();
        for (int i = 0; i < ret.length; i++)
        {
            ret[i] = iterator.next();
        }
        return ret;
    }
}
