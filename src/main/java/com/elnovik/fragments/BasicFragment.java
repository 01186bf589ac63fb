/*
 * Subclasses supply fetchData and the empty text, call initViews once their layout exists, and
 * then drive the list through refresh, showClusterData, showEmptyText and showProgress. The
 * SummaryViewAdapter is created only when the fragment has none and is kept in a field, so its
 * cards, grow items and in-feed cards outlive a rebuilt view. A local broadcast receiver
 * registered in onCreate and unregistered in onDestroy routes app-wide feed events to the adapter
 * or to hooks that subclasses override. Card clicks open the article screen, whose pages are the
 * ids of the feed's non-video articles.
 */
package com.elnovik.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elnovik.MainActivity;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.R;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.grow.userprofile.infeeds.InFeedItem;
import com.elnovik.grow.userprofile.infeeds.NextBadgeInFeedItem;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.InFeed;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.UserProfile;
import com.elnovik.nfa.SummaryAdConsumer;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.TaskListener;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.DividerItemDecoration;
import com.elnovik.viewadapters.v2.SummaryViewAdapter;
import com.elnovik.viewadapters.v2.VerticalSpaceItemDecoration;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.views.LongTapOnSummaryItemDialog;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A feed of story cards for the topic selected on the main screen (pref selected_topic): the list,
 * its empty and progress views, the signed-in user's in-feed cards, clicks on the cards, and the
 * feed events sent by grow items, the invite challenge, the font setting and the long-tap dialog.
 */
public abstract class BasicFragment extends Fragment implements SummaryViewAdapter.SummaryClickListener {

    /**
     * Log tag of the concrete subclass.
     */
    protected String TAG = getClass().getSimpleName();
    protected SummaryViewAdapter adapter;
    protected List<Clusters> loadedClusters;
    /**
     * Reported as the Perspective parameter of the summary-viewed event.
     */
    protected int mPerspective;
    /**
     * Read only in onCreate and compared with the topic strings in getApiUrl to choose the feed
     * URL.
     */
    protected String mSelectedTopic;
    /**
     * Mode 0 spaces the cards apart; any other mode separates them with dividers.
     */
    protected int mListMode;
    protected SwipeRefreshLayout mSwipeToRefresh;
    protected RecyclerView recyclerView;
    protected View mEmpty;
    protected TextView mEmptyText;
    protected View mEmptyAction;
    private View mProgress;

    public abstract String getEmptyText();

    public abstract void fetchData();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no saved choice the feed falls back to all news.
        mSelectedTopic = SharedPreference.readString("selected_topic", getString(R.string.topicAllNews));
        // The receiver handles these six actions; an action left out here never reaches onReceive.
        IntentFilter filter = new IntentFilter("event_remove_gi");
        filter.addAction("event_infeed_seen");
        filter.addAction("massive_invite_active");
        filter.addAction("event_font");
        filter.addAction("event_topics_changed");
        filter.addAction("event_sources_changed");
        // Registered on the activity's LocalBroadcastManager and removed in onDestroy, so the
        // receiver does not keep a destroyed fragment alive.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, filter);
    }

    /**
     * The invite challenge's status may have come before this feed existed (massive_invite_active
     * was then missed), so its cards are offered here too.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        addMassiveInvitePromoter();
        addMassiveInviteProgress();
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy so no event arrives while the fragment is torn down.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Binds the views of fragment_show_clusters and creates the adapter when there is none.
     */
    public void initViews(View view, SummaryAdConsumer consumer) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mSwipeToRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_view);
        mEmpty = view.findViewById(R.id.empty_view);
        mEmptyText = (TextView) view.findViewById(R.id.empty_view_text);
        mEmptyAction = view.findViewById(R.id.empty_view_action);
        mProgress = view.findViewById(R.id.progress);
        // The empty action is offered when My News has no topics: it opens the topic drawer.
        mEmptyAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).openDrawer();
            }
        });

        mListMode = UIUtils.getListMode(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Mode 0 adds a 16dp vertical gap between cards.
        if (mListMode == 0) {
            recyclerView.addItemDecoration(new VerticalSpaceItemDecoration(CommonUtilities.getSizeInDp(getActivity(), 16)));
        } else {
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        }
        // In-feed cards are requested only when the adapter is created, not again on each view
        // rebuild.
        if (adapter == null) {
            adapter = new SummaryViewAdapter(getActivity(), consumer, this, null);
            addInFeedItems();
        }
        // Set on every call, so a new RecyclerView shows the kept adapter.
        recyclerView.setAdapter(adapter);
    }

    /**
     * The signed-in user's in-feed cards: the profile, then the in-feeds of the engagements feed,
     * each added to this feed as a grow item (a next-badge card with the badge nearest its next
     * level).
     */
    private void addInFeedItems() {
        // Profile cards need a signed-in user and support for user profiles; otherwise the feed
        // has none.
        if (!CommentsManager.isLoggedIn() || !UserProfileManager.isSupported()) {
            return;
        }
        final UserProfileManager upm = UserProfileManager.getInstance(getActivity());
        final HTTPSConnection client = new HTTPSConnection(getActivity());
        // Created on the thread that runs initViews, so the posted Runnable changes the adapter on
        // that thread.
        final Handler handler = new Handler();
        // Built before the profile request; timezone and locale are added to it only once the
        // profile has arrived.
        final JsonObject body = upm.getUserProfileJsonObject(CommentsManager.getNetworkName(),
                CommentsManager.getServerKey(), CommentsManager.getUserName());
        upm.getUserProfile(CommentsManager.getNetworkName(), CommentsManager.getServerKey(), CommentsManager.getUserName(),
                new TaskListener<UserProfile>() {
                    @Override
                    public void onSuccess(final UserProfile userProfile) {
                        CommentsManager.addTZAndLocale(body);
                        try {
                            // The engagements request runs synchronously inside the callback; only
                            // the parsed result is handed to the handler.
                            final List<InFeed> inFeeds = upm.parseInFeedsResponse(
                                    client.post(UserProfileManager.URL_PERSONAL_ENG, body.toString()).body().string());
                            // An unparsable or empty response adds no cards.
                            if (inFeeds == null) {
                                return;
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    for (InFeed inFeed : inFeeds) {
                                        // A next-badge in-feed gets the badge nearest its next
                                        // level; any other type goes through InFeedItem.create,
                                        // which may return null.
                                        InFeedItem item = InFeed.TYPE_NEXT_BADGE.equals(inFeed.infeedType)
                                                ? new NextBadgeInFeedItem(userProfile, inFeed, InFeedItem.getNextUpdateBadge(userProfile))
                                                : InFeedItem.create(userProfile, inFeed);
                                        // Types that create does not build are skipped.
                                        if (item != null) {
                                            adapter.addGrowItem(item);
                                        }
                                    }
                                }
                            });
                        } catch (IOException e) {
                            // A failed request is only logged and the feed shows without in-feed
                            // cards; a failed profile request in onError is ignored too.
                            LogUtils.LOGW(TAG, "In-feeds not fetched");
                        }
                    }

                    @Override
                    public void onError() {
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Articles read or saved on other screens show their new state.
        if (adapter != null) {
            ItemMetaDataDbAdapter db = ItemMetaDataDbAdapter.getInstance(getActivity());
            // Articles read or saved to read later on other screens show their new state.
            adapter.updateReadItems(db.getReadLaterItemsIds(), db.getReadClusterMap());
        }
    }

    /**
     * Shows the list and hides the empty view; the forced flag is not used here.
     */
    public void refresh(boolean forced) {
        mEmpty.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    public void showClusterData(List<Clusters> clusters, boolean clear) {
        // clear replaces the shown clusters, and without it the clusters are appended, for example
        // a further page.
        if (clear) {
            adapter.clear();
        }
        adapter.addClusters(clusters);
        mEmpty.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    public void showEmptyText() {
        recyclerView.setVisibility(View.GONE);
        mEmpty.setVisibility(View.VISIBLE);
        mEmptyText.setVisibility(View.VISIBLE);
        mEmptyText.setText(getEmptyText());
        // Removes any drawable left on the empty text.
        mEmptyText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    public void showProgress(boolean show) {
        mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void resizeFont() {
        // Called from the receiver only after its null check on the adapter.
        adapter.updateFontSize();
    }

    /**
     * Logs the feed being shown, with its topic (custom topics as one value) and size.
     */
    public void setupFlurryEvent(int count) {
        // A topic that isValidFlurryTopic rejects is logged as "Custom topic", so custom topic
        // names are not sent one by one.
        String topic = CommonUtilities.isValidFlurryTopic(mSelectedTopic, getActivity()) ? mSelectedTopic : "Custom topic";
        AnalyticsManager.log("Summary viewed",
                EventParameter.from("Topic", topic),
                EventParameter.from("Perspective", mPerspective),
                EventParameter.from("Number of items", count));
    }

    /**
     * Feed URL of the selected topic: all news, My News (the followed topics), notifications or a
     * single topic.
     */
    public String getApiUrl(int offset, int count, int perspective, boolean isVisible) {
        LocaleManager localeManager = LocaleManager.getInstance();
        // Checked in this order: all news, My News, notifications, and any other name is taken as
        // a single topic.
        if (mSelectedTopic.equals(getString(R.string.topicAllNews))) {
            return localeManager.getAllNewsURL(offset, count, perspective);
        } else if (isMyNewsTopic()) {
            // Types 0 and 3 are the followed topics, queried on each call so that a topic followed
            // since then is included.
            return localeManager.getMyTopicsURL(offset, count, perspective,
                    TopicDBAdapter.getInstance(getActivity()).getTopicsByTypeIn(Arrays.asList(0, 3)));
        } else if (mSelectedTopic.equals(getString(R.string.notifications))) {
            // The notifications feed takes no perspective.
            return localeManager.getNotificationsURL(offset, count);
        }
        return localeManager.getTopicURL(offset, count, mSelectedTopic, perspective);
    }

    public boolean isMyNewsTopic() {
        return mSelectedTopic.equals(getString(R.string.topicMyNews));
    }

    /**
     * The feed's native-ads manager, index 0 of the host activity's managers.
     */
    public NativeAdsManager getAdManager() {
        // The host activity must implement INativeAdActivity; any other host throws
        // ClassCastException here.
        return ((NativeAdsManager.INativeAdActivity) getActivity()).getManagers().get(0);
    }

    /**
     * No-op here; subclasses override it to react when an in-feed card has been seen.
     */
    void onInFeedSeen(int type) {
    }

    void onListModeChanged() {
    }

    /**
     * Both invite hooks do nothing here and are called from onActivityCreated and on
     * massive_invite_active.
     */
    public void addMassiveInvitePromoter() {
    }

    public void addMassiveInviteProgress() {
    }

    @Override
    public void onRelatedItemClicked(RelatedItems item, Clusters clusters) {
        // The feed's article ids are passed as the pages of the article screen.
        CommonUtilities.onRelatedItemClicked(getActivity(), item, clusters, getItemViewsIds(), adapter.isShowingCluster());
    }

    @Override
    public void onLatestCommentClick(RelatedItems item, long commentID) {
        CommonUtilities.startItemViewActivity(getActivity(), item, commentID, getItemViewsIds(), adapter.isShowingCluster());
    }

    /**
     * Opens the long-tap dialog; topic or source changes made in it are sent to every feed.
     */
    @Override
    public void onRelatedItemLongClickListener(RelatedItems item, Clusters clusters) {
        final LongTapOnSummaryItemDialog dialog = LongTapOnSummaryItemDialog.newInstance(clusters);
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Sent when the dialog closes, so every feed, this one included, filters its cards
                // through its own receiver.
                if (dialog.hasChangedTopics()) {
                    broadcastManager.sendBroadcast(new Intent("event_topics_changed"));
                }
                if (dialog.hasChangedSource()) {
                    broadcastManager.sendBroadcast(new Intent("event_sources_changed"));
                }
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), "long_tap");
    }

    /**
     * Ids of the articles shown by the cards, videos left out: the pages of the article screen.
     */
    private long[] getItemViewsIds() {
        List<Long> ids = new ArrayList<>();
        for (Clusters cluster : adapter.getClusters()) {
            // Videos are skipped: for cards showing article A, video B and article C the ids are
            // [A, C].
            if (!cluster.getShowedItem().isVideo()) {
                ids.add(cluster.getShowedItem().getItemID());
            }
        }
        // Unboxed into a long array for the article screen.
        long[] ret = new long[ids.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = ids.get(i);
        }
        return ret;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Events that arrive before the list exists have nothing to change.
            if (adapter == null) {
                return;
            }
            String action = intent.getAction();
            if (action.equals("event_remove_gi")) {
                // Removes the grow item of the type in the extra, 0 when it is missing.
                adapter.removeGrowItem(intent.getIntExtra("grow_item_type", 0));
            } else if (action.equals("event_infeed_seen")) {
                onInFeedSeen(intent.getIntExtra("type", 0));
            } else if (action.equals("massive_invite_active")) {
                addMassiveInvitePromoter();
                addMassiveInviteProgress();
            } else if (action.equals("event_font")) {
                resizeFont();
            } else if (action.equals("event_topics_changed")) {
                // Drops the cards of topics that are blocked now.
                adapter.filterBlockedTopics();
            } else if (action.equals("event_sources_changed")) {
                // Drops the cards of sources that are blocked now.
                adapter.filterBlockedSources();
            }
        }
    };
}
