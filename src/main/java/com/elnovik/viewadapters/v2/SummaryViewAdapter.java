/*
 * Backs a RecyclerView with one mixed list of clusters, grow items, native ads and the loading or
 * loading-completed views. View types, holder creation and binding go through an
 * AdapterDelegatesManager that holds the cluster, ad and grow-item delegates in that order. The
 * last position can instead map to a loading view, which is wrapped in a SingleViewHolder. Each
 * change to the list is followed by a matching notify call. Grow items and ads are inserted by
 * their delegate and by the ad consumer, and after filtering the ads are stripped out and placed
 * again. Cluster photos also feed Glide's list preloader.
 */
package com.elnovik.viewadapters.v2;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.elnovik.database.ClusterDBAdapter;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.grow.GrowItem;
import com.elnovik.grow.GrowManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.Photo;
import com.elnovik.model.RelatedItems;
import com.elnovik.nfa.SummaryAdConsumer;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.viewadapters.ArticleOptionsListener;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.delegators.ClusterAdapterDelegate;
import com.elnovik.viewadapters.v2.delegators.GrowItemDelegate;
import com.elnovik.viewadapters.v2.delegators.NativeAdDelegate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SummaryViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ListLoadingState, ListPreloader.PreloadModelProvider<Photo> {


    public static final int MODE_REGULAR = 0;
    public static final int MODE_MORE_SOURCES = 1;
    public static final int MODE_SEARCH = 2;
    private static final String TAG = SummaryViewAdapter.class.getCanonicalName();
    /**
     * getItemViewType returns these only for the last position, and onCreateViewHolder handles
     * them before the delegates are asked.
     */
    private static final int VIEW_TYPE_LOADING_INDICATOR = 1000;
    private static final int VIEW_TYPE_LOADING_LOADING_COMPLETED = 1001;
    private final Context context;
    private final List<Object> items;
    private final ImageLoader imageLoader;
    private final AdapterDelegatesManager<Object> adapterDelegatesManager;
    private final SummaryAdConsumer consumer;
    private final ClusterAdapterDelegate clustersDelegate;
    private final NativeAdDelegate adDelegate;
    private final GrowItemDelegate growItemDelegate;
    private final int mode;

    /**
     * State 1 appends the indicator to items, 0 removes it, and 2 appends the completed view when
     * one is set.
     */
    private int loadingState;
    private View loadingIndicator;
    private View loadingCompletedView;

    private ArticleOptionsListener.OnReadLaterChangedListener onReadLaterChangedListener;

    public SummaryViewAdapter(Context context, @Nullable SummaryAdConsumer consumer, SummaryClickListener clickListener, ViewPreloadSizeProvider<Photo> preloadSizeProvider, int mode) {
        this.context = context;
        this.items = new ArrayList<>(200);
        this.imageLoader = new ImageLoader(context);
        this.consumer = consumer;
        this.mode = mode;
        this.adDelegate = new NativeAdDelegate(context);
        this.growItemDelegate = new GrowItemDelegate(context);
        adapterDelegatesManager = new AdapterDelegatesManager<>(context);
        // The listener field is still null at this point; setOnReadLaterChangedListener hands the
        // real listener to this delegate later.
        clustersDelegate = new ClusterAdapterDelegate(context, clickListener, onReadLaterChangedListener, preloadSizeProvider, mode);
        // The manager takes the first delegate that accepts an item, so clusters are tried before
        // ads, and ads before grow items.
        adapterDelegatesManager.addDelegate(clustersDelegate);
        adapterDelegatesManager.addDelegate(adDelegate);
        adapterDelegatesManager.addDelegate(growItemDelegate);

        // This goes through addGrowItem, so grow items are added only in MODE_REGULAR.
        addStaticGrowItems();
    }


    public SummaryViewAdapter(Context context, @Nullable SummaryAdConsumer consumer, SummaryClickListener clickListener, ViewPreloadSizeProvider<Photo> preloadSizeProvider) {
        this(context, consumer, clickListener, preloadSizeProvider, MODE_REGULAR);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // When no view is set, the type falls through to the manager, whose fallback delegate
        // takes it unless a delegate declares it.
        if (viewType == VIEW_TYPE_LOADING_INDICATOR && loadingIndicator != null) {
            return new SingleViewHolder(loadingIndicator);
        } else if (viewType == VIEW_TYPE_LOADING_LOADING_COMPLETED && loadingCompletedView != null) {
            return new SingleViewHolder(loadingCompletedView);
        }
        return adapterDelegatesManager.onCreateViewHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        adapterDelegatesManager.onBindViewHolder(items.get(position),position,holder);
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last row can be a loading view, and the completed view wins over the indicator.
        // Example: 20 items, state 1 and an indicator set give VIEW_TYPE_LOADING_INDICATOR for
        // position 19.
        if (position == items.size() - 1) {
            if (loadingState == 2 && loadingCompletedView != null) {
                return VIEW_TYPE_LOADING_LOADING_COMPLETED;
            }

            if (loadingState == 1 && loadingIndicator != null) {
                return VIEW_TYPE_LOADING_INDICATOR;
            }


        }
        return adapterDelegatesManager.getItemViewType(items.get(position),position);
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Current mode
     *
     * @return {@link SummaryViewAdapter#MODE_REGULAR},{@link SummaryViewAdapter#MODE_MORE_SOURCES},
     * {@link SummaryViewAdapter#MODE_SEARCH}
     **/
    public int getMode() {
        return mode;
    }


    /**
     * Check if adapter is in a clusters mode
     *
     * @return true for {@link SummaryViewAdapter#MODE_REGULAR}
     */
    public boolean isShowingCluster() {
        return mode == MODE_REGULAR;
    }

    public void addClusters(List<Clusters> clusters) {
        items.addAll(clusters);
        // Clusters are appended first, then grow items and ads are inserted among them. Those
        // inserts can shift any position, so the whole list is notified.
        if (mode == MODE_REGULAR) growItemDelegate.fillGrowItems(items);
        if (consumer != null) {
            consumer.fillAds(items);
        }
        notifyDataSetChanged();
    }

    public void addGrowItem(GrowItem growItem) {
        if (mode == MODE_REGULAR) {
            // The delegate records the item, and fillGrowItems then places it into items.
            growItemDelegate.addGrowItem(growItem);
            growItemDelegate.fillGrowItems(items);
            notifyDataSetChanged();
        }
    }


    public void clear() {
        // The size is read before clearing so the removed range covers every former row; 30 rows
        // give notifyItemRangeRemoved(0, 30).
        int size = items.size();
        items.clear();
        notifyItemRangeRemoved(0, size);
    }

    /**
     * Only Clusters are copied out, in list order; ads, grow items and loading views are skipped.
     */
    public List<Clusters> getClusters() {
        List<Clusters> list = new ArrayList<>();
        for (Object o : items) {
            if (o instanceof Clusters)
                list.add((Clusters) o);
        }
        return list;
    }

    @Override
    public void onLoadingStateChanged(int state) {
        loadingState = state;
        if (loadingState == 1) {
            items.add(loadingIndicator);
            notifyItemInserted(items.size() - 1);
        } else if (loadingState == 0) {
            // indexOf runs before the removal so the notification names the indicator's old row.
            int indexOfIndicator = items.indexOf(loadingIndicator);
            items.remove(loadingIndicator);
            notifyItemRemoved(indexOfIndicator);
        } else if (loadingState == 2 && loadingCompletedView != null) {
            items.add(loadingCompletedView);
            notifyItemInserted(items.size() - 1);
        }
        LogUtils.LOGI(TAG, String.format("Changed state to %d", loadingState));
    }


    public void setLoadingIndicator(View view) {
        this.loadingIndicator = view;
    }

    public void setLoadingCompletedView(View loadingCompletedView) {
        this.loadingCompletedView = loadingCompletedView;
    }

    public void updateReadItems(List<Long> ids, HashMap<Long, boolean[]> readClusters) {
        if (items == null || items.isEmpty()) return;
        Clusters clusters;
        for (Object object : items) {
            clusters = null;
            if (object instanceof Clusters) clusters = (Clusters) object;
            if (clusters == null) continue;
            // Only the first flag of each array is used as the cluster's read state.
            if (readClusters.containsKey(clusters.getClusterID())) {
                boolean[] isRead = readClusters.get(clusters.getClusterID());
                clusters.setClusterRead(isRead[0]);
                notifyItemChanged(items.indexOf(object));
            }


            // The read-later flag follows membership in ids and is changed without a notify call.
            if (clusters.getShowedItem() == null) continue;
            if (ids.contains(clusters.getShowedItem().getItemID()))
                clusters.getShowedItem().setReadLater(true);
            else
                clusters.getShowedItem().setReadLater(false);
        }
    }

    /**
     * This returns the live list, not a copy, so changes made through it need their own notify
     * calls.
     */
    public List<Object> getItems() {
        return items;
    }

    @Override
    public List<Photo> getPreloadItems(int i) {
        Photo photo = getPhoto(i);
        // At most one photo is preloaded per position. Positions past the end and non-cluster rows
        // give an empty list.
        if (photo != null && photo.hasImage()) {
            LogUtils.LOGI(TAG, "Pre loading " + photo.getUrl());
            return Collections.singletonList(photo);
        }
        return Collections.emptyList();
    }

    @Nullable
    protected Photo getPhoto(int i) {
        if (items == null || items.isEmpty() || i >= items.size()) return null;

        if (items.get(i) instanceof Clusters) {
            Clusters clusters = (Clusters) items.get(i);
            return clusters.getShowedItem().getPhoto();
        }
        return null;
    }


    @Override
    public GenericRequestBuilder getPreloadRequestBuilder(Photo photo) {
        return imageLoader.loadImage(photo);
    }

    public void setOnReadLaterChangedListener(ArticleOptionsListener.OnReadLaterChangedListener listener) {
        this.onReadLaterChangedListener = listener;
        this.clustersDelegate.setOnReadLaterChangedListener(listener);
    }

    public void filterBlockedTopics() {
        List<String> topicsToBlock = TopicDBAdapter.getInstance(context).getBlockedTopicName();
        Set<String> topics = new HashSet<>(topicsToBlock);
        Object item;
        for (Iterator<Object> iterator = items.iterator(); iterator.hasNext(); ) {
            item = iterator.next();
            if (item instanceof Clusters && ClusterDBAdapter.isClusterBlocked((Clusters) item, topics)) {
                // The index is taken before the iterator removes the item, so each notification
                // names the row's position after earlier removals in the same pass.
                int indexOfItem = items.indexOf(item);
                iterator.remove();
                notifyItemRemoved(indexOfItem);
            }
        }
        // Removals shift the ads' neighbours, so all ads are taken out and placed again.
        reFillAds();
    }


    public void removeRelatedItem(long relatedItemId) {
        Object item;
        Clusters cluster;
        // The scan continues after a match, so every cluster showing that item is removed.
        for (Iterator<Object> iterator = items.iterator(); iterator.hasNext(); ) {
            item = iterator.next();
            if (item instanceof Clusters) {
                cluster = (Clusters) item;
                if (cluster.getShowedItem().getItemID() == relatedItemId) {
                    int indexOfItem = items.indexOf(item);
                    iterator.remove();
                    notifyItemRemoved(indexOfItem);
                }
            }
        }


    }

    /**
     * Only clusters are checked against the sources; other items are left in place
     */
    public void filterBlockedSources() {

        List<String> sources = SourceDBAdapter.getInstance(context).getAllSourcesNames();

        Set<String> sourcesSet = new HashSet<>(sources);
        boolean shouldBeNotified;
        Object item;
        for (Iterator<Object> iterator = items.iterator(); iterator.hasNext(); ) {
            item = iterator.next();
            if (item instanceof Clusters) {
                Clusters clusters = (Clusters) item;
                shouldBeNotified = clusters.filterBlockedSources(sourcesSet);
                // One position serves both notifications, so a cluster whose related items were
                // all filtered out can get a change and then a removal.
                int adapterPosition = items.indexOf(item);
                if (shouldBeNotified) {
                    notifyItemChanged(adapterPosition);
                }
                if ((clusters.getRelatedItemsFiltered().isEmpty())) {
                    iterator.remove();
                    notifyItemRemoved(adapterPosition);
                }
            }
        }
        reFillAds();
    }

    public void onListModeChanged() {
        reFillAds();
        notifyDataSetChanged();
    }

    public void reFillAds() {
        Object item;
        for (Iterator<Object> iterator = items.iterator(); iterator.hasNext(); ) {
            item = iterator.next();
            if (item instanceof NativeAdItem) {
                // Each ad is removed and notified one at a time. With a null consumer, the ads
                // stay removed.
                int adapterPosition = items.indexOf(item);
                iterator.remove();
                notifyItemRemoved(adapterPosition);
            }
        }
        /*
         * All ads were removed above; let the consumer place them back into the list, which it
         * does without notifying, so the whole list is marked changed
         */
        if (consumer != null) {
            consumer.fillAds(items);
            notifyDataSetChanged();
        }
    }

    public void updateFontSize() {
        clustersDelegate.updateFontSize();
        notifyDataSetChanged();
    }

    public void removeItem(Object item) {
        int indexOfItem = items.indexOf(item);
        if (indexOfItem > -1) {
            // remove(Object) drops the first equal element, which is the one indexOf found; an
            // item not in the list leaves it untouched.
            items.remove(item);
            notifyItemRemoved(indexOfItem);
        }
    }

    private void addStaticGrowItems(){
        List<GrowItem> growItems = GrowManager.getGrowItems();
        for(GrowItem growItem:growItems){
            addGrowItem(growItem);
        }
    }

    public void removeGrowItem(int type) {
        // The delegate returns the removed item, or null when it holds none of that type.
        // GrowManager then drops it by class, and the item's row is removed.
        GrowItem itemToRemove = growItemDelegate.removeItemByType(type);
        if(itemToRemove != null) {
            GrowManager.removeItem(itemToRemove.getClass());
            removeItem(itemToRemove);
        }
    }

    public void addRelatedItems(List<RelatedItems> relatedItems){
        // Each related item gets its own new cluster holding only that item, built in a local list
        // that shadows the items field, and all of them go through addClusters.
        List<Clusters> clusters = new ArrayList<>();
        for(RelatedItems item:relatedItems){
            Clusters cluster = new Clusters();
            ArrayList<RelatedItems> items = new ArrayList<>();
            items.add(item);
            cluster.setRelatedItems(items);
            clusters.add(cluster);
        }
        addClusters(clusters);
    }

    public void onAdConsumed(NativeAdItem nativeAdItem) {
        // The ad's row is redrawn only while the ad is still in the list.
        int indexOf = items.indexOf(nativeAdItem);
        if(indexOf > -1) notifyItemChanged(indexOf);
    }

    public interface SummaryClickListener {
        void onRelatedItemClicked(RelatedItems item, Clusters clusters);

        void onRelatedItemLongClickListener(RelatedItems item, Clusters clusters);

        void onLatestCommentClick(RelatedItems item, long commentID);
    }

    /**
     * Holds a view built outside the adapter; it is used for the loading and loading-completed
     * rows.
     */
    public static class SingleViewHolder extends RecyclerView.ViewHolder{
        public SingleViewHolder(View itemView) {
            super(itemView);
        }
    }
}
