package com.elnovik.social;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.facebook.Profile;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.database.CommentDBAdapter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.ClusterComments;
import com.elnovik.model.Comment;
import com.elnovik.model.CommentMetadata;
import com.elnovik.model.LatestComment;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.twitter.sdk.android.core.TwitterCore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Comments client of the app's server (content host, api3/comments/...) and the identity the user
 * comments with. The identity (network, user name, server key, display name) is kept in
 * preferences: a silent identity is made for the device on first use, the user then logs in with
 * a nickname ("AndroidDevice") or a social network, or migrates the silent or nickname identity to
 * a network. Fetched comments are cached per cluster; the user's votes and reports are kept in the
 * comments table. Server answers reach the listeners on the main thread.
 */
public class CommentsManager {
    public static final String TAG = CommentsManager.class.getSimpleName();

    /**
     * Codes given to {@link CommentsListener#onError(int, Object...)}; the banned error carries
     * the ban end time (Long, ms) and the migration error the network that failed.
     */
    public static final int ERROR_LOGIN_REQUIRED = 0;
    public static final int ERROR_TOS_NOT_ACCEPTED = 1;
    public static final int ERROR_BANNED = 2;
    /**
     * notifyError passes the server's errorCode through unchanged, so these values must match the
     * server's codes. MIGRATION_FAILED and REQUEST_FAILED are set locally.
     */
    public static final int ERROR_TOO_FREQUENT = 4;
    public static final int ERROR_MIGRATION_FAILED = 6;
    /**
     * The request failed without an error from the server.
     */
    public static final int ERROR_REQUEST_FAILED = -1;

    /**
     * Used both by the silent device identity and by nickname logins; PREF_SILENT tells the two
     * apart.
     */
    private static final String NETWORK_ANONYMOUS = "AndroidDevice";

    /**
     * Renaming any of these keys loses the identity stored by existing installs.
     */
    private static final String PREF_NETWORK = "comments_network";
    private static final String PREF_USER_NAME = "comments_user_name";
    private static final String PREF_SERVER_KEY = "comments_server_key";
    private static final String PREF_DISPLAY_NAME = "comments_display_name";
    private static final String PREF_SILENT = "comments_silent";
    private static final String PREF_TOS = "comments_tos";

    /**
     * Holds only the application context, so the static reference keeps no Activity alive.
     */
    private static CommentsManager mInstance;

    private final Context mContext;
    private final HTTPSConnection mClient;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<CommentsListener> mListeners = new ArrayList<>();
    private final LongSparseArray<ClusterComments> mClusterComments = new LongSparseArray<>();
    /**
     * The user's replies per cluster, added again to refreshed comments until the server has them.
     */
    private final LongSparseArray<List<Comment>> mUserComments = new LongSparseArray<>();
    /**
     * Written by the feed task's thread, read by the feed cards.
     */
    private final LongSparseArray<LatestComment> mLatestComments = new LongSparseArray<>();
    /**
     * Loaded once from the comments table; saveMetadata writes both the table and this map,
     * keeping them equal.
     */
    private final LongSparseArray<CommentMetadata> mMetadata;

    /**
     * Synchronized because the feed task asks for it from its worker thread.
     */
    public static synchronized CommentsManager getInstance(Context context) {
        // Synchronized so that two threads cannot each create an instance, and with it a second
        // silent login.
        if (mInstance == null) {
            mInstance = new CommentsManager(context.getApplicationContext());
        }
        return mInstance;
    }

    private CommentsManager(Context context) {
        mContext = context;
        mClient = new HTTPSConnection(context);
        mMetadata = CommentDBAdapter.getInstance(context).getAll();
        // An empty network name means no identity is stored. The silent login is asynchronous, so
        // right after creation isLoggedInSilently can still be false.
        if (TextUtils.isEmpty(getNetworkName())) {
            loginSilently();
        }
    }

    public static boolean isEnabled() {
        return true;
    }

    /**
     * Logged in by the user, with a nickname or a network.
     */
    public static boolean isLoggedIn() {
        // This and isLoggedInSilently never hold together, and with no identity both are false.
        return !TextUtils.isEmpty(getNetworkName()) && !SharedPreference.readBoolean(PREF_SILENT, false);
    }

    /**
     * Only the device identity made without the user exists.
     */
    public static boolean isLoggedInSilently() {
        return !TextUtils.isEmpty(getNetworkName()) && SharedPreference.readBoolean(PREF_SILENT, false);
    }

    public boolean isLoggedInAnonymously() {
        // A silent identity also uses "AndroidDevice", but isLoggedIn is false for it, so this is
        // true only for a nickname login.
        return isLoggedIn() && NETWORK_ANONYMOUS.equals(getNetworkName());
    }

    public boolean isTOSAccepted() {
        return SharedPreference.readBoolean(PREF_TOS, false);
    }

    /**
     * New JSON body naming the current identity.
     */
    public static JsonObject getBaseJsonObject() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("networkName", getNetworkName());
        jsonObject.addProperty("userName", getUserName());
        jsonObject.addProperty("serverKey", getServerKey());
        return jsonObject;
    }

    public static void addTZAndLocale(JsonObject jsonObject) {
        jsonObject.addProperty("timeZone", TimeZone.getDefault().getID());
        jsonObject.addProperty("locale", LocaleManager.getInstance().getCurrentLocale().getLang());
    }

    public static String getCurrentDisplayName() {
        return SharedPreference.readString(PREF_DISPLAY_NAME, "");
    }

    public static String getNetworkName() {
        return SharedPreference.readString(PREF_NETWORK, "");
    }

    public static String getServerKey() {
        return SharedPreference.readString(PREF_SERVER_KEY, "");
    }

    /**
     * The user's id on the network, the same as the authorNetworkID of the user's comments.
     */
    public static String getUserName() {
        return SharedPreference.readString(PREF_USER_NAME, "");
    }

    public static boolean isCurrentUser(String userName) {
        // An empty user name never matches, so with no stored identity no comment counts as the
        // user's, even one with an empty author id.
        return !TextUtils.isEmpty(userName) && userName.equals(getUserName());
    }

    /**
     * Written by the identity the user is logged in with.
     */
    public static boolean isCommentOwner(Comment comment) {
        // The network is compared ignoring case; the user id must match exactly.
        return isLoggedIn() && getNetworkName().equalsIgnoreCase(comment.getAuthorNetwork())
                && isCurrentUser(comment.getAuthorNetworkID());
    }

    /**
     * Written by the logged-in identity or by the user's account on a network signed in on this
     * device.
     */
    public static boolean isCommentOwnerOfAnyNetwork(Comment comment) {
        if (isCommentOwner(comment)) {
            return true;
        }
        String authorId = comment.getAuthorNetworkID();
        if (TextUtils.isEmpty(authorId)) {
            return false;
        }
        SocialManager socialManager = SocialManager.getInstance();
        // These cover accounts signed in on the device but not the one logged in to comments.
        if (comment.isFacebook()) {
            return socialManager.isFacebookLoggedIn() && Profile.getCurrentProfile() != null
                    && authorId.equals(Profile.getCurrentProfile().getId());
        } else if (comment.isTwitter()) {
            return socialManager.isTwitterLoggedIn()
                    && authorId.equals(String.valueOf(TwitterCore.getInstance().getSessionManager().getActiveSession().getUserId()));
        } else if (comment.isGoogle()) {
            return socialManager.isGoogleLoggedIn() && authorId.equals(socialManager.getGoogleSocial().getUserId());
        }
        return false;
    }

    public SocialNetwork getSocialNetwork(String networkName) {
        SocialManager socialManager = SocialManager.getInstance();
        // These names are case-sensitive, unlike the network check in isCommentOwner. An unknown
        // name gives null.
        if ("Facebook".equals(networkName)) {
            return socialManager.getFacebookSocial();
        } else if ("Twitter".equals(networkName)) {
            return socialManager.getTwitterSocial();
        } else if ("Google".equals(networkName)) {
            return socialManager.getGoogleSocial();
        }
        return null;
    }

    public void addListener(CommentsListener listener) {
        // No duplicate check: a listener added twice is told twice. Null listeners are skipped
        // when notifying.
        mListeners.add(listener);
    }

    public void removeListener(CommentsListener listener) {
        // Removes only the first occurrence.
        mListeners.remove(listener);
    }

    /**
     * Logs in with a network the user is signed in to.
     */
    public void login(SocialNetwork network) {
        login(network.getNetworkName(), network.getAccessToken(), network.getAccessSecret());
    }

    /**
     * Logs in with a network and its token and secret; "AndroidDevice" takes the nickname as token
     * and the Android id as secret.
     */
    public void login(final String networkName, String token, String secret) {
        sendLogin(networkName, token, secret, false);
    }

    /**
     * Makes the device identity used until the user logs in; a failure is only logged.
     */
    private void loginSilently() {
        // Uses an empty token, with the Android id as the secret.
        sendLogin(NETWORK_ANONYMOUS, "", CommonUtilities.getAndroidUniqueID(mContext), true);
    }

    private void sendLogin(final String networkName, String token, String secret, final boolean silent) {
        JsonObject body = new JsonObject();
        body.addProperty("networkName", networkName);
        body.addProperty("token", token);
        body.addProperty("secret", secret);
        body.addProperty("silent", silent);
        // Sends the locally stored acceptance. The answer may change it in onLoggedIn.
        body.addProperty("tosAccepted", isTOSAccepted());
        addTZAndLocale(body);
        post("login", body, new Answer() {
            @Override
            public void onAnswer(JsonObject answer) {
                if (isSuccess(answer)) {
                    LogUtils.LOGI(TAG, "Logged in to comments with " + networkName + (silent ? " silently" : ""));
                    onLoggedIn(networkName, answer, silent);
                } else if (silent) {
                    LogUtils.LOGW(TAG, "Silent login failed");
                } else {
                    notifyError(answer);
                }
            }
        });
    }

    /**
     * Moves the current identity, with its comments and points, to the network; without an
     * identity it is a plain login.
     */
    public void migrate(final SocialNetwork network) {
        // With no identity, only onLogin follows, not onMigrate.
        if (TextUtils.isEmpty(getNetworkName())) {
            login(network);
            return;
        }
        // The base fields name the old identity; newNetworkName names the target.
        JsonObject body = getBaseJsonObject();
        body.addProperty("newNetworkName", network.getNetworkName());
        body.addProperty("token", network.getAccessToken());
        body.addProperty("secret", network.getAccessSecret());
        addTZAndLocale(body);
        post("migrate", body, new Answer() {
            @Override
            public void onAnswer(JsonObject answer) {
                if (isSuccess(answer)) {
                    LogUtils.LOGI(TAG, "Migrated to " + network.getNetworkName());
                    // A migrated identity is always stored as non-silent.
                    onLoggedIn(network.getNetworkName(), answer, false);
                    for (CommentsListener listener : listeners()) {
                        listener.onMigrate(network);
                    }
                } else {
                    for (CommentsListener listener : listeners()) {
                        // This gets the network, not the server's errorCode; a failed request ends
                        // here too.
                        listener.onError(ERROR_MIGRATION_FAILED, network);
                    }
                }
            }
        });
    }

    /**
     * Stores the identity of a successful login answer and tells the listeners of a login the user
     * made.
     */
    private void onLoggedIn(String networkName, JsonObject answer, boolean silent) {
        // Read before being overwritten, so that a change can be reported below.
        String oldDisplayName = getCurrentDisplayName();
        // A successful answer must carry displayName, userName and serverKey.
        String displayName = answer.get("displayName").getAsString();
        SharedPreference.writeString(PREF_NETWORK, networkName);
        SharedPreference.writeString(PREF_USER_NAME, answer.get("userName").getAsString());
        SharedPreference.writeString(PREF_SERVER_KEY, answer.get("serverKey").getAsString());
        SharedPreference.writeString(PREF_DISPLAY_NAME, displayName);
        // Written on every login, so a user login clears the silent flag.
        SharedPreference.writeBoolean(PREF_SILENT, silent);
        // If the answer lacks this, the stored acceptance is kept.
        if (answer.has("tosAccepted")) {
            SharedPreference.writeBoolean(PREF_TOS, answer.get("tosAccepted").getAsBoolean());
        }
        if (silent) {
            // Nobody asked for the device identity, so no screen is told about it
            return;
        }
        for (CommentsListener listener : listeners()) {
            // Always false here, because silent logins have already returned.
            listener.onLogin(false);
            if (!displayName.equals(oldDisplayName)) {
                listener.onDisplayNameChanged(displayName);
            }
        }
    }

    /**
     * Fetches the latest comment and comment count of the clusters of the given items. Blocking:
     * it is called from the feed task's worker thread.
     */
    public void fetchLatestComments(long[] itemIds) {
        // With no ids the URL would end in "/.json", so no request is made.
        if (itemIds.length == 0) {
            return;
        }
        StringBuilder ids = new StringBuilder();
        // Joins the ids with commas: {12, 34} gives "12,34", giving
        // "{host}api3/get_latest_comments/12,34.json".
        for (long id : itemIds) {
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(id);
        }
        String url = String.format("%1$sapi3/get_latest_comments/%2$s.json", getContentHost(), ids);
        try {
            Response response = HTTPSConnection.getClient(mContext)
                    .newCall(new Request.Builder().url(url).build()).execute();
            if (!response.isSuccessful()) {
                LogUtils.LOGW(TAG, "Latest comments failed: " + response.code());
                // Older entries stay. Entries are only overwritten, never removed.
                return;
            }
            JsonArray latest = new JsonParser().parse(response.body().string()).getAsJsonArray();
            Gson gson = new Gson();
            // Same lock as getLatestComment, because the feed cards read from another thread.
            synchronized (mLatestComments) {
                for (JsonElement element : latest) {
                    long clusterId = element.getAsJsonObject().get("clusterID").getAsLong();
                    mLatestComments.put(clusterId, gson.fromJson(element, LatestComment.class));
                }
            }
        } catch (IOException | RuntimeException e) {
            LogUtils.LOGE(TAG, "Could not fetch latest comments", e);
        }
    }

    public LatestComment getLatestComment(long clusterId) {
        synchronized (mLatestComments) {
            return mLatestComments.get(clusterId);
        }
    }

    public ClusterComments getClusterComments(long clusterId) {
        return mClusterComments.get(clusterId);
    }

    /**
     * Caches freshly fetched comments of a cluster, with the user's replies the server does not
     * show yet.
     */
    public void addComments(ClusterComments comments) {
        // Receives null when the user has no replies in this cluster.
        comments.addCachedUserComments(mUserComments.get(comments.getClusterID()));
        // Replaces any earlier cache of the cluster.
        mClusterComments.put(comments.getClusterID(), comments);
    }

    public Comment getComment(long clusterId, long commentId) {
        ClusterComments comments = mClusterComments.get(clusterId);
        return comments != null ? comments.getComment(commentId) : null;
    }

    /**
     * The user's vote and report state of a comment, or null.
     */
    public CommentMetadata getMetadata(long commentId) {
        // Null when the user has neither voted on nor reported the comment.
        return mMetadata.get(commentId);
    }

    public boolean isValidComment(String comment, long itemId) {
        // Whitespace-only text such as "   " is rejected.
        return comment != null && comment.trim().length() > 0;
    }

    /**
     * Posts a reply; once the server has it, it is added under its parent and the listeners get
     * its position among the cluster's comments.
     */
    public void reply(String body, final Comment parent, final long itemId, final long clusterId) {
        // A silent identity cannot reply; listeners get ERROR_LOGIN_REQUIRED.
        if (!isLoggedIn()) {
            for (CommentsListener listener : listeners()) {
                listener.onError(ERROR_LOGIN_REQUIRED);
            }
            return;
        }
        JsonObject json = getBaseJsonObject();
        json.addProperty("clusterId", clusterId);
        json.addProperty("itemId", itemId);
        json.addProperty("parentId", parent.getId());
        json.addProperty("body", body);
        addTZAndLocale(json);
        post("reply_comment", json, new Answer() {
            @Override
            public void onAnswer(JsonObject answer) {
                if (!isSuccess(answer)) {
                    notifyError(answer);
                    return;
                }
                Comment reply = new Gson().fromJson(answer.get("comment"), Comment.class);
                // Stays -1 when the cluster is not cached.
                int position = -1;
                ClusterComments comments = mClusterComments.get(clusterId);
                if (comments != null) {
                    position = comments.addUserReply(reply, parent, itemId);
                }
                // Kept even when the cluster is not cached, so a later addComments adds it back
                // until the server returns it.
                List<Comment> userComments = mUserComments.get(clusterId);
                if (userComments == null) {
                    userComments = new ArrayList<>();
                    mUserComments.put(clusterId, userComments);
                }
                userComments.add(reply);
                for (CommentsListener listener : listeners()) {
                    listener.onReplied(reply, position, itemId);
                }
            }
        });
    }

    /**
     * Votes a comment up or down; voting the same way again takes the vote back. The counts and the
     * vote state change at once, the server is told in the background.
     */
    public void vote(Comment comment, boolean up) {
        if (!isLoggedIn()) {
            for (CommentsListener listener : listeners()) {
                listener.onError(ERROR_LOGIN_REQUIRED);
            }
            return;
        }
        CommentMetadata metadata = getMetadata(comment.getId());
        boolean wasUp = metadata != null && metadata.isUpVoted();
        boolean wasDown = metadata != null && metadata.isDownVoted();
        // Voting again the same way withdraws the vote (sent as 0). Voting the other way moves it:
        // if the comment was down-voted and up is true, the down count drops, the up count rises
        // and 1 is sent.
        boolean isUp = up && !wasUp;
        boolean isDown = !up && !wasDown;
        if (wasUp) {
            comment.decUpvote();
        }
        if (wasDown) {
            comment.decDownvote();
        }
        if (isUp) {
            comment.incUpvote();
        }
        if (isDown) {
            comment.incDownvote();
        }
        // The reported flag is kept as it was.
        saveMetadata(comment.getId(), isUp, isDown, metadata != null && metadata.isReported());

        JsonObject json = commentJson(comment);
        json.addProperty("vote", isUp ? 1 : isDown ? -1 : 0);
        // The change is applied locally first. A server failure is only logged and nothing is
        // rolled back.
        post("vote_comment", json, logAnswer("vote"));
    }

    /**
     * Deletes the user's own comment; it leaves the cached comments at once.
     */
    public boolean delete(Comment comment) {
        // Only the logged-in identity may delete; ownership through another network is not enough.
        if (!isCommentOwner(comment)) {
            return false;
        }
        ClusterComments comments = mClusterComments.get(comment.getClusterId());
        if (comments != null) {
            comments.remove(comment);
        }
        // Also dropped from the pending replies, so that addComments does not bring it back.
        List<Comment> userComments = mUserComments.get(comment.getClusterId());
        if (userComments != null) {
            userComments.remove(comment);
        }
        // A server failure is only logged; the comment stays gone locally.
        post("delete_comment", commentJson(comment), logAnswer("delete"));
        return true;
    }

    /**
     * Reports a comment as abusive; it is hidden from now on, here and in later fetches.
     */
    public boolean report(Comment comment) {
        // There is no login check here. Votes are kept and the body carries whatever identity is
        // stored.
        CommentMetadata metadata = getMetadata(comment.getId());
        saveMetadata(comment.getId(), metadata != null && metadata.isUpVoted(),
                metadata != null && metadata.isDownVoted(), true);
        ClusterComments comments = mClusterComments.get(comment.getClusterId());
        if (comments != null) {
            // Given the whole map, it drops every reported comment of the cluster, not just this
            // one.
            comments.removeReportedComments(mMetadata);
        }
        post("report_comment", commentJson(comment), logAnswer("report"));
        return true;
    }

    private void saveMetadata(long commentId, boolean upVoted, boolean downVoted, boolean reported) {
        CommentMetadata metadata = new CommentMetadata(commentId, upVoted, downVoted, reported);
        CommentDBAdapter.getInstance(mContext).updateOrInsert(metadata);
        mMetadata.put(commentId, metadata);
    }

    /**
     * Body naming the user and the comment.
     */
    private JsonObject commentJson(Comment comment) {
        JsonObject json = getBaseJsonObject();
        json.addProperty("commentId", comment.getId());
        json.addProperty("clusterId", comment.getClusterId());
        json.addProperty("itemId", comment.getArticleId());
        return json;
    }

    private static String getContentHost() {
        return LocaleManager.getInstance().getCurrentLocale().getContentHost();
    }

    /**
     * Answer of a comments request: the parsed JSON, or null when the request failed. Runs on the
     * main thread.
     */
    private interface Answer {
        void onAnswer(JsonObject answer);
    }

    /**
     * POSTs the body to {content}api3/comments/{action}.json.
     */
    private void post(String action, JsonObject body, final Answer answer) {
        // The content host must end with "/", since "api3/" is appended directly.
        String url = getContentHost() + "api3/comments/" + action + ".json";
        mClient.postDataAsync(url, body.toString(), new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                LogUtils.LOGE(TAG, "Request failed " + request.urlString(), e);
                // A null answer fails isSuccess, so notifyError reports ERROR_REQUEST_FAILED.
                deliver(answer, null);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                JsonObject json = null;
                if (response.isSuccessful()) {
                    try {
                        // JSON that is not an object throws here and leaves json null.
                        json = new JsonParser().parse(response.body().string()).getAsJsonObject();
                    } catch (RuntimeException e) {
                        LogUtils.LOGE(TAG, "Bad answer from " + response.request().urlString(), e);
                    }
                } else {
                    LogUtils.LOGW(TAG, "Request failed " + response.request().urlString() + " " + response.code());
                }
                deliver(answer, json);
            }
        });
    }

    private void deliver(final Answer answer, final JsonObject json) {
        // OkHttp calls back on its own thread. Posting here keeps every Answer, and with it every
        // listener call, on the main thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                answer.onAnswer(json);
            }
        });
    }

    private Answer logAnswer(final String action) {
        return new Answer() {
            @Override
            public void onAnswer(JsonObject answer) {
                LogUtils.LOGI(TAG, action + (isSuccess(answer) ? " succeeded" : " failed"));
            }
        };
    }

    private static boolean isSuccess(JsonObject answer) {
        // A missing "success" field counts as failure.
        return answer != null && answer.has("success") && answer.get("success").getAsBoolean();
    }

    /**
     * Gives the listeners the server's error code (with the ban end time), or
     * ERROR_REQUEST_FAILED.
     */
    private void notifyError(JsonObject answer) {
        int errorCode = answer != null && answer.has("errorCode") ? answer.get("errorCode").getAsInt() : ERROR_REQUEST_FAILED;
        // Passed as one varargs element even when null, so listeners always get obj of length 1,
        // with obj[0] possibly null.
        Long bannedUntil = answer != null && answer.has("bannedUntil") ? answer.get("bannedUntil").getAsLong() : null;
        for (CommentsListener listener : listeners()) {
            listener.onError(errorCode, bannedUntil);
        }
    }

    /**
     * A copy of the listeners, without the null ones, so a listener may come or go while they are
     * told.
     */
    private List<CommentsListener> listeners() {
        // A copy, so that a listener removing itself during a callback does not break the loop
        // over mListeners.
        ArrayList<CommentsListener> listeners = new ArrayList<>();
        for (CommentsListener listener : mListeners) {
            if (listener != null) {
                listeners.add(listener);
            }
        }
        return listeners;
    }

    public interface CommentsListener {
        void onLogin(boolean isSilentLogin);

        void onLogout();

        void onReplied(Comment comment, int position, long itemId);

        void onPosted(Comment comment, int position, long itemId);

        void onDisplayNameChanged(String name);

        void onError(int errorCode, Object... obj);

        void onMigrate(SocialNetwork migratedNetwork);
    }

    /**
     * Listener with empty bodies, for users that need only some callbacks.
     */
    public static class BaseCommentListener implements CommentsListener {
        @Override
        public void onLogin(boolean isSilentLogin) {
        }

        @Override
        public void onLogout() {
        }

        @Override
        public void onReplied(Comment comment, int position, long itemId) {
        }

        @Override
        public void onPosted(Comment comment, int position, long itemId) {
        }

        @Override
        public void onDisplayNameChanged(String name) {
        }

        @Override
        public void onError(int errorCode, Object... obj) {
        }

        @Override
        public void onMigrate(SocialNetwork migratedNetwork) {
        }
    }
}
