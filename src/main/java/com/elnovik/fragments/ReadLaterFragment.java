/*
 * Lists the items saved for later, reloading them from the item metadata database each time the
 * fragment resumes and showing them through the cluster display inherited from BasicFragment. The
 * fragment registers as the adapter's read-later listener, so an item that is unsaved leaves the
 * list at once. When nothing is left, the empty-state text is shown with an icon above it.
 */
package com.elnovik.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnovik.R;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.model.Clusters;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.viewadapters.ArticleOptionsListener;

import java.util.ArrayList;
import java.util.List;

public class ReadLaterFragment extends BasicFragment implements ArticleOptionsListener.OnReadLaterChangedListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_show_clusters, container, false);
		// fetchData calls adapter right after showClusterData, so that call is where a fresh
		// adapter is expected to appear.
		adapter = null;
		initViews(view, null);
		// Pull-to-refresh is turned off, and the list is reloaded in onResume instead.
		mSwipeToRefresh.setEnabled(false);
		resizeFont();
		return view;
	}

	@Override
	public void onResume(){
		super.onResume();
		fetchData();
	}

	@Override
	public void refresh(boolean fromUI) {
		super.refresh(fromUI);
	}

	@Override
	public String getEmptyText() {
		return getString(R.string.no_results_read_later);
	}

	@Override
	public void fetchData() {
		List<Clusters> clusters = new ArrayList<>();
		List<RelatedItems> items = ItemMetaDataDbAdapter.getInstance(getActivity()).getReadLaterItems();
		if (items != null && items.size() > 0) {
			for (RelatedItems item : items) {
				// An item without a cluster is wrapped in a new one-item cluster, so every entry
				// can go through the same cluster display.
				if (item.clusters == null) {
					item.clusters = new Clusters();
					item.clusters.getRelatedItems().add(item);
				}
				// Each cluster is given the id of the saved item it was reached from.
				item.clusters.setItemToShow(item.getItemID());
				clusters.add(item.clusters);
			}
			showClusterData(clusters, true);
			adapter.setOnReadLaterChangedListener(this);
		} else {
			showEmptyText();
		}
		// Called with the count even when it is zero, which is the empty case.
		setupFlurryEvent(clusters.size());
	}

	@Override
	public void showEmptyText() {
		super.showEmptyText();
		mEmptyText.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.no_saved_items_icon), null, null);
		mEmptyText.setCompoundDrawablePadding(CommonUtilities.getSizeInDp(getActivity(), 16));
	}

	@Override
	public void onChanged(boolean readLater, long itemId) {
		// Only unsaving changes the list; a true flag needs no action here. Once the last row is
		// removed, the empty state replaces the list.
		if (!readLater) {
			adapter.removeRelatedItem(itemId);
			if (adapter.getItemCount() == 0) {
				showEmptyText();
			}
		}
	}

}
