package com.elnovik.extras;

import android.content.Context;

import com.elnovik.connection.HTTPSConnection;
import com.elnovik.database.DatabaseHelper;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Tag;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tags of articles: the vote counts per article that come with the comments (stored in the
 * Tag table) and the user's own vote per article (one tag, kept in the preferences). A vote
 * changes the local counts at once and is sent to the server.
 */
public class TagsManager {

    public static String TAG = TagsManager.class.getSimpleName();

    /**
     * The preference key is this prefix plus the article id: article 42 gives "voted_tag_42".
     */
    private static final String KEY_VOTED_TAG = "voted_tag_";

    private static TagsManager mInstance;

    private final Context mContext;
    private final RuntimeExceptionDao<Tag, Integer> mDao;

    public static synchronized TagsManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new TagsManager(context);
        }
        return mInstance;
    }

    private TagsManager(Context context) {
        // The application context is kept, so the singleton holds no activity.
        mContext = context.getApplicationContext();
        mDao = DatabaseHelper.getHelper(mContext).getRuntimeExceptionDao(Tag.class);
    }

    public static boolean canShowTags() {
        return ElnoVikApplication.getinstance().config.showTags;
    }

    /**
     * Name of the tag of chip slot 0..4.
     */
    public static String getTag(int position) {
        // Reads the configured list at that index, so the position must be below the list's size.
        return ElnoVikApplication.getinstance().config.tags.get(position);
    }

    /**
     * Sum of the counts of the tag in the list.
     */
    public static int countOfTag(List<Tag> tags, Tag tag) {
        int count = 0;
        for (Tag t : tags) {
            // Matching uses Tag.equals. Every matching entry is summed, so duplicates all count.
            if (t.equals(tag)) {
                count += t.getCount();
            }
        }
        return count;
    }

    public int countOfTag(long itemId, Tag tag) {
        return countOfTag(getItemTags(itemId), tag);
    }

    /**
     * Replaces the stored tags of the article with those the server sent.
     */
    public void setTags(long clusterId, long itemId, List<Tag> tags) {
        // The old rows are deleted first, so a fetch repeated for the same article replaces the
        // counts rather than adding to them. A null list leaves the article with no tags.
        deleteItemTags(itemId);
        if (tags != null) {
            for (Tag tag : tags) {
                tag.setClusterId(clusterId);
                tag.setItemId(itemId);
                mDao.create(tag);
            }
        }
    }

    /**
     * The tags of the articles, one per name with the counts of all the articles added up.
     */
    public List<Tag> getItemsTags(List<Long> itemIds) {
        try {
            List<SelectArg> args = new ArrayList<>();
            for (Long itemId : itemIds) {
                args.add(new SelectArg(itemId));
            }
            // LinkedHashMap keeps tags in the order each name first appears. For example, article
            // 1 {A:2} and article 2 {A:1, B:4} give A:3 and B:4.
            Map<String, Tag> byName = new LinkedHashMap<>();
            for (Tag stored : mDao.queryBuilder().where().in("itemId", args).query()) {
                Tag tag = byName.get(stored.getName());
                if (tag == null) {
                    tag = new Tag(stored.getName());
                    byName.put(stored.getName(), tag);
                }
                tag.count += stored.getCount();
            }
            return new ArrayList<>(byName.values());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The tag with the most votes, on a tie the one the user voted for the article; null when no
     * tag has votes.
     */
    public Tag getMostVotedTag(List<Tag> tags, long itemId) {
        String voted = getVotedTag(itemId);
        Tag mostVoted = null;
        for (Tag tag : tags) {
            // Tags with zero or negative counts never win.
            if (tag.getCount() <= 0) {
                continue;
            }
            // If counts tie and the user voted for neither tag, the first one in the list wins.
            // For example, A:3 and B:3 with the user's vote on B give B; with no vote they give A.
            if (mostVoted == null || tag.getCount() > mostVoted.getCount()
                    || (tag.getCount() == mostVoted.getCount() && tag.getName().equals(voted))) {
                mostVoted = tag;
            }
        }
        return mostVoted;
    }

    public boolean isTagVoted(Tag tag, long itemId) {
        String voted = getVotedTag(itemId);
        return voted != null && voted.equals(tag.getName());
    }

    /**
     * Name of the tag the user voted for the article, or null.
     */
    public String getVotedTag(long itemId) {
        return SharedPreference.readString(KEY_VOTED_TAG + itemId, null);
    }

    /**
     * The user tags one article of a story: not when another of the story's articles already has
     * the user's vote.
     */
    public boolean canVoteTag(Tag tag, List<Long> itemIds) {
        for (Long itemId : itemIds) {
            // The tag's own article is skipped, so the user can still change or withdraw the vote
            // there.
            if (itemId != tag.getItemId() && getVotedTag(itemId) != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Votes the tag for its article, or withdraws the vote when it is the user's vote already. A
     * previous vote for another tag of the article is withdrawn.
     */
    public void voteTag(Tag tag) {
        final long itemId = tag.getItemId();
        final String previous = getVotedTag(itemId);
        // Example with the user's vote on X. Voting Y lowers X by 1, raises Y by 1, stores Y, and
        // sends tag Y with previousTag X. Voting X again lowers X by 1, removes the key, and sends
        // only previousTag X.
        final boolean cancel = tag.getName().equals(previous);

        if (previous != null) {
            addToCount(itemId, tag.getClusterId(), previous, -1);
        }
        if (cancel) {
            SharedPreference.removeKey(KEY_VOTED_TAG + itemId);
        } else {
            addToCount(itemId, tag.getClusterId(), tag.getName(), 1);
            SharedPreference.writeString(KEY_VOTED_TAG + itemId, tag.getName());
        }
        // The local counts and the preference change before the request is sent, and a failed
        // request does not undo them.
        sendVote(tag, previous, cancel);
    }

    /**
     * POST {content}api3/vote_tag.json with {"deviceId", "clusterId", "itemId", "tag" (absent when
     * the vote is withdrawn), "previousTag" (absent when there was none)}.
     */
    private void sendVote(final Tag tag, String previous, boolean cancel) {
        JsonObject body = new JsonObject();
        body.addProperty("deviceId", CommonUtilities.getAndroidUniqueID(mContext));
        body.addProperty("clusterId", tag.getClusterId());
        body.addProperty("itemId", tag.getItemId());
        if (!cancel) {
            body.addProperty("tag", tag.getName());
        }
        if (previous != null) {
            body.addProperty("previousTag", previous);
        }
        String url = LocaleManager.getInstance().getCurrentLocale().getContentHost() + "api3/vote_tag.json";
        new HTTPSConnection(mContext).postDataAsync(url, body.toString(), new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                LogUtils.LOGW(TAG, "Failed to send the vote of " + tag.getName());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                LogUtils.LOGI(TAG, "Vote of " + tag.getName() + " sent, code " + response.code());
                // The body is closed so the connection is freed; its content is not read.
                response.body().close();
            }
        });
    }

    private void addToCount(long itemId, long clusterId, String name, int delta) {
        // The first row with the name is changed; if there are several rows with that name, the
        // rest are left as they are.
        Tag stored = null;
        for (Tag tag : getItemTags(itemId)) {
            if (name.equals(tag.getName())) {
                stored = tag;
                break;
            }
        }
        if (stored != null) {
            stored.count += delta;
            mDao.update(stored);
        } else if (delta > 0) {
            Tag tag = new Tag(name);
            tag.count = delta;
            tag.setItemId(itemId);
            tag.setClusterId(clusterId);
            mDao.create(tag);
        }
    }

    private List<Tag> getItemTags(long itemId) {
        try {
            return mDao.queryBuilder().where().eq("itemId", new SelectArg(itemId)).query();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private void deleteItemTags(long itemId) {
        try {
            DeleteBuilder<Tag, Integer> delete = mDao.deleteBuilder();
            delete.where().eq("itemId", new SelectArg(itemId));
            delete.delete();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
