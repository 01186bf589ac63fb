/*
 * Contract for one kind of list row: a delegate claims items by item and position, declares the
 * view types it creates, builds holders for them and binds an item to a holder.
 */
package com.elnovik.viewadapters.v2;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.List;

public interface AdapterDelegate<T> {
    boolean isForViewType(@NonNull T item, int position);
    int getViewType(T item, int position);
    List<Integer> getSupportedViewTypes();
    @NonNull
    RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,int viewType);
    void onBindViewHolder(@NonNull T items, int position, @NonNull RecyclerView.ViewHolder holder);
}
