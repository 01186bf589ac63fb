/*
 * Fetches one cluster by ID, applies the locally stored read and read-later state, stores and
 * refreshes it in the cluster cache under the all-news topic, removes related items from blocked
 * sources and hands the result to a listener. An empty response or any exception yields null,
 * which the listener receives as onError unless the task was cancelled.
 */
package com.elnovik.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.elnovik.R;
import com.elnovik.database.ClusterDBAdapter;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.RelatedItems;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GetSingleClusterTask extends RetryNetworkTask<Long, Void, Clusters> {
	private final GetSingleClusterTaskListener listener;
	private Context mContext;

	public GetSingleClusterTask(GetSingleClusterTaskListener listener, Context context) {
		super(context);
		this.listener = listener;
		this.mContext = context;
	}

	@Override
	@SuppressLint("DefaultLocale")
	protected Clusters doInBackground(Long... params) {
		try {
			String apiUrl = LocaleManager.getInstance().getSingleClusterURL(params[0]);
			String data = execute(apiUrl);
			if (!TextUtils.isEmpty(data)) {
				Clusters result = new Gson().fromJson(data, Clusters.class);

				HashMap<Long, boolean[]> readCluster = ItemMetaDataDbAdapter.getInstance(mContext).getReadClusterMap();
				List<Long> readLaterItems = ItemMetaDataDbAdapter.getInstance(mContext).getReadLaterItemsIds();

				// As in GetClustersTask, index 0 of the stored flags is the read state and index 1
				// the read-later state; clusters missing from the map are reset to unread.
				boolean isReadCluster = readCluster.containsKey(result.getClusterID());
				if (isReadCluster) {
					result.setClusterRead(readCluster.get(result.getClusterID())[0]);
					result.setReadLater(readCluster.get(result.getClusterID())[1]);
				} else {
					result.setClusterRead(false);
					result.setReadLater(false);
				}

                // A related item in the read-later list marks both the item and the whole cluster
                // as read later, overriding the stored cluster flag.
                for (RelatedItems item : result.getRelatedItems()) {
                    if (readLaterItems.contains(item.getItemID())) {
                        item.setReadLater(true);
                        result.setReadLater(true);
                    }
                }

				ClusterDBAdapter.getInstance(mContext).storeClusters(Collections.singletonList(result), mContext.getString(R.string.topicAllNews));
				ClusterDBAdapter.getInstance(mContext).refreshCluster(result);

				// Source filtering comes after the store and refresh calls, so those calls receive
				// the cluster before filterBlockedSources runs.
				SourceDBAdapter sourceDbAdapter = SourceDBAdapter.getInstance(mContext);
				Set<String> blockedSources = new HashSet<>(sourceDbAdapter.getAllSourcesNames());
				result.filterBlockedSources(blockedSources);

				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Clusters s) {
		super.onPostExecute(s);
		if (listener != null && !isCancelled()) {
			if (s == null) {
				listener.onError();
			}
			else {
				listener.onSuccess(s);
			}
		}
	}

	public interface GetSingleClusterTaskListener {
		void onSuccess(Clusters c);

		void onError();
	}
}
