/*
 * Renders GrowItem entries in a feed and keeps this delegate's own list of added GrowItems.
 * addGrowItem admits at most one item per type, initializes it, and respaces items with flexible
 * positions five slots apart. fillGrowItems strips every earlier GrowItem from a feed list and
 * inserts the stored items at their feed positions when those fall inside the list. At render
 * time, isForViewType accepts GrowItems that can be shown, and getViewType asks the item for a
 * type based on the current list mode. onCreateViewHolder then maps that type to a layout and
 * holder. removeItemByType drops an item both here and from GrowManager.
 */
package com.elnovik.viewadapters.v2.delegators;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.elnovik.R;
import com.elnovik.grow.GPlusItem;
import com.elnovik.grow.GrowItem;
import com.elnovik.grow.GrowManager;
import com.elnovik.grow.RateUsItem;
import com.elnovik.grow.massiveinvite.MassiveInviteProgress;
import com.elnovik.grow.massiveinvite.MassiveInvitePromoter;
import com.elnovik.grow.userprofile.infeeds.InFeedItem;
import com.elnovik.grow.userprofile.infeeds.ReadingStreakInFeed;
import com.elnovik.utilities.Constants.ViewTypes;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.AdapterDelegate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class GrowItemDelegate implements AdapterDelegate {
	private final Context context;

	/**
	 * Items accepted by addGrowItem, in insertion order; that order decides which flexible
	 * positions (5, 10, 15...) each item receives.
	 */
	private final List<GrowItem> addedItems;
	private final LayoutInflater infalter;
	private final List<Integer> viewTypes;

	public GrowItemDelegate(Context context) {
		this.context = context;
		this.addedItems = new ArrayList<>();
		this.infalter = LayoutInflater.from(context);
		// The eight view types reported as handled here; each has a branch or the default case in
		// onCreateViewHolder.
		viewTypes = Arrays.asList(ViewTypes.RATE_US, ViewTypes.RATE_US_COLLAPSED, ViewTypes.GPLUS, ViewTypes.GPLUS_COLLAPSED,
				ViewTypes.IN_FEED_GENERAL, ViewTypes.IN_FEED_GENERAL_READING_STREAK, ViewTypes.MASSIVE_INVITE_PROMOTER,
				ViewTypes.MASSIVE_INVITE_PROGRESS);
	}

	@Override
	public boolean isForViewType(@NonNull Object items, int position) {
		// A GrowItem whose canBeShown is false is rejected even though its class matches.
		return items instanceof GrowItem && ((GrowItem)items).canBeShown();
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		// Chain of type checks. Any type not matched, including IN_FEED_GENERAL, falls through to
		// the general in-feed layout with a BaseInFeedViewHolder. Every inflation passes the
		// parent with attachToRoot false, so the RecyclerView attaches the view itself.
		return viewType == ViewTypes.RATE_US ? new RateUsItem.ViewHolder(infalter.
				inflate(R.layout.grow_item_2_actions, parent, false)) :
		  viewType == ViewTypes.RATE_US_COLLAPSED ? new RateUsItem.ViewHolder(infalter
				 .inflate(R.layout.grow_item_2_actions_collapsed, parent, false)) :
		  viewType == ViewTypes.GPLUS ? new GPlusItem.ViewHolder(infalter
				.inflate(R.layout.grow_item_gplus, parent, false)) :
		  viewType == ViewTypes.GPLUS_COLLAPSED ?  new GPlusItem.ViewHolder(infalter
				.inflate(R.layout.grow_item_gplus_collapsed, parent, false)) :
		  viewType == ViewTypes.MASSIVE_INVITE_PROMOTER ? new MassiveInvitePromoter.ViewHolder(infalter
				.inflate(R.layout.grow_item_massiveinvite_promoter, parent, false)) :
		  viewType == ViewTypes.MASSIVE_INVITE_PROGRESS ? new MassiveInviteProgress.ViewHolder(infalter
				.inflate(R.layout.grow_item_massive_invite_progress, parent, false)) :
		  viewType == ViewTypes.IN_FEED_GENERAL_READING_STREAK ? new ReadingStreakInFeed.ViewHolder(infalter
				 .inflate(R.layout.list_infeed_reading_streak, parent, false)) : new InFeedItem.BaseInFeedViewHolder(infalter
				 .inflate(R.layout.list_infeed_general, parent, false));

	}

	@Override
	public void onBindViewHolder(@NonNull Object item, int position, @NonNull RecyclerView.ViewHolder holder) {
		// The cast throws ClassCastException for anything that is not a GrowItem, so only items
		// accepted by isForViewType belong here; the item binds itself using the context.
		GrowItem growItem = (GrowItem) item;
		growItem.onBindViewHolder(context, holder, position);
	}

	@Override
	public int getViewType(Object items, int position) {
		// The type depends on the list mode read at call time, so the same item can map to a
		// different view type after the mode changes.
		int listMode = UIUtils.getListMode(context);
		return ((GrowItem) items).getViewType(listMode);
	}

	public List<Integer> getSupportedViewTypes()
	{
		return viewTypes;
	}


	/**
	 * Removes only the first item of the matching type, also telling GrowManager to drop that
	 * item's class, and returns it. Returns null when nothing matches. Flexible positions of the
	 * remaining items are not recomputed here.
	 */
	public GrowItem removeItemByType(int type) {
		for (Iterator<GrowItem> iterator = addedItems.iterator(); iterator.hasNext(); ) {
			GrowItem item = iterator.next();
			if (item.getType() == type) {
				LogUtils.LOGI("Adapter", " Removing GrowItem " + item);
				iterator.remove();
				GrowManager.removeItem(item.getClass());
				return item;
			}
		}
		return null;
	}

	public void addGrowItem(GrowItem growItem) {
		// An item is skipped when one of the same type is already stored or when it cannot be
		// shown; init runs once, before the item is stored.
		if (!hasGrowItemOfType(growItem.getType()) && growItem.canBeShown()) {
			LogUtils.LOGI("Adapter", " Adding GrowItem " + growItem);
			growItem.init(context);
			addedItems.add(growItem);
			// Renumbers every flexible item in list order, and the counter advances only for
			// flexible items. For example, a fixed item followed by two flexible ones gives those
			// two positions 5 and 10.
			int i = 1;
			for (GrowItem gi : addedItems) {
				if (gi.hasFlexiblePosition()) {
					gi.setFeedPosition(5 * i++);
				}
			}
		}
	}

	public boolean hasGrowItemOfType(int type) {
		for (GrowItem growItem : addedItems) {
			if (growItem.getType() == type) return true;
		}
		return false;
	}

	public void fillGrowItems(List<Object> items) {
		// Earlier GrowItems are removed first, so repeated calls do not insert duplicates.
		clearPreviousEntries(items);
		for (GrowItem growItem : addedItems) {
			// An item whose position is at or beyond the current size is skipped. Each insert
			// grows the list, so later items see the larger size: a 7-element list takes an item
			// at 5 (size becomes 8), then skips one at 10.
			if (growItem.getFeedPosition() < items.size()) items.add(growItem.getFeedPosition(), growItem);
		}
	}

	public void clearPreviousEntries(List<Object> items) {
		// Iterator.remove lets elements be dropped during iteration without a
		// ConcurrentModificationException.
		for (Iterator<Object> iterator = items.iterator(); iterator.hasNext(); ) {
			Object item = iterator.next();
			if (item instanceof GrowItem) {
				iterator.remove();
			}
		}
	}

}
