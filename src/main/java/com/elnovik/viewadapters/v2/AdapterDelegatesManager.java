/*
 * Routes RecyclerView view-type lookup, holder creation and binding to delegates that are kept in
 * the order they were added. A fallback delegate takes any view type that no delegate declares.
 * The first delegate whose isForViewType accepts an item decides that item's view type and does
 * its binding. Binding also reports an impression opportunity for native ad items, using a weakly
 * keyed map of the last position at which each ad was bound.
 */
package com.elnovik.viewadapters.v2;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.delegators.FallbackAdapterDelegate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class AdapterDelegatesManager<T> {
    private List<AdapterDelegate<T>> delegates;
    private AdapterDelegate<T> fallbackAdapterDelegate;
    /**
     * Keys are held weakly, so an ad's entry is dropped once the ad item is no longer referenced
     * elsewhere. Lookups use the item's equals and hashCode.
     */
    private final Map<T, Integer> lastAdPositions = new WeakHashMap<>();

    public AdapterDelegatesManager(Context context){
        delegates = new ArrayList<>();
        fallbackAdapterDelegate = new FallbackAdapterDelegate<>(context);
    }

    public AdapterDelegatesManager addDelegate(@NonNull AdapterDelegate<T> delegate){
        delegates.add(delegate);
        return this;
    }

    public int getItemViewType(@NonNull T item,int position){
        for(AdapterDelegate<T> delegate:delegates){
            if(delegate.isForViewType(item,position)) return delegate.getViewType(item,position);
        }
        // No delegate claimed the item. The -1 then reaches getDelegate, which returns the
        // fallback unless some delegate lists -1 among its supported types.
        return -1;
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        AdapterDelegate<T> delegate = getDelegate(viewType);
        return delegate.onCreateViewHolder(parent,viewType);
    }

    private AdapterDelegate<T> getDelegate(int viewType){
        for(AdapterDelegate<T> delegate:delegates){
            if(delegate.getSupportedViewTypes().contains(viewType)) return delegate;
        }
        return fallbackAdapterDelegate;
    }

    /**
     * An impression opportunity is reported once per position change of each ad; rebinding the same
     * ad at the same position does not report again.
     */
    public void onBindViewHolder(@NonNull T items, int position, @NonNull RecyclerView.ViewHolder holder){
        if(items instanceof NativeAdItem){
            // put returns the previous position and stores the new one in the same step. Example:
            // an ad bound at 5 reports; bound again at 5, it does not; bound at 7, it reports, and
            // 7 becomes the stored position.
            Integer lastAdPosition = lastAdPositions.put(items, position);
            if(lastAdPosition == null || lastAdPosition != position) {
                ((NativeAdItem) items).reportImpressionOpportunityEvent();
            }
        }
        //Fallback delegate will take care of FallbackViewHolders
        if(holder instanceof FallbackAdapterDelegate.FallbackViewHolder){
            fallbackAdapterDelegate.onBindViewHolder(items,position,holder);
            return;
        }
        for(AdapterDelegate<T> delegate:delegates){
            if(delegate.isForViewType(items,position)) {
                delegate.onBindViewHolder(items,position,holder);
                return;
            }
        }
    }
}
