/*
 * doInBackground takes a cluster ID, requests its comments from the content host, parses them into
 * ClusterComments and removes those that the local comment metadata marks as reported. The same
 * response is then parsed again as a raw JSON tree to read each item's tags, which are stored per
 * cluster and comment ID only when TagsManager.canShowTags allows it. A null result, from an empty
 * response or any exception, reaches the listener as onError; a cancelled task calls neither
 * listener method.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.elnovik.database.CommentDBAdapter;
import com.elnovik.extras.TagsManager;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.ClusterComments;
import com.elnovik.model.CommentMetadata;
import com.elnovik.model.Tag;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Fetches the comments of a single cluster and stores the tags of each comment.
 */
public class GetSingleCommentTask extends RetryNetworkTask<Long, Void, ClusterComments> {
	private Context mContext;
	private GetSingleCommentTaskListener mListener;

	public GetSingleCommentTask(Context context, GetSingleCommentTaskListener listener) {
		super(context);
		this.mContext = context;
		this.mListener = listener;
	}

	@Override
	protected ClusterComments doInBackground(Long... params) {
		TagsManager tagsManager = TagsManager.getInstance(mContext);

		final String url = String.format("%1$sapi3/get_cluster_comments/%2$d.json", LocaleManager.getInstance().getCurrentLocale().getContentHost(), params[0]);
		String webServiceResult = this.execute(url);

		try {
			if (!TextUtils.isEmpty(webServiceResult)) {
				ClusterComments result = new Gson().fromJson(webServiceResult, ClusterComments.class);

				LongSparseArray<CommentMetadata> metadata = CommentDBAdapter.getInstance(mContext).getAll();
				result.removeReportedComments(metadata);

				final long clusterID = result.getClusterID();
				JsonParser parser = new JsonParser();
				JsonElement jsonElement = parser.parse(webServiceResult);
				// Tags are read from the raw items array, so they are stored for every item in the
				// response, including comments already removed as reported.
				JsonArray jsonArray = jsonElement.getAsJsonObject().getAsJsonArray("items");
				if (TagsManager.canShowTags()) {
					for (JsonElement current : jsonArray) {
						JsonArray jsonArrayTags = current.getAsJsonObject().getAsJsonArray("tags");
						Type collectionType = new TypeToken<List<Tag>>() {
						}.getType();
						List<Tag> tags = new Gson().fromJson(jsonArrayTags, collectionType);

						// The itemID of each raw item is the comment ID, used together with the
						// cluster ID as the key for its tags.
						final long commentId = current.getAsJsonObject().get("itemID").getAsLong();
						// Store tags into DB
						tagsManager.setTags(clusterID, commentId, tags);
					}
				}
				return result;
			}
		}
		catch (Exception e) {
			return null;
		}

		return null;
	}

	@Override
	protected void onPostExecute(ClusterComments cluster) {
		if (mListener != null && !isCancelled()) {
			if (cluster == null)
				mListener.onError();
			else
				mListener.onSuccess(cluster);
		}
	}

	public interface GetSingleCommentTaskListener {
		void onSuccess(ClusterComments c);

		void onError();
	}
}
