/*
 * Shows a paged, pull-to-refresh list of news clusters for one perspective and topic, with native
 * ads and invite promotions mixed into the list. refresh resets the paging counters and calls
 * fetchData, which calls getClusterData to start a GetClustersTask. The task reports back through
 * onReceived or onError, which update the counters, the adapter and the spinner. The scroll
 * listener asks for further pages near the end of the list and triggers ad fills. Counters survive
 * recreation through the saved-state bundle, and the list itself through DataManager, which is
 * written in onStop and read back in onCreateView.
 */
package com.elnovik.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.elnovik.R;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.extras.DataManager;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.massiveinvite.MassiveInviteManager;
import com.elnovik.grow.massiveinvite.MassiveInviteProgress;
import com.elnovik.grow.massiveinvite.MassiveInvitePromoter;
import com.elnovik.model.Clusters;
import com.elnovik.model.Topic;
import com.elnovik.nfa.SummaryAdConsumer;
import com.elnovik.tasks.GetClustersTask;
import com.elnovik.utilities.CacheUtil;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.NetworkUtil;
import com.elnovik.utilities.SharedPreference;

import java.util.ArrayList;
import java.util.List;

public class SummaryViewFragment extends BasicFragment implements GetClustersTask.OnReceivedClusteres {

    /**
     * Set true when a task is started and cleared in onReceived or onError, so the scroll listener
     * does not start a second load meanwhile.
     */
    private boolean isLoading;

    /**
     * Running count of items the server returned, filtered ones included; it is the offset for the
     * next request and is compared with maxArticles.
     */
    private int totalArticlesFetched;
    /**
     * Decides whether a load shows the full-screen progress or only the list footer's loading
     * state.
     */
    private boolean isFirstLoad;
    /**
     * Mirrors the last setUserVisibleHint value and gates the analytics event, the ad consumer and
     * the invite items.
     */
    private boolean isVisible;
    /**
     * For example, with first visible position 10, eight children on screen and 22 items, 10 + 8 +
     * 5 = 23 > 22, so the next page is requested.
     */
    private static final int LAZY_LOAD_THRESHOLD = 5;
    private boolean isDoneLoading;
    private GetClustersTask mTask;
    private int maxArticles;
    /**
     * Set to 15 in list mode 1 and 10 otherwise on each refresh, then raised to 25 for pages
     * loaded while scrolling.
     */
    private int fetchCount; //number of article to load
    /**
     * Count of items that passed filtering; zero means nothing is on screen, which blocks lazy
     * loading and lets an unforced refresh through.
     */
    private int totalVisibleArticlesFetched;

    /**
     * Stays null when no native ad unit ID is configured, so every ad call checks it first.
     */
    @Nullable private SummaryAdConsumer summaryAdConsumer;

    /**
     * The perspective goes into the arguments under the same key that onCreateView reads.
     */
    public static SummaryViewFragment getInstance(int perspective){
        SummaryViewFragment fragment = new SummaryViewFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("selected_perspective", perspective);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public String getEmptyText() {
        String message;
        // For My News, the message depends on whether any topics of types 0 or 3 exist, and the
        // empty-state action button is shown only when there are none.
        if (mSelectedTopic.equals(getString(R.string.topicMyNews))) {
            List<Topic> mTopicList = new ArrayList<>();
            TopicDBAdapter mTopicDBAdapter = TopicDBAdapter.getInstance(getActivity());
            List<Integer> listTopicTypes = new ArrayList<>();
            listTopicTypes.add(0);
            listTopicTypes.add(3);
            mTopicList = mTopicDBAdapter.getTopicsByTypeIn(listTopicTypes);
            if (mTopicList.size() == 0) {
                mEmptyAction.setVisibility(View.VISIBLE);
                message = getString(R.string.no_topics_selected);
            } else {
                mEmptyAction.setVisibility(View.GONE);
                message = getString(R.string.no_results_my_topics);
            }
        } else if (mSelectedTopic.equals(getString(R.string.notifications))) {
            message = getString(R.string.no_results_notifications);
        } else {
            message = getString(R.string.no_results_custom_topic, mSelectedTopic);
        }
        return message;
    }

    /**
     * Start loading the news, forced tells if user did a swipe down in which case always refresh.
     * Otherwise there is a minimal frequency time in which we don't refresh the content
     */
    @Override
    public void refresh(boolean forced) {
        // The key includes the perspective, so each perspective throttles on its own timestamp.
        String key = "last_refresh_time" + mPerspective;
        long lastRefreshTime = SharedPreference.readLong(key, 0);
        //if the last refresh was more than 1min ago - refresh
        if(System.currentTimeMillis() - lastRefreshTime <= 60000L
                && !forced
                && totalVisibleArticlesFetched != 0){
            setListTaskCompleted();
        } else {
            LogUtils.LOGI(TAG, String.format("refreshing perspective %d , forced %b", mPerspective, forced));
            // The timestamp is written before fetching, so a fetch that later fails still counts
            // toward the one-minute window.
            SharedPreference.writeLong(key, System.currentTimeMillis());
            super.refresh(forced);
            if (mTask != null) {
                // getClusterData starts a new task only if the old one is finished or cancelled,
                // so cancelling here lets the fresh fetch start.
                mTask.cancel(true);
            }
            isFirstLoad = true;
            isDoneLoading = false;
            fetchCount = mListMode == 1 ? 15 : 10;
            totalVisibleArticlesFetched = 0;
            totalArticlesFetched = 0;
            maxArticles = 0;
            fetchData();
        }
    }

    @Override
    public void fetchData() {
        // The fetch stamps the topic cache as fresh (the next resume reloads only once it
        // expires), and clearing the stored per-topic integer makes the request fetch fresh data.
        CacheUtil.unExpire(getTopicCacheKey());
        SharedPreference.writeInteger(mSelectedTopic, 0);
        // The false flag marks a first page, so onReceived replaces the list instead of appending.
        getClusterData(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_show_clusters, container, false);
        loadedClusters = new ArrayList<>(50);
        mPerspective = getArguments().getInt("selected_perspective", Constants.PERSPECTIVE_LATEST);
        // Ads are wired up only when the native unit ID is non-empty.
        if(!TextUtils.isEmpty(ElnoVikApplication.getDFPNativeUnitID())) {
            summaryAdConsumer = new SummaryAdConsumer(getActivity(), getAdManager(), mPerspective);
        }
        initViews(view, summaryAdConsumer);
        if(summaryAdConsumer != null) {
            // The consumer gets the adapter only after initViews has run.
            summaryAdConsumer.setAdapter(adapter);
        }
        if (savedInstanceState != null) {
            // Counters come back from onSaveInstanceState's keys, while the clusters come from
            // DataManager, which onStop fills.
            totalArticlesFetched = savedInstanceState.getInt("bundle_cluster_id");
            totalVisibleArticlesFetched = savedInstanceState.getInt("bundle_total_fetched_filtered");
            maxArticles = savedInstanceState.getInt("bundle_max_results");
            isDoneLoading = savedInstanceState.getBoolean("bundle_done_loading");
            isFirstLoad = savedInstanceState.getBoolean("bundle_first_load");
            List<Clusters> oldData = DataManager.getInstance().getClusters(mPerspective);
            if (!oldData.isEmpty()) {
                loadedClusters.addAll(oldData);
                adapter.addClusters(oldData);
                showProgress(false);
            } else {
                // With no cached clusters, the next load is treated as a first load so the full
                // progress shows again.
                isFirstLoad = true;
            }
            if (isDoneLoading) {
                showAllDoneIfNeeded();
            }
        } else {
            isFirstLoad = true;
        }

        // The notifications topic and the latest perspective count as visible from the start.
        if (mSelectedTopic.equals(getString(R.string.notifications)) || mPerspective == Constants.PERSPECTIVE_LATEST) {
            isVisible = true;
        }

        // Passing the flag through setUserVisibleHint also pushes it into the ad consumer.
        setUserVisibleHint(isVisible);
        mSwipeToRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_view);
        mSwipeToRefresh.setColorSchemeColors(getResources().getColor(R.color.primary),
                getResources().getColor(R.color.secondary));
        mSwipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mSwipeToRefresh.setRefreshing(true);
                // A swipe always forces the refresh, bypassing the one-minute throttle.
                refresh(true);
            }
        });

        View loadingIndicator = LayoutInflater.from(getActivity()).inflate(R.layout.list_footer_loading,recyclerView, false);
        // The adapter shows this footer for the loading states passed to onLoadingStateChanged.
        adapter.setLoadingIndicator(loadingIndicator);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Highest last-visible position that triggered an ad fill; -1 until the first fill.
            int lastVisiblePosition = -1;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only upward scrolls stop here; dy of zero, as on a layout pass, still runs the
                // checks.
                if (dy < 0) {
                    return; //no need to check on scroll up
                }
                if (dy > 0) {
                    AnalyticsManager.reportUserScrolledIfNeeded();
                }
                LinearLayoutManager layoutManager =
                        (LinearLayoutManager)recyclerView.getLayoutManager();

                int visibleItemCount = recyclerView.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                // Loading more needs a shown first page, no task running, more data available and
                // a laid-out list.
                if (visibleItemCount != 0 && !isDoneLoading && !isLoading && totalVisibleArticlesFetched > 0) {
                    if ((firstVisibleItem + visibleItemCount + LAZY_LOAD_THRESHOLD) > totalItemCount) {
                        fetchCount = 25;
                        getClusterData(true);
                    }
                }


                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                //check only when the last position changed
                if ((lastVisiblePosition == -1 || lastVisibleItem % 5 == 0) && summaryAdConsumer != null &&
                        lastVisiblePosition < lastVisibleItem) {
                    lastVisiblePosition = lastVisibleItem;
                    // Posted so the fill runs after the scroll callback returns.
                    recyclerView.post(fillAdsRunnable);
                }

            }
        });
        resizeFont();

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState == null || totalVisibleArticlesFetched == 0) { //don't refresh if something was already loaded
            // Forced, so the one-minute throttle never skips this initial load.
            refresh(true);
        }
    }

    /**
     * Hide the refresh spinner
     */
    public void setListTaskCompleted() {
        // Posted to the list's queue, so the spinner is touched on the UI thread whatever thread
        // calls this.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (mSwipeToRefresh.isRefreshing()) {
                    mSwipeToRefresh.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        if(summaryAdConsumer != null) {
            summaryAdConsumer.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mTask != null) {
            mTask.cancel(true);
        }
        if(summaryAdConsumer != null) {
            summaryAdConsumer.onDestroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // fetchData marks the cache key fresh, so a resume reloads only once that mark has
        // expired.
        if (CacheUtil.isCacheExpired(getTopicCacheKey())) {
            SharedPreference.writeInteger(mSelectedTopic, 0);
            refresh(true);
        }
    }

    private String getTopicCacheKey() {
        // The key combines topic and perspective, so each pairing expires on its own.
        return "SharePref_" + mSelectedTopic + mPerspective;
    }

    @Override
    public void onStop() {
        if(adapter != null) {
            //make sure we store the latest data to improve scrolling to previous view.
            DataManager.getInstance().storeClusters(adapter.getClusters(), mPerspective);
        }
        super.onStop();
    }

    @Override
    public int onReceived(List<Clusters> clustersList, String selectedTopic,
                          int maxArticleResults, boolean isLoadMore, int totalFilteredFetchedFromServer,
                          int totalFetchedFromServer, String lang) {
        LogUtils.LOGI("TASK", String.format("Task received %1$d items in perspective %2$d \n" +
                        "maxResult: %3$d , fetchedInTask: %4$d, totalFetched %5$d \n",
                clustersList.size(), mPerspective, maxArticleResults, totalFetchedFromServer, totalArticlesFetched));

        // When the fragment is leaving or has no activity, the result is dropped, counters stay
        // unchanged and 0 is returned.
        if (isRemoving() || !isAdded() || isDetached() || getActivity() == null) {
            return 0;
        }

        // For example, with a max of 100, a running total of 90 plus 10 new items reaches 100, so
        // isDoneLoading becomes true.
        totalArticlesFetched += totalFetchedFromServer;
        totalVisibleArticlesFetched += totalFilteredFetchedFromServer;
        maxArticles = maxArticleResults;
        // Loading stops once the running total reaches the server's max, or passes it.
        isDoneLoading = totalArticlesFetched >= maxArticles;

        LogUtils.LOGI("TASK", " showing data with " + lang + " and isloadmore " + isLoadMore);

        // A first page hides the full-screen progress; later pages reset the footer to state 0
        // instead.
        if (isFirstLoad) {
            showProgress(false);
            isFirstLoad = false;
            if (isVisible) {
                // The analytics event is sent only for a perspective the user is looking at.
                setupFlurryEvent(maxArticleResults);
            }
        } else {
            adapter.onLoadingStateChanged(0);
        }

        if (totalVisibleArticlesFetched > 0) {
            // The second argument is true for a first page, so the list is replaced rather than
            // appended.
            showClusterData(clustersList, !isLoadMore);
        }

        setListTaskCompleted();
        isLoading = false;

        if (isDoneLoading) {
            showAllDoneIfNeeded();
        }

        // The updated running total goes back to the task.
        return totalArticlesFetched;
    }

    /**
     * Might be an internet error as well
     */
    @Override
    public void onError() {
        if (isRemoving() || !isAdded() || isDetached()) {
            return;
        }
        setListTaskCompleted();
        isLoading = false;

        LogUtils.LOGI(TAG, " TASK nError ");
        // Without any shown items, the error replaces the list; otherwise only the footer resets
        // and the loaded items stay.
        if (totalVisibleArticlesFetched == 0) {
            showNetworkErrorText();
            showProgress(false);
        } else {
            adapter.onLoadingStateChanged(0);
        }
    }

    /**
     * Use this when loading completed
     */
    private void showAllDoneIfNeeded() {
        if(totalVisibleArticlesFetched > 0) { //something was loaded
            // Footer state 2 marks the end of the list; with nothing loaded, the empty text is
            // shown instead.
            adapter.onLoadingStateChanged(2);
        }
        else {
            showEmptyText();
        }
    }

    public void getClusterData(boolean isLoadMore) {
        // Only one task runs at a time; a call while a task is running is ignored.
        if (mTask == null || mTask.getStatus() == AsyncTask.Status.FINISHED || mTask.isCancelled()) {

            // When offline, no task starts and isLoading stays false, so a later scroll can try
            // again.
            if (!NetworkUtil.isNetworkAvailable(getActivity())) {
                setListTaskCompleted();
                Toast.makeText(getActivity(), R.string.check_internet_connection_, Toast.LENGTH_LONG).show();
                showNetworkErrorText();
                AnalyticsManager.log("Network error reported");
            } else {
                if (isRemoving() || !isAdded() || isDetached()) {
                    return;
                }
                //nothing to fetch when it is the My News topic without any topics selected
                if (isMyNewsTopic()) {
                    List<Topic> mTopicList = new ArrayList<>();
                    TopicDBAdapter mTopicDBAdapter = TopicDBAdapter.getInstance(getActivity());
                    List<Integer> listTopicTypes = new ArrayList<>();
                    listTopicTypes.add(0);
                    listTopicTypes.add(3);
                    mTopicList = mTopicDBAdapter.getTopicsByTypeIn(listTopicTypes);
                    // An empty URL built from the selected topics means there is nothing to
                    // request.
                    if (TextUtils.isEmpty(CommonUtilities.getMyTopicUrl(mTopicList))) {
                        showEmptyText();
                        return;
                    }
                }

                mTask = new GetClustersTask(getActivity(), isLoadMore, this, mPerspective);

                // Only the first page uses the full-screen progress indicator.
                if (isFirstLoad) {
                    showProgress(true);
                }

                isLoading = true;
                LogUtils.LOGI(TAG, " TASK fetch ");

                if(isLoadMore) {
                    // State 1 shows the footer's loading indicator while the next page is fetched.
                    adapter.onLoadingStateChanged(1);
                }

                //Execute the task in parallel with other tasks.
                mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        getApiUrl(totalArticlesFetched, fetchCount, mPerspective, isVisible), mSelectedTopic);
            }
        }
    }

    private void showNetworkErrorText() {
        // The list is hidden and the empty view is reused, with a timeout message and an icon 16dp
        // above it.
        recyclerView.setVisibility(View.GONE);
        mEmpty.setVisibility(View.VISIBLE);
        mEmptyText.setText(getString(R.string.timeout_error));
        mEmptyText.setVisibility(View.VISIBLE);
        mEmptyText.setCompoundDrawablesWithIntrinsicBounds(
                null, getResources().getDrawable(R.drawable.icon_sad_face), null, null
        );
        mEmptyText.setCompoundDrawablePadding(CommonUtilities.getSizeInDp(getActivity(), 16));
    }

    /**
     * remove the external link, so that clicking the app icon would not open the story again.
     */
    private void clearNotificationAfterSummaryWasLoaded() {
        if (getActivity().getIntent().getStringExtra("NOTIFICATION") != null) {
            getActivity().getIntent().putExtra("NOTIFICATION", (String) null);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Becoming visible also makes this fragment's consumer the ad manager's active one.
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        if(summaryAdConsumer != null) {
            summaryAdConsumer.setVisible(isVisible);
            if(isVisible) {
                getAdManager().setActiveConsumer(summaryAdConsumer);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match those read back in onCreateView.
        outState.putInt("bundle_cluster_id", totalArticlesFetched);
        outState.putInt("bundle_total_fetched_filtered", totalVisibleArticlesFetched);
        outState.putInt("bundle_max_results", maxArticles);
        outState.putBoolean("bundle_first_load", isFirstLoad);
        outState.putBoolean("bundle_done_loading", isDoneLoading);
    }

    private void scrollToTop() {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.scrollToPosition(0);
            }
        });
    }

    @Override
    void onInFeedSeen(int type) {
        // An in-feed item of the given type is removed when the item is seen while this fragment
        // is not visible.
        if(!isVisible) {
            adapter.removeGrowItem(type);
        }
    }

    @Override
    public void addMassiveInvitePromoter() {
        if(!isVisible) {
            return;
        }
        MassiveInviteManager mgr = MassiveInviteManager.getInstance(getContext());
        // The promoter is added only while a challenge is running and not yet won, and only for a
        // visible fragment.
        if (MassiveInviteManager.isSupported() && mgr.isChallengeGoing() && !mgr.hasWonChallenge() && adapter != null) {
            adapter.addGrowItem(new MassiveInvitePromoter());
        }
    }

    @Override
    public void addMassiveInviteProgress() {
        if(!isVisible || !MassiveInviteManager.isSupported() || adapter == null) {
            return;
        }
        adapter.addGrowItem(new MassiveInviteProgress(getActivity()));
    }

    @Override
    void onListModeChanged() {
        if(summaryAdConsumer != null) {
            // Ads are cleared before the ad manager is told about the new list mode.
            summaryAdConsumer.clearAds();
        }
        getAdManager().onListModeChanged();
    }

    /**
     * The posted runnable may run after the fragment has detached, so it checks for an activity
     * and ad manager first.
     */
    private Runnable fillAdsRunnable = new Runnable() {
        @Override
        public void run() {
            if(getActivity() != null && getAdManager() != null) {
                getAdManager().fillConsumer(summaryAdConsumer);
            }
        }
    };

}
