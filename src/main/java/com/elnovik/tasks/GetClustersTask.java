/*
 * Downloads the cluster list for one topic, merges in the locally stored read and read-later
 * state, drops clusters whose topics or sources are blocked, caches what remains and posts it to a
 * listener on the main thread. doInBackground runs the request through the inherited execute,
 * parses it with Gson, then calls getUpdatedClusterList and filterBlockedSources in that order
 * before prefetching comments. The background step and onPostExecute share mClusterList, and
 * getUpdatedClusterList sets totalFetched as a side effect.
 */
package com.elnovik.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.elnovik.database.ClusterDBAdapter;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.LatestNewsResultModel;
import com.elnovik.model.RelatedItems;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

@SuppressLint("HandlerLeak")
public class GetClustersTask extends RetryNetworkTask<String, Void, List<Clusters>> {
    private boolean isLoadMore; //getting value of loadMore status.if true its loading from loadMore,otherwise normal page
    private OnReceivedClusteres listener;
    private Context mContext;
    private String lang;
    private int maxResults;
    private String mSelectedTopic;
    private int perspective;
    private Handler mHandler;

    List<Clusters> mClusterList;

    public GetClustersTask(Context context, boolean isLoadMore, OnReceivedClusteres listener, int perspective) {
        super(context);
        this.mContext = context;
        this.perspective = perspective;
        this.isLoadMore = isLoadMore;
        this.listener = listener;
        lang = LocaleManager.getInstance().getCurrentLocale().getLang();
        mClusterList = new ArrayList<>();
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected List<Clusters> doInBackground(String... params) {
        long start = System.currentTimeMillis();

        // params needs two values: the service URL at index 0 and the selected topic at index 1.
        String webService = params[0];
        mSelectedTopic = params[1];

        String response = this.execute(webService);
        // An empty or null response posts onError to the main thread and cancels the task, so
        // onCancelled runs instead of onPostExecute and onReceived is not sent.
        if (TextUtils.isEmpty(response)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onError();
                    }
                }
            });

            if (!isCancelled())
                cancel(true);
        } else {
            try {
                LogUtils.LOGI("TASK", "Good to go!");
                LatestNewsResultModel mResultModel = new Gson().fromJson(response, LatestNewsResultModel.class);
                maxResults = mResultModel.maxResults;

                if (!mResultModel.getClusters().isEmpty()) {
                    // Topic blocking runs before source filtering, so the comment prefetch below
                    // covers only the shown item of clusters that survive both filters.
                    mClusterList = getUpdatedClusterList(mResultModel.getClusters());

                    filterBlockedSources(mClusterList);

                    CommentsManager mgr = CommentsManager.getInstance(mContext);
                    long[] ids = new long[mClusterList.size()];
                    for (int i = 0; i < mClusterList.size(); i++) {
                        ids[i] = mClusterList.get(i).getShowedItem().getItemID();
                    }
                    mgr.fetchLatestComments(ids);
                }
            } catch (Exception e) {
                // Exceptions are only printed. mClusterList keeps whatever it held at the throw,
                // which is the initial empty list if parsing itself failed, and in that case
                // maxResults stays 0.
                e.printStackTrace();
            }

            // Cache the fetched clusters for the selected topic
            ClusterDBAdapter clusterDbAdapter = ClusterDBAdapter.getInstance(mContext);
            // Nothing is cached when parsing failed or every cluster was filtered out.
            if (mClusterList.size() > 0)
                clusterDbAdapter.storeClusters(mClusterList, mSelectedTopic);

            long diff = System.currentTimeMillis() - start;
            AnalyticsManager.log("Summary loaded",
                    EventParameter.from("Selected topic", mSelectedTopic),
                    EventParameter.from("Load time", diff)
            );
        }
        return mClusterList;
    }

    /**
     * The names from getAllSourcesNames serve as the blocked set. Removal goes through the
     * iterator so the list can shrink while it is walked without a
     * ConcurrentModificationException.
     */
    private void filterBlockedSources(List<Clusters> clusters) {
        SourceDBAdapter sourceDbAdapter = SourceDBAdapter.getInstance(mContext);
        Set<String> blockedSources = new HashSet<>(sourceDbAdapter.getAllSourcesNames());

        Iterator<Clusters> it = clusters.iterator();
        while (it.hasNext()) {
            Clusters c = it.next();
            c.filterBlockedSources(blockedSources);

            // Remove clusters where all related items are from blocked sources
            if (c.getRelatedItemsFiltered().isEmpty()) {
                it.remove();
            }
        }
    }

    @Override
    protected void onPostExecute(List<Clusters> result) {
        super.onPostExecute(result);
        // With 20 clusters fetched, 3 in blocked topics and 2 emptied by blocked sources,
        // totalFetched is 20 and totalFetchedFiltered is 15.
        final int totalFetchedFiltered = mClusterList == null ? 0 : mClusterList.size();
        // Results are dropped when the task was cancelled or when the current language differs
        // from the one captured in the constructor.
        if (listener != null && !isCancelled() && lang.equals(LocaleManager.getInstance().getCurrentLocale().getLang())) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onReceived(mClusterList, mSelectedTopic, maxResults, isLoadMore, totalFetchedFiltered, totalFetched, lang);
                }
            });
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        LogUtils.LOGD("TASK", "Perspective " + perspective + " canceled");
    }

    int totalFetched;
    /**
     * The parameter shadows the field and holds the parsed server list. totalFetched records its
     * size before any filtering, and the returned list holds only the clusters that are not
     * blocked by topic.
     */
    private List<Clusters> getUpdatedClusterList(List<Clusters> mClusterList) {
        totalFetched = mClusterList == null ? 0 : mClusterList.size();

        HashMap<Long, boolean[]> readCluster = ItemMetaDataDbAdapter.getInstance(mContext).getReadClusterMap();
        List<Long> readLaterItems = ItemMetaDataDbAdapter.getInstance(mContext).getReadLaterItemsIds();
        List<String> mTopicNames = TopicDBAdapter.getInstance(mContext).getBlockedTopicName();


        List<Clusters> mTempClusterList = new ArrayList<>();
        Clusters singleCluster;

        // The set is built only when there are clusters, and an empty input skips the loop, so the
        // null is never passed on.
        Set<String> blockedTopics = mClusterList.isEmpty() ? null : new HashSet<>(mTopicNames);

        for (int i = 0; i < mClusterList.size(); i++) {
            singleCluster = mClusterList.get(i);
            List<Clusters.FileUnder> mFileUnderList = singleCluster.getFiledUnder();
            // The topic name comes from the get_1 value of the last FileUnder entry; without
            // entries the parsed topic name is kept.
            if (mFileUnderList != null && !mFileUnderList.isEmpty())
                singleCluster.setTopicName(mFileUnderList.get(mFileUnderList.size() - 1).get_1());

            boolean isReadCluster = readCluster.containsKey(singleCluster.getClusterID());
            // The stored flags hold the read state at index 0 and the read-later state at index 1;
            // clusters missing from the map are reset to unread and not read later.
            if (isReadCluster) {
                singleCluster.setClusterRead(readCluster.get(singleCluster.getClusterID())[0]);
                singleCluster.setReadLater(readCluster.get(singleCluster.getClusterID())[1]);
            } else {
                singleCluster.setClusterRead(false);
                singleCluster.setReadLater(false);
            }

            singleCluster.setSelectedTopicName(mSelectedTopic);

            if (!ClusterDBAdapter.isClusterBlocked(singleCluster, blockedTopics)) {
                // Schedule photo download immediately so it can be shown faster
                RelatedItems r = singleCluster.getRelatedItems().get(0);
                r.updatePhoto();
                mTempClusterList.add(singleCluster);
            }
            // Any related item in the read-later list marks itself and its cluster as read later;
            // this also runs for clusters left out of the returned list.
            for (RelatedItems item : singleCluster.getRelatedItems()) {
                if (readLaterItems.contains(item.getItemID())) {
                    item.setReadLater(true);
                    singleCluster.setReadLater(true);
                }
            }
        }
        return mTempClusterList;
    }

    public interface OnReceivedClusteres {
        int onReceived(List<Clusters> clusters, String selectedTopic, int maxResults, boolean isLoadMore, int totalFetchedFiltered, int totalFetched, String lang);

        void onError();
    }
}
