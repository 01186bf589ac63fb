/*
 * Accepts any item at any position and renders it as a blank View under the single view type -1.
 * isForViewType always returns true and getViewType always returns -1, which is also the only
 * entry in the supported-types list. onCreateViewHolder ignores the requested type and wraps a new
 * empty View in a FallbackViewHolder, and binding leaves it unchanged.
 */
package com.elnovik.viewadapters.v2.delegators;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.elnovik.viewadapters.v2.AdapterDelegate;

import java.util.Collections;
import java.util.List;

public class FallbackAdapterDelegate<T>  implements AdapterDelegate<T> {
	public static final int VIEW_TYPE_EMPTY = -1;
	private final Context context;
	/**
	 * A one-element immutable list holding only VIEW_TYPE_EMPTY.
	 */
	private List<Integer> viewTypes;


	public FallbackAdapterDelegate(Context context) {
		this.context = context;
		this.viewTypes = Collections.singletonList(VIEW_TYPE_EMPTY);
	}

	@Override
	public boolean isForViewType(@NonNull T items, int position) {
		return true;
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Each call builds a fresh View from the stored context with no layout params or content,
		// whatever viewType is passed.
		return new FallbackViewHolder(new View(context));
	}

	/**
	 * Returns VIEW_TYPE_EMPTY (-1), the only supported view type, so creation is routed back here.
	 */
	@Override
	public int getViewType(T items, int position) {
		return VIEW_TYPE_EMPTY;
	}

	/**
	 * Nothing is bound, so the holder's view stays empty.
	 */
	public void onBindViewHolder(@NonNull T items, int position, @NonNull RecyclerView.ViewHolder holder) {

	}

	public List<Integer> getSupportedViewTypes() {
		return viewTypes;
	}

	public class FallbackViewHolder extends RecyclerView.ViewHolder {
		public FallbackViewHolder(View v) {
			super(v);
		}
	}
}
