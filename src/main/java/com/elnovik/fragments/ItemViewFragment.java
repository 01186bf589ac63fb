/*
 * Shows one related item, looked up by server id, as a RecyclerView list. The item comes from the
 * local database, or is fetched with its cluster over the network when it is not stored there.
 * Once the item and its cluster are known, the preview text is loaded and, when comments are
 * enabled, comments are polled every 30 seconds on a main-thread Handler. The list scrolls to a
 * requested comment only after both loads have succeeded. Font size changes made through a popup
 * are written to preferences and broadcast locally, and the receiver resizes the text. Two ad
 * consumers are made active on the host activity's shared ad managers while this page is visible.
 */
package com.elnovik.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.elnovik.ItemViewActionListener;
import com.elnovik.R;
import com.elnovik.database.RelatedItemDBAdapter;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.ClusterComments;
import com.elnovik.model.Clusters;
import com.elnovik.model.Comment;
import com.elnovik.model.RelatedItems;
import com.elnovik.nfa.CommentsAdConsumer;
import com.elnovik.nfa.ItemViewAdConsumer;
import com.elnovik.social.CommentsManager;
import com.elnovik.tasks.GetPreviewTextTask;
import com.elnovik.tasks.GetSingleClusterTask;
import com.elnovik.tasks.GetSingleCommentTask;
import com.elnovik.utilities.AppIndexUtils;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.customtabs.CustomTabActivityHelper;
import com.elnovik.viewadapters.ItemViewAdapter;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;

/**
 * The host activity must implement ItemViewActionListener (checked in onAttach) and
 * NativeAdsManager.INativeAdActivity with at least two managers, since the ad getters cast to it
 * and read indexes 0 and 1.
 */
public class ItemViewFragment extends Fragment {
    public static String TAG = "ItemView";
    private RecyclerView recyclerView;
    private ItemViewAdapter mAdapter;
    private ItemViewActionListener itemViewActionListener;
    /**
     * Server id of the item, read from the arguments with a default of 0; it is narrowed to int
     * for the database lookup.
     */
    private long relatedId;
    private boolean isVisible;
    private String mPreviewText;
    /**
     * scrollToComment acts only when both flags are true; a restored instance marks the preview as
     * fetched.
     */
    private boolean previewTextFetched, commentsFetched;
    private GetPreviewTextTask previewTextTask;
    private RelatedItems relatedItem;
    private ProgressBar progress;
    private GetSingleClusterTask singleClusterTask;
    /**
     * Kept so onResume can start a fresh cluster task with the same callbacks after onStop
     * cancelled the first one.
     */
    private GetSingleClusterTask.GetSingleClusterTaskListener singleClusterListener;
    private GetSingleCommentTask commentsTask;
    private boolean isShowingCluster;
    private View errorView;
    private Animation extra_zoom_in_animation;
    private PopupWindow popup;
    /**
     * Text size offset; changeFont keeps it within -3..3, because it only steps when the stored
     * value is inside -2..2.
     */
    int fontIncrement;
    private Handler mHandler;
    private CommentsAdConsumer commentsAdConsumer;
    private ItemViewAdConsumer itemViewAdConsumer;
    private CommentsManager commentsMgr;
    private boolean canShowAds;


    /**
     * A commentId of -1 means no comment to scroll to, which matches the default scrollToComment
     * reads.
     */
    public static ItemViewFragment getInstance(long relatedId, boolean isShowingCluster, long commentId) {
        ItemViewFragment fragment = new ItemViewFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("bundle_rel_item_id", relatedId);
        bundle.putBoolean("bundle_showing_cluster", isShowingCluster);
        bundle.putLong("bundle_comment_id", commentId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onOptionsItemSelected to receive the font size action.
        setHasOptionsMenu(true);

        // Both actions are registered, but the receiver only reacts to "event_font". Registering
        // here and unregistering in onDestroy ties the receiver to the fragment's whole lifetime,
        // not to its view.
        IntentFilter filter = new IntentFilter("event_font");
        filter.addAction("EVENT_READ_ITEM_CHANGED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, filter);
        commentsMgr = CommentsManager.getInstance(getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when non-empty; on restore this lets fetchPreviewText reuse the text and skip
        // the network.
        if (!TextUtils.isEmpty(mPreviewText))
            outState.putString("bundle_pre_text", mPreviewText);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            itemViewActionListener = (ItemViewActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " This fragment activity must implement ReadOnWebListener ");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_item_view, container, false);
        // Runs fetchCommentsRunnable; onStop clears every callback on it.
        mHandler = new Handler(Looper.getMainLooper());

        fontIncrement = SharedPreference.readInteger("font_size", 0);
        extra_zoom_in_animation = AnimationUtils.loadAnimation(getActivity(), R.anim.extra_zoom_in_animation);
        popup = new PopupWindow(getActivity());
        popup.setAnimationStyle(R.style.popupAnimation);
        progress = (ProgressBar) view.findViewById(R.id.progress);
        progress.setVisibility(View.GONE);
        relatedId = getArguments().getLong("bundle_rel_item_id", 0);
        // A missing flag means a cluster is being shown.
        isShowingCluster = getArguments().getBoolean("bundle_showing_cluster", true);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        errorView = view.findViewById(R.id.error);

        // previewTextFetched is set even when no text was saved, in which case mPreviewText is ""
        // and fetchPreviewText still loads it.
        if (savedInstanceState != null) {
            mPreviewText = savedInstanceState.getString("bundle_pre_text", "");
            previewTextFetched = true;
        }

        LogUtils.LOGI("Related item query", relatedId + "");
        relatedItem = RelatedItemDBAdapter.getInstance(getActivity()).getRelatedItemsWithServerId((int) relatedId);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Each consumer gets its manager and the adapter before any ads are requested, because
        // fillAds can run from the comment callback.
        commentsAdConsumer = new CommentsAdConsumer(getCommentsAdManager());
        itemViewAdConsumer = new ItemViewAdConsumer(getCrossPromoAdManager(), recyclerView);

        mAdapter = new ItemViewAdapter(getActivity(), itemViewActionListener, commentsAdConsumer, itemViewAdConsumer);

        itemViewAdConsumer.setAdapter(mAdapter);
        commentsAdConsumer.setAdapter(mAdapter);
        recyclerView.setAdapter(mAdapter);

        // Without a stored item or cluster, the list is hidden behind the progress bar until the
        // cluster arrives.
        if (relatedItem == null || relatedItem.clusters == null) {
            recyclerView.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            singleClusterTask = new GetSingleClusterTask(singleClusterListener = new GetSingleClusterTask.GetSingleClusterTaskListener() {
                @Override
                public void onError() {
                    if (progress != null && mAdapter != null) {
                        progress.setVisibility(View.GONE);
                        CustomTabActivityHelper.readArticle(getActivity(), AppIndexUtils.getUri(relatedId).toString());
                        getActivity().finish();
                    }
                }

                @Override
                public void onSuccess(Clusters cluster) {
                    progress.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);

                    if (singleClusterTask.isCancelled() || !isAdded())
                        return;

                    // The cluster's related items are cleared before getRelatedItem looks up
                    // relatedId, and the cluster is then linked back onto the item. If no item
                    // matches, the list stays empty and neither preview nor comments are fetched.
                    cluster.setRelatedItems(null);
                    relatedItem = cluster.getRelatedItem(relatedId);
                    if (relatedItem != null) {
                        relatedItem.clusters = cluster;
                        mAdapter.setModels(relatedItem, isShowingCluster);
                        mAdapter.notifyDataSetChanged();
                        fetchPreviewAndComments();
                    }
                }
            }, getActivity());
            singleClusterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, relatedId);

        } else {
            // A stored item already has its cluster, so it is shown at once.
            mAdapter.setModels(relatedItem, isShowingCluster);
            fetchPreviewAndComments();
        }
        // setUserVisibleHint can run before this view exists, when the consumers were still null,
        // so they are made active here instead.
        if (isVisible) {
            getCommentsAdManager().setActiveConsumer(commentsAdConsumer);
            getCrossPromoAdManager().setActiveConsumer(itemViewAdConsumer);
        }

        return view;
    }

    /**
     * Cached comments for the cluster are shown first. Posting the runnable then fetches at once
     * and every 30 seconds. Callers must have set relatedItem and its clusters, because
     * getItem().clusters is dereferenced.
     */
    private void fetchPreviewAndComments() {
        if (CommentsManager.isEnabled()) {
            ClusterComments clusterComments = commentsMgr.getClusterComments(getItem().clusters.clusterID);
            if (clusterComments != null) {
                mAdapter.setComments(clusterComments);
            }
            mHandler.post(fetchCommentsRunnable);
        }
        fetchPreviewText();
    }

    /**
     * One listener serves both buttons and tells them apart by view id; the shared zoom animation
     * plays on whichever was tapped.
     */
    private void setFontOnClickListeners(View r) {
        final ImageView mImgFontPlus = (ImageView) r.findViewById(R.id.imgFontPlus);
        final ImageView mImgFontMinus = (ImageView) r.findViewById(R.id.imgFontMinus);
        View.OnClickListener mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(extra_zoom_in_animation);
                if (v.getId() == R.id.imgFontPlus) {
                    changeFont(true);
                } else if (v.getId() == R.id.imgFontMinus) {
                    changeFont(false);
                }
            }
        };
        mImgFontPlus.setOnClickListener(mClickListener);
        mImgFontMinus.setOnClickListener(mClickListener);
    }

    /**
     * The stored value is reread on each tap, so several pages share one setting. Example: at 2,
     * plus writes 3; at 3, plus returns without writing or broadcasting. The broadcast also
     * reaches this fragment, whose receiver calls updateTextSize.
     */
    private void changeFont(boolean incr) {
        fontIncrement = SharedPreference.readInteger("font_size_item", 0);
        if (!incr && fontIncrement < -2 || incr && fontIncrement > 2)
            return;

        if (incr)
            fontIncrement++;
        else
            fontIncrement--;
        SharedPreference.writeInteger("font_size_item", fontIncrement);
        Intent intent = new Intent("event_font");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * The layout is inflated into the activity's popupRight view. Each button's height is the
     * theme's action bar size minus getSizeInDp(16), and its width is getSizeInDp(35).
     */
    protected void showPopupWindow() {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout viewGroup = (LinearLayout) getActivity().findViewById(R.id.popupRight);
        View mainView = layoutInflater.inflate(R.layout.font_popup_layout, viewGroup);

        ImageView imgFontMinus = (ImageView) mainView.findViewById(R.id.imgFontMinus);
        ImageView imgFontPlus = (ImageView) mainView.findViewById(R.id.imgFontPlus);
        TypedArray styledAttributes = getActivity().getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        int actionbarHeight = (int) styledAttributes.getDimension(0, 0) - CommonUtilities.getSizeInDp(getActivity(), 16);
        styledAttributes.recycle();

        imgFontMinus.setLayoutParams(new LinearLayout.LayoutParams(CommonUtilities.getSizeInDp(getActivity(), 35), actionbarHeight));
        imgFontPlus.setLayoutParams(new LinearLayout.LayoutParams(CommonUtilities.getSizeInDp(getActivity(), 35), actionbarHeight));
        setFontOnClickListeners(mainView);

        popup.setContentView(mainView);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        // The popup is anchored to the top right, getSizeInDp(25) down from the top.
        popup.showAtLocation(mainView, Gravity.TOP | Gravity.RIGHT, 0, CommonUtilities.getSizeInDp(getActivity(), 25));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.actionFontSize) {
            if (popup.isShowing())
                popup.dismiss();
            else
                showPopupWindow();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the same "font_size_item" key that changeFont writes, so every registered page shows
     * the same size.
     */
    private void updateTextSize() {
        fontIncrement = SharedPreference.readInteger("font_size_item", 0);
        mAdapter.onTextSizeChanged(fontIncrement);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("event_font")) {
                updateTextSize();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
        // The comments poll that onStop ended starts again
        if (relatedItem != null && relatedItem.clusters != null && CommentsManager.isEnabled()) {
            // Removing first means a runnable still queued cannot start a second 30-second loop.
            mHandler.removeCallbacks(fetchCommentsRunnable);
            mHandler.post(fetchCommentsRunnable);
        }
        // So do the cluster and preview loads that onStop cancelled before they finished
        if (singleClusterTask != null && singleClusterTask.isCancelled()) {
            // A cancelled AsyncTask cannot run again, so a new one is built around the saved
            // listener.
            singleClusterTask = new GetSingleClusterTask(singleClusterListener, getActivity());
            singleClusterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, relatedId);
        }
        // fetchPreviewText shows cached text when it has some, so this only goes to the network if
        // nothing was loaded.
        if (previewTextTask != null && previewTextTask.isCancelled())
            fetchPreviewText();
    }


    @Override
    public void onDestroy() {
        // The adapter observer and both ad consumers are released before the superclass is
        // destroyed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        mAdapter.unregisterObserver();
        itemViewAdConsumer.onDestroy();
        commentsAdConsumer.onDestroy();
        super.onDestroy();
    }

    /**
     * With text already loaded, it is shown without a task. Otherwise the spinner is shown and a
     * start time is kept so the analytics event can report load time.
     */
    private void fetchPreviewText() {
        if (!TextUtils.isEmpty(mPreviewText)) {
            mAdapter.setPreviewTextProgressVisibility(View.GONE);
            mAdapter.setPreviewText(mPreviewText);
        } else {
            mAdapter.setPreviewTextProgressVisibility(View.VISIBLE);
            final long previewTaskStart = System.currentTimeMillis();
            previewTextTask = new GetPreviewTextTask(new GetPreviewTextTask.GetPreviewTextTaskListener() {
                @Override
                public void onError() {
                    // The error string becomes the preview text. previewTextFetched stays false,
                    // so no comment scroll happens from this path.
                    if (mAdapter != null) {
                        mAdapter.setPreviewText(getActivity().getString(R.string.connection_error));
                        mAdapter.setPreviewTextProgressVisibility(View.GONE);
                        mAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onSuccess(String result) {
                    // The open-item event is logged only for the page the user is looking at, with
                    // the pager index taken from the host listener.
                    if(isVisible) {
                        long diff = System.currentTimeMillis() - previewTaskStart;
                        String source = isShowingCluster ? "Summary" : "More coverage";
                        AnalyticsManager.log("User opened on item",
                                EventParameter.from("Source", relatedItem.associatedSource),
                                EventParameter.from("Primary topic of item", relatedItem.clusters.getPrimaryTopic()),
                                EventParameter.from("From", source),
                                EventParameter.from("Item index in summary", itemViewActionListener.currentPagerIndex()),
                                EventParameter.from("Load time", diff)
                        );
                    }

                    mPreviewText = result;
                    mAdapter.setPreviewText(mPreviewText);
                    mAdapter.setPreviewTextProgressVisibility(View.GONE);
                    mAdapter.notifyDataSetChanged();
                    // Setting the flag before scrollToComment lets the scroll happen here if the
                    // comments arrived first.
                    previewTextFetched = true;
                    scrollToComment();
                }
            }, getActivity());
            // The task takes the item's own item id, not relatedId.
            previewTextTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, relatedItem.getItemID());
        }
    }

    /**
     * The runnable re-posts itself every 30,000 ms, so the loop ends only when onStop clears the
     * handler.
     */
    private Runnable fetchCommentsRunnable = new Runnable() {
        @Override
        public void run() {
            fetchComments();
            mHandler.postDelayed(this, 30 * 1000);
        }
    };

    private void fetchComments() {
        LogUtils.LOGI(CommentsManager.TAG, " fetching comments");
        // A new task is built on each poll, and commentsTask keeps only the latest one for onStop
        // to cancel.
        commentsTask = new GetSingleCommentTask(getActivity(), new GetSingleCommentTask.GetSingleCommentTaskListener() {
            @Override
            public void onError() {
                LogUtils.LOGI(CommentsManager.TAG, " error fetching comments");
            }

            @Override
            public void onSuccess(ClusterComments clusterComments) {
                // New comments are merged into the shared manager, and the cluster's full merged
                // set is read back for the adapter.
                commentsMgr.addComments(clusterComments);
                mAdapter.setComments(commentsMgr.getClusterComments(getItem().clusters.clusterID));
                mAdapter.notifyDataSetChanged();
                commentsFetched = true;
                scrollToComment();
                LogUtils.LOGI(CommentsManager.TAG, " fetched comments");
                // Ad slots can then be topped up wherever the consumers report missing ads.
                fillAds();
            }
        });
        commentsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, relatedId);

    }

    /**
     * The scroll needs both the preview and the comments. The argument is reset to -1 on first
     * use, so later polls pass -1 and do not scroll back to the comment. Example: with 42
     * requested, the first call scrolls to comment 42's row, and every later call looks up -1.
     */
    private void scrollToComment() {
        if (commentsFetched && previewTextFetched) {
            long commentId = getArguments().getLong("bundle_comment_id", -1);
            if (commentId != -1)
                getArguments().putLong("bundle_comment_id", -1);
            int position = mAdapter.positionOfComment(commentId);
            if (position != -1)
                recyclerView.scrollToPosition(position);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only unfinished tasks are cancelled; onResume restarts the cluster and preview loads,
        // and the comment poll fetches again when it is reposted.
        if (previewTextTask != null && previewTextTask.getStatus() != AsyncTask.Status.FINISHED) {
            previewTextTask.cancel(true);
        }
        if (singleClusterTask != null && singleClusterTask.getStatus() != AsyncTask.Status.FINISHED) {
            singleClusterTask.cancel(true);
        }
        if (commentsTask != null && commentsTask.getStatus() != AsyncTask.Status.FINISHED) {
            commentsTask.cancel(true);
        }
        // This also stops the comment polling loop, which onResume starts again.
        mHandler.removeCallbacksAndMessages(null);

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        if (commentsAdConsumer != null && itemViewAdConsumer != null && isVisible) {
            getCommentsAdManager().setActiveConsumer(commentsAdConsumer);
            getCrossPromoAdManager().setActiveConsumer(itemViewAdConsumer);
            fillAds();
        }

        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    /**
     * Null until the database or the cluster fetch supplies the item.
     */
    public RelatedItems getItem() {
        return relatedItem;
    }

    /**
     * The list is refreshed before the lookup result is used to scroll.
     */
    public void onCommentPosted(Comment comment, int position) {
        // The comment's row is found by the adapter, past the header rows and the ad slots before
        // it.
        int pos = mAdapter.positionOfComment(comment.getId());
        mAdapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(pos);
    }

    public long getRelatedId() {
        return relatedId;
    }

    /**
     * The list is refreshed and then scrolled to the reply's row.
     */
    public void onCommentReplied(Comment comment, int position) {
        // Same lookup as onCommentPosted.
        int pos = mAdapter.positionOfComment(comment.getId());
        mAdapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(pos);
    }

    /**
     * The null-activity check matters because both getters cast getActivity(). Each manager fills
     * its consumer only when ads are missing.
     */
    private void fillAds() {
        if (!isVisible)
            return;
        if(getActivity() == null)
            return;
        if (getCommentsAdManager() != null && commentsAdConsumer.missingAdsCount() > 0)
            getCommentsAdManager().fillConsumer(commentsAdConsumer);
        if (getCrossPromoAdManager() != null && itemViewAdConsumer.missingAdsCount() > 0)
            getCrossPromoAdManager().fillConsumer(itemViewAdConsumer);
    }


    /**
     * Comment ads come from index 0 of the host's manager list.
     */
    public NativeAdsManager getCommentsAdManager() {
        return ((NativeAdsManager.INativeAdActivity) getActivity()).getManagers().get(0);
    }

    /**
     * Cross-promo ads come from index 1, so the host must supply at least two managers.
     */
    public NativeAdsManager getCrossPromoAdManager() {
        return ((NativeAdsManager.INativeAdActivity) getActivity()).getManagers().get(1);
    }

}
