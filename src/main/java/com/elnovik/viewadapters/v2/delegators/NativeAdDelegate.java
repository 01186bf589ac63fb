/*
 * Renders NativeAdItem entries in the list once they are loaded; isForViewType rejects items that
 * are not yet loaded. getViewType takes the type from the provider of the item's assigned ad, and
 * holder creation for that type is handed to NativeAdCarrier. Binding casts the item and holder
 * and lets the item fill the NativeAdViewHolder.
 */
package com.elnovik.viewadapters.v2.delegators;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.elnovik.utilities.Constants.ViewTypes;
import com.elnovik.viewadapters.v2.AdapterDelegate;
import com.elnovik.viewadapters.v2.ads.NativeAdCarrier;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.ads.NativeAdViewHolder;

import java.util.Arrays;
import java.util.List;

public class NativeAdDelegate implements AdapterDelegate {

	private final Context context;
	private final LayoutInflater infalter;
	private final List<Integer> viewTypes;

	public NativeAdDelegate(Context context) {
		this.context = context;
		this.infalter = LayoutInflater.from(context);
		// The fifteen ad view types, including collapsed variants, that this delegate reports as
		// its own.
		viewTypes = Arrays.asList(ViewTypes.ADMOB, ViewTypes.SHARETHROUGH, ViewTypes.SHARETHROUGH_COLLAPSED, ViewTypes.FLURRY,
				ViewTypes.FLURRY_COLLAPSED, ViewTypes.FACEBOOK_COLLAPSED, ViewTypes.FACEBOOK, ViewTypes.MOPUB,
				ViewTypes.MOPUB_COLLAPSED, ViewTypes.INNERACTIVE, ViewTypes.INNERACTIVE_COLLAPSED, ViewTypes.DFP_CONTENT_AD,
				ViewTypes.DFP_CONTENT_AD_COLLAPSED, ViewTypes.DFP_APP_INSTALL, ViewTypes.DFP_APP_INSTALL_COLLAPSED);
	}

	@Override
	public boolean isForViewType(@NonNull Object items, int position) {
		return items instanceof NativeAdItem && ((NativeAdItem) items).isLoaded();
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return NativeAdCarrier.createViewHolder(infalter, parent, viewType);
	}

	@Override
	public void onBindViewHolder(@NonNull Object item, int position, @NonNull RecyclerView.ViewHolder holder) {
		NativeAdItem nativeAdItem = (NativeAdItem) item;
		// The cast throws ClassCastException if the holder created for this type is not a
		// NativeAdViewHolder.
		NativeAdViewHolder viewHolder = (NativeAdViewHolder) holder;
		nativeAdItem.bindView(viewHolder, position);
	}

	@Override
	public int getViewType(Object items, int position) {
		// The type comes from the provider of the ad assigned to the item, not from the item
		// itself, so ads from different providers get different view types.
		return ((NativeAdItem) items).getAssignedAd().getProvider().getItemViewType();
	}

	@Override
	public List<Integer> getSupportedViewTypes() {
		return viewTypes;
	}
}
