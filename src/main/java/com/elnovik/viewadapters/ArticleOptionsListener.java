/*
 * Handles clicks on an article's option icons, dispatching by view id to share, open on the web,
 * show more coverage, or toggle the read-later state. Instances are created only through the
 * nested Builder, which collects the context, item, cluster, share tag and two optional callbacks
 * before the private constructor copies them. Opening on the web requires a network connection and
 * either delegates to the ItemViewActionListener or opens the article directly. Read-later toggles
 * notify the OnReadLaterChangedListener. Coverage clicks produce an intent that is started for a
 * result at the end of onClick, so the context must be an Activity in that case.
 */
package com.elnovik.viewadapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.elnovik.ItemViewActionListener;
import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.NetworkUtil;

public class ArticleOptionsListener implements View.OnClickListener {

	/**
	 * Receives the new read-later state and the item id after each toggle; isAdded is true when
	 * the item was just saved.
	 */
	public static interface OnReadLaterChangedListener {
		void onChanged(boolean isAdded, long itemId);
	}

	private Context mContext;
	private Clusters mCluster;
	private String mShareTag;
	private RelatedItems mItem;
	private ItemViewActionListener itemViewActionListener;
	private OnReadLaterChangedListener listener;

	public static class Builder {
		private Context context;
		private Clusters cluster;
		private RelatedItems item;
		private ItemViewActionListener webListener;
		private OnReadLaterChangedListener listener;
		private String tag;

		public Builder from(Context context) {
			this.context = context;
			return this;
		}

		public Builder cluster(Clusters cluster) {
			this.cluster = cluster;
			return this;
		}

		public Builder item(RelatedItems item) {
			this.item = item;
			return this;
		}

		public Builder readLaterListener(OnReadLaterChangedListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder readOnWebListener(ItemViewActionListener webListener) {
			this.webListener = webListener;
			return this;
		}

		public Builder shareTag(String tag) {
			this.tag = tag;
			return this;
		}

		public ArticleOptionsListener build() {
			return new ArticleOptionsListener(this);
		}
	}

	private ArticleOptionsListener(Builder builder) {

		mContext = builder.context;
		mCluster = builder.cluster;
		mItem = builder.item;
		mShareTag = builder.tag;
		itemViewActionListener = builder.webListener;
		listener = builder.listener;

		// Without an explicit cluster, the item's own clusters field is used, so item must not be
		// null when no cluster was given.
		if (mCluster == null)
			mCluster = mItem.clusters;

	}

	@Override
	public void onClick(View v) {

		Intent intent = null;

		int id = v.getId();

		if (id == R.id.imageViewShareIcon) {

			CommonUtilities.shareArticle(mContext, mItem, mShareTag);
		} else if (id == R.id.imageViewWebviewIcon || id == R.id.containerReadOnSite) {

			if (NetworkUtil.isNetworkAvailable(mContext)) {

				// The article is marked read before it is opened, whichever way it is opened.
				CommonUtilities.markArticleAsRead(mContext, mItem);
				AnalyticsManager.log("Item opened in web view");
				if (itemViewActionListener != null)
					itemViewActionListener.readOnWeb();
				else
					CommonUtilities.readArticle(mContext, mItem);
			} else {

				Toast.makeText(mContext, mContext.getResources().getString(R.string.check_internet_connection_),
						Toast.LENGTH_LONG).show();
				AnalyticsManager.log("Network error reported");
			}

		}

		else if (id == R.id.imageViewSourcesIcon || id == R.id.imageViewVideosIcon) {

			boolean isVideos = id == R.id.imageViewVideosIcon;
			intent = CommonUtilities.goToMoreCoverage(mContext, isVideos, mCluster);

		} else if (id == R.id.imageViewReadLaterIcon) {

			boolean isRemoved = false;

			// The second saveReadLater argument is false when adding and true when removing,
			// matching the toasts shown, and the view's selected state follows the new flag.
			if (!mItem.isReadLater()) {
				v.setSelected(true);
				CommonUtilities.saveReadLater(mContext, false, mItem);

				Toast.makeText(mContext, mContext.getResources().getString(R.string.article_marked_as_read_later),
						Toast.LENGTH_SHORT).show();
				isRemoved = false;
			}

			else {
				v.setSelected(false);
				CommonUtilities.saveReadLater(mContext, true, mItem);

				Toast.makeText(mContext, mContext.getResources().getString(R.string.article_removed_from_read_later),
						Toast.LENGTH_SHORT).show();
				isRemoved = true;

			}

			// !isRemoved reports true when the item was just added.
			if (listener != null)
				listener.onChanged(!isRemoved, mItem.getItemID());

		}

		// Only the coverage branch sets intent, so other clicks end here.
		if (intent != null) {
			Activity activity = (Activity) mContext;
			activity.startActivityForResult(intent, Constants.ACTIVITY_REQ_CODE);
		}

	}
}
