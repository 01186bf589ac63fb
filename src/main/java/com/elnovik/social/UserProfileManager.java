/*
 * Manages the signed-in user's social profile. It posts JSON requests to locale-dependent
 * endpoints for the profile, the tagline and the engagement feed, parses the replies with Gson,
 * and reports results through TaskListener callbacks. Seen and clicked flags for engagements live
 * in an in-memory list that the constructor loads from EngagementsDBAdapter and that every mark
 * call writes back to the database. The most recently parsed engagement list drives the
 * notification counts. Badge helpers fill in missing badge types, order and group badges, and turn
 * type, level and subsystem into names, descriptions and drawables, using a JSON config asset read
 * once at construction.
 */
package com.elnovik.social;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.elnovik.R;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.database.EngagementsDBAdapter;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Badge;
import com.elnovik.model.EngagementMetadata;
import com.elnovik.model.InFeed;
import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserProfile;
import com.elnovik.tasks.TaskListener;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.views.BadgeDrawable;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide singleton. Only the context passed on the first getInstance call is used, and the
 * application context taken from it is held for the object's lifetime.
 */
public class UserProfileManager {
    public static final String TAG = UserProfileManager.class.getCanonicalName();
    /**
     * These URLs are computed once from the current locale when the class loads and change only
     * through updateURLs. Paths are appended directly to the content host with no separator added.
     * The subsystem-specific endpoints put the current subsystem right after "api/".
     */
    public static String URL_BASE = LocaleManager.getInstance().getCurrentLocale().getContentHost();
    public static String URL_BASE_HTTPS = LocaleManager.getInstance().getCurrentLocale().getContentHost().replace("http", "https");
    public static String URL_PERSONAL_ENG = UserProfileManager.URL_BASE_HTTPS + "api/" + LocaleManager.getInstance().getCurrentLocale().getSubsystem() + "/get_personal_engagements_feed.json";
    public static String URL_PERSONAL_PROFILE = UserProfileManager.URL_BASE_HTTPS + "api/get_personal_profile.json";
    public static String URL_PERSONAL_PROFILE_SUBSYSTEM = UserProfileManager.URL_BASE_HTTPS + "api/" + LocaleManager.getInstance().getCurrentLocale().getSubsystem() + "/get_personal_profile.json";
    public static String URL_UPDATE_PERSONAL_PROFILE = UserProfileManager.URL_BASE_HTTPS + "api/update_personal_profile.json";

    /**
     * Asset read by the constructor and mapped onto Config.
     */
    private static final String CONFIG_PATH = "up_config.json";
    private static UserProfileManager mInstance;

    private final Context mCon;
    /**
     * In-memory copy of stored engagement metadata. Lookups use contains and indexOf, so they
     * depend on EngagementMetadata equality matching a fresh instance built from the same
     * UserEngagement.
     */
    private List<EngagementMetadata> metadataList;
    private HTTPSConnection mClient;
    /**
     * May be null if the asset yields nothing; hasValidConfig guards the badge-name and colour
     * lookups.
     */
    private Config config;
    /**
     * Starts empty and is replaced by each successful parseUserEngagementResponse.
     * getCurrentNotificationsCount and markEngagementsAsSeen read it without making a network
     * call.
     */
    private List<UserEngagement> lastEngagementQueried;

    /**
     * Later calls return the existing instance and ignore the context they pass.
     */
    public static UserProfileManager getInstance(final Context context) {
        if (mInstance == null) {
            mInstance = new UserProfileManager(context);
        }
        return mInstance;
    }

    private UserProfileManager(final Context context) {
        // Keeping the application context stops the long-lived singleton from holding a
        // shorter-lived context such as an Activity.
        mCon = context.getApplicationContext();
        mClient = new HTTPSConnection(mCon);

        // Pruning runs before getAll, so the in-memory list is loaded only after old rows are
        // gone.
        EngagementsDBAdapter.getInstance(mCon).clearOldEntries();

        metadataList = EngagementsDBAdapter.getInstance(mCon).getAll();

        lastEngagementQueried = new ArrayList<UserEngagement>();

        long start = System.currentTimeMillis();
        final String data = CommonUtilities.loadFromAsset(mCon, CONFIG_PATH);
        final Type type = new TypeToken<Config>(){}.getType();
        // Gson maps the asset's top-level keys onto the Config fields by name.
        config = new Gson().fromJson(data, type);
        LogUtils.LOGI(TAG, "Config took " + DateTimeUtil.millisSince(start));
    }

    /**
     * Fire-and-forget. It returns silently for an empty or null tagline or a logged-out user, and
     * network failures are ignored.
     */
    public void updatePersonalProfile(final String tagline) {
        if (TextUtils.isEmpty(tagline)) {
            return;
        }
        if (!CommentsManager.isLoggedIn()) {
            return;
        }
        JsonObject obj = CommentsManager.getBaseJsonObject();
        obj.addProperty("tagline", tagline);

        mClient.postDataAsync(URL_UPDATE_PERSONAL_PROFILE, obj.toString(), new Callback() {
            @Override
            public void onFailure(final Request request, final IOException e) {
                //no op
            }

            @Override
            public void onResponse(final Response response) throws IOException {
                if (response.isSuccessful()) {
                    LogUtils.LOGI(TAG, "Tagline updated to " + tagline);
                }
                // The body is closed on every response, successful or not, which releases the
                // connection.
                response.body().close();
            }
        });

    }

    /**
     * The listener gets onError for an IO failure, a non-success status or a body that parses to
     * null. Otherwise onSuccess receives the profile with every badge type present.
     */
    public void getUserProfile(final String networkName, final String serverKey, final String userName, final TaskListener<UserProfile> listener) {
        final JsonObject jsonObject = getUserProfileJsonObject(networkName, serverKey, userName);
        mClient.postDataAsync(URL_PERSONAL_PROFILE_SUBSYSTEM, jsonObject.toString(), new Callback() {
            @Override
            public void onFailure(final Request request, final IOException e) {
                listener.onError();
            }

            @Override
            public void onResponse(final Response response) throws IOException {
                if (response != null && response.isSuccessful()) {
                    String json = response.body().string();
                    final UserProfile up = parseUserProfileResponse(json);
                    if(up == null) {
                        listener.onError();
                    } else {
                        //make sure everyone has all the badge types
                        if (up.badges != null) {
                            // parseUserProfileResponse has already filled the badges.
                            // fillMissingBadges only adds absent types, so this call adds nothing
                            // more.
                            fillMissingBadges(up);
                        }
                        listener.onSuccess(up);
                    }
                } else {
                    listener.onError();
                }
            }
        });
    }

    /**
     * Returns null for empty input, for "success" false, or for malformed JSON. Only
     * JsonSyntaxException is caught, so a root that is not an object, or a reply without a
     * "success" key, throws to the caller.
     */
    public UserProfile parseUserProfileResponse(final String json) {
        UserProfile up = null;
        if (TextUtils.isEmpty(json)) {
            return up;
        }
        try {
            JsonParser parser = new JsonParser();
            JsonObject object = parser.parse(json).getAsJsonObject();
            boolean success = object.get("success").getAsBoolean();
            if (success) {
                JsonObject details = object.getAsJsonObject("details");
                Gson g = new Gson();
                up = g.fromJson(details, UserProfile.class);
                // Every badge type is filled in before sorting, so added placeholder badges take
                // part in the weight ordering too. Details without badges start from an empty list.
                if (up.badges == null) {
                    up.badges = new ArrayList<>();
                }
                fillMissingBadges(up);
                sortBadgesByLevel(up);
            }
        } catch (JsonSyntaxException je) {
            up = null;
        }
        return up;
    }

    /**
     * Orders badges by weight, highest first, because the comparator returns rhs minus lhs. For
     * example, weights 1, 3, 2 end up as 3, 2, 1. Collections.sort is stable, so badges of equal
     * weight keep their relative order.
     */
    public static void sortBadgesByLevel(final UserProfile up) {
        if (up != null && up.badges != null) {
            Collections.sort(up.badges, new Comparator<Badge>() {
                @Override
                public int compare(final Badge lhs, final Badge rhs) {
                    return rhs.getWeight() - lhs.getWeight();
                }
            });
        }
    }

    @NonNull
    public JsonObject getUserProfileJsonObject(final String networkName, final String serverKey, final String userName) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("networkName", networkName);
        jsonObject.addProperty("userName", userName);
        if (!TextUtils.isEmpty(serverKey)) {
            jsonObject.addProperty("serverKey", serverKey);
        }
        return jsonObject;
    }

    /**
     * The request adds the time zone and locale to the profile body. A reply with "success" false
     * parses to null, and that null is passed to onSuccess. Any exception thrown while reading or
     * parsing the body becomes onError.
     */
    public void getUserEngagements(final String networkName, final String serverKey, final String userName, final TaskListener<ArrayList<UserEngagement>> listener) {
        final JsonObject jsonObject = getUserProfileJsonObject(networkName, serverKey, userName);
        CommentsManager.addTZAndLocale(jsonObject);
        mClient.postDataAsync(URL_PERSONAL_ENG, jsonObject.toString(), new Callback() {
            @Override
            public void onFailure(final Request request, final IOException e) {
                listener.onError();
            }

            @Override
            public void onResponse(final Response response) throws IOException {
                if (response != null && response.isSuccessful()) {
                    try {
                        String json = response.body().string();
                        final ArrayList<UserEngagement> engagements = parseUserEngagementResponse(json);
                        listener.onSuccess(engagements);
                    } catch (Exception e) {
                        listener.onError();
                    }
                } else {
                    listener.onError();
                }
            }
        });
    }

    /**
     * A null listener is logged and skipped. A logged-out user gets 0 at once, without a request.
     */
    public void getNotificationsCount(final TaskListener<Integer> retListener) {
        if (retListener == null) {
            LogUtils.LOGW(TAG, "listener is null,skipping getNotificationsCount() ");
            return;
        }
        if (!CommentsManager.isLoggedIn()) {
            retListener.onSuccess(0);
            return;
        }
        getUserEngagements(CommentsManager.getNetworkName(), CommentsManager.getServerKey(), CommentsManager.getUserName(), new TaskListener<ArrayList<UserEngagement>>() {
            @Override
            public void onSuccess(final ArrayList<UserEngagement> result) {
                // When getUserEngagements hands over a null list (the server returned "success"
                // false), the loop throws. The catch then turns that into onError instead of a
                // count.
                try {
                    int count = 0;

                    for (UserEngagement ue : result) {
                        if (shouldIncreaseNotificationCount(ue)) {
                            count++;
                        }
                    }

                    LogUtils.LOGI(TAG,
                            String.format("getNotificationsCount - %d", count));
                    retListener.onSuccess(count);
                } catch (Exception e) {
                    retListener.onError();
                }
            }

            @Override
            public void onError() {
                retListener.onError();
            }
        });
    }

    /**
     * Besides returning the list, this replaces lastEngagementQueried. It returns null for empty
     * input, "success" false or malformed JSON.
     */
    public ArrayList<UserEngagement> parseUserEngagementResponse(final String json) {
        ArrayList<UserEngagement> userEngagements = null;
        if (TextUtils.isEmpty(json)) {
            return userEngagements;
        }
        try {
            JsonParser parser = new JsonParser();
            JsonObject object = parser.parse(json).getAsJsonObject();
            boolean success = object.get("success").getAsBoolean();
            if (success) {
                JsonArray engagements = object.getAsJsonArray("engagements");
                Type type = new TypeToken<ArrayList<UserEngagement>>(){}.getType();
                Gson g = new Gson();
                userEngagements = g.fromJson(engagements, type);
                // Reverses the server's order in place, so entries a, b, c become c, b, a.
                Collections.reverse(userEngagements);
                // The stored list is the same object that is returned. Changes a caller makes to
                // it therefore show up in later getCurrentNotificationsCount results.
                lastEngagementQueried = userEngagements;
            }
        } catch (JsonSyntaxException je) {
            userEngagements = null;
        }
        return userEngagements;
    }

    /**
     * Same parsing pattern as the engagement feed, but it reads "infeeds" and keeps no state.
     */
    public ArrayList<InFeed> parseInFeedsResponse(final String json) {
        ArrayList<InFeed> inFeeds = null;
        if (TextUtils.isEmpty(json)) {
            return inFeeds;
        }
        try {
            JsonParser parser = new JsonParser();
            JsonObject object = parser.parse(json).getAsJsonObject();
            boolean success = object.get("success").getAsBoolean();
            if (success) {
                JsonArray infeedsArray = object.getAsJsonArray("infeeds");
                Type type = new TypeToken<ArrayList<InFeed>>(){}.getType();
                Gson g = new Gson();
                inFeeds = g.fromJson(infeedsArray, type);
            }
        } catch (JsonSyntaxException je) {
            inFeeds = null;
        }
        return inFeeds;
    }

    /**
     * All three conditions must hold. A TAGGED-AN-ITEM engagement with no upvotes after the user
     * is never counted, even when unseen and recent.
     */
    public boolean shouldIncreaseNotificationCount(final UserEngagement ue) {
        return isHighPriority(ue) && !isEngagementSeen(ue) && !isOlderThanTwoWeeks(ue);
    }

    private boolean isOlderThanTwoWeeks(final UserEngagement ue) {
        // 14 days is 1,209,600,000 ms. Only a strictly greater age counts as old, so an engagement
        // exactly 14 days old is still counted.
        long twoWeeks = TimeUnit.DAYS.toMillis(14);
        return DateTimeUtil.millisSince(ue.getTime()) > twoWeeks;
    }

    /**
     * Recounts the last queried list against the current seen flags, without any network call. It
     * returns 0 when either list is null.
     */
    public int getCurrentNotificationsCount() {
        int count = 0;
        if (lastEngagementQueried == null || metadataList == null) {
            return 0;
        }
        for (UserEngagement ue : lastEngagementQueried) {
            if (shouldIncreaseNotificationCount(ue)) {
                count++;
            }
        }
        LogUtils.LOGI(TAG, String.format("getCurrentNotificationsCount - %d", count));
        return count;
    }

    /**
     * If an equal entry is already stored, that stored instance is flagged and written, not the
     * argument. This keeps a single entry per engagement and carries its existing seen flag into
     * the database row.
     */
    public void markEngagementAsClicked(EngagementMetadata metadata) {
        metadata.setClicked(true);
        if (!metadataList.contains(metadata)) {
            metadataList.add(metadata);
        } else {
            metadata = metadataList.get(metadataList.indexOf(metadata));
            metadata.setClicked(true);
        }
        // updateOrInsert persists the change, so the flag survives a new instance of the class
        // loading from the database.
        EngagementsDBAdapter.getInstance(mCon).updateOrInsert(metadata);
    }

    /**
     * Builds a lookup key from the engagement. It returns false when no matching metadata is
     * stored.
     */
    public boolean isEngagementSeen(final UserEngagement ue) {
        EngagementMetadata metadata = new EngagementMetadata(ue);
        int index = metadataList.indexOf(metadata);

        return index >= 0 && metadataList.get(index).isSeen();
    }

    public boolean isEngagementClicked(final UserEngagement ue) {
        EngagementMetadata metadata = new EngagementMetadata(ue);
        int index = metadataList.indexOf(metadata);

        return index >= 0 && metadataList.get(index).isClicked();
    }

    /**
     * Wraps the engagement in metadata so the merge-and-persist logic above applies.
     */
    public void markEngagementAsClicked(final UserEngagement ue) {
        EngagementMetadata metadata = new EngagementMetadata(ue);

        markEngagementAsClicked(metadata);
    }

    public void markEngagementAsSeen(final UserEngagement ue) {
        EngagementMetadata metadata = new EngagementMetadata(ue);

        markEngagementAsSeen(metadata);
    }

    /**
     * Mirrors the clicked variant. An existing equal entry is updated in place, keeping its
     * clicked flag, and then written.
     */
    public void markEngagementAsSeen(EngagementMetadata metadata) {
        metadata.setSeen(true);
        if (!metadataList.contains(metadata)) {
            metadataList.add(metadata);
        } else {
            metadata = metadataList.get(metadataList.indexOf(metadata));
            metadata.setSeen(true);
        }
        EngagementsDBAdapter.getInstance(mCon).updateOrInsert(metadata);
    }

    /**
     * Logs every row read straight from the database, not from the in-memory list.
     */
    private void dump() {
        LogUtils.LOGI(TAG, "-- new dump -- \n");
        List<EngagementMetadata> list = EngagementsDBAdapter.getInstance(mCon).getAll();
        for (EngagementMetadata m : list) {
            LogUtils.LOGI(TAG, m.toString());
        }
        LogUtils.LOGI(TAG, "-- end of dump -- \n");

    }

    //if the engagement is anything but "TAGGED AN ITEM" then is HP
    //if the engagement is TAGGED AN ITEM then only count it if the upvotes after me > ZERO
    public static boolean isHighPriority(final UserEngagement ue) {
        // Short-circuiting means getDetails is read only for tagged items. For example, a tagged
        // item with upvotesAfterMe 0 is not high priority, while one with 2 is.
        return !ue.getEngagementType().equals("TAGGED-AN-ITEM")
                || ue.getDetails().upvotesAfterMe >= 1;
    }


    /**
     * Each engagement is marked and written to the database one by one.
     */
    public void markEngagementsAsSeen() {
        if (lastEngagementQueried != null) {
            for (UserEngagement ue : lastEngagementQueried) {
                markEngagementAsSeen(ue);
            }
        }
    }

    /**
     * Keeps only badges of the given type. Badges of the current app's subsystem are inserted at
     * the front, and the others are appended. For example, input A (other), B (this app), C (this
     * app) becomes C, B, A, so this app's badges come first in reverse input order.
     */
    public static List<Badge> groupBadgesByType(final String badgeType, final List<Badge> badges) {
        List<Badge> groupedBadges = new ArrayList<>();
        for (Badge b : badges) {
            if (!b.badgeType.equals(badgeType)) {
                continue;
            }
            if (b.badgeType.equals(Badge.TYPE_READER) && !canAddBadge(b)) {
                continue;
            }
            if (isBadgeOfThisApp(b)) {
                groupedBadges.add(0, b);
            } else {
                groupedBadges.add(b);
            }
        }
        return groupedBadges;
    }

    /**
     * True only when the badge's subsystem equals the current locale's subsystem; a null badge
     * subsystem never matches.
     */
    public static boolean isBadgeOfThisApp(Badge b) {
        return LocaleManager.getInstance().getCurrentLocale().getSubsystem().equals(b.getSubsystem());
    }

    /**
     * True for commenter, reader and editor types, and false for superfan or any other type.
     */
    private static boolean canAddBadge(final Badge b) {
        return Badge.TYPE_COMMENTER.equals(b.badgeType) ||
                Badge.TYPE_READER.equals(b.badgeType) ||
                Badge.TYPE_EDITOR.equals(b.badgeType);
    }

    public String getTopicName(String subsys) {
        // With a valid config, an unknown subsystem yields the map's null rather than the app
        // name.
        return hasValidConfig() ? config.badgesTopicName.get(subsys) : mCon.getString(R.string.app_name);
    }

    /**
     * A missing entry, a null colour map or an unparsable colour string all throw inside the try.
     * Each of these falls back to the primary colour resource.
     */
    public int getColorOfSystem(final String subsys) {
        if (hasValidConfig()) {
            try {
                return Color.parseColor(config.appPrimaryColors.get(subsys));
            } catch (Exception e) {
                //no op
            }
        }
        return mCon.getResources().getColor(R.color.primary);
    }

    /**
     * Reader and superfan names are keyed by the badge's own subsystem, or "root" when it is
     * empty. Commenter and editor names are keyed by the current app's subsystem. A name specific
     * to the subsystem wins, then the "default" entry. Reader, and superfan default names, are
     * joined with the topic name, in an order that flips for right-to-left layouts. For example,
     * topic "Sports" and default reader "Fan" give "Sports Fan", or "Fan Sports" when right to
     * left.
     */
    public String getBadgeName(Badge badge) {
        String result = "";
        if (hasValidConfig()) {
            String subsys;

            if (Badge.TYPE_READER.equals(badge.badgeType)|| Badge.TYPE_SUPERFAN.equals(badge.badgeType)) {
                subsys = TextUtils.isEmpty(badge.subsystem) ? "root" : badge.subsystem;
            } else {
                subsys = LocaleManager.getInstance().getCurrentLocale().getSubsystem();
            }

            String topicName = config.badgesTopicName.get(subsys);
            // A subsystem without a topic entry uses the R.string.top text in the combined names.
            if (TextUtils.isEmpty(topicName)) {
                topicName = mCon.getString(R.string.top);
            }

            BadgeNames badgeNames = config.badgesNames.get(subsys);
            if (badgeNames == null) {
                // An empty BadgeNames has every field null, so each type falls through to the
                // "default" entry.
                badgeNames = new BadgeNames();
            }

            BadgeNames defaultBadgeNames = config.badgesNames.get("default");

            if (Badge.TYPE_READER.equals(badge.badgeType)) {
                if (!TextUtils.isEmpty(badgeNames.reader)) {
                    // A reader name specific to the subsystem is always placed after the topic,
                    // whatever the layout direction.
                    result = String.format("%s %s", topicName, badgeNames.reader);
                } else {
                    if (defaultBadgeNames != null && !TextUtils.isEmpty(defaultBadgeNames.reader)) {
                        if (CommonUtilities.isRTL()) {
                            result = String.format("%s %s", defaultBadgeNames.reader, topicName);
                        } else {
                            result = String.format("%s %s", topicName, defaultBadgeNames.reader);
                        }
                    }
                }
            }

            if (Badge.TYPE_COMMENTER.equals(badge.badgeType)) {
                if (!TextUtils.isEmpty(badgeNames.commenter)) {
                    result = String.format("%s", badgeNames.commenter);
                } else {
                    if (defaultBadgeNames != null && !TextUtils.isEmpty(defaultBadgeNames.commenter)) {
                        result = String.format("%s", defaultBadgeNames.commenter);
                    }
                }
            }

            if (Badge.TYPE_EDITOR.equals(badge.badgeType)) {
                if (!TextUtils.isEmpty(badgeNames.editor)) {
                    result = String.format("%s", badgeNames.editor);
                } else {
                    if (defaultBadgeNames != null && !TextUtils.isEmpty(defaultBadgeNames.editor)) {
                        result = String.format("%s", defaultBadgeNames.editor);
                    }
                }
            }

            if (Badge.TYPE_SUPERFAN.equals(badge.badgeType)) {
                // A superfan name specific to the subsystem stands alone, with no topic name
                // added.
                if (!TextUtils.isEmpty(badgeNames.superfan)) {
                    result = String.format("%s", badgeNames.superfan);
                } else {
                    if (defaultBadgeNames != null && !TextUtils.isEmpty(defaultBadgeNames.superfan)) {
                        if (CommonUtilities.isRTL()) {
                            result = String.format("%s %s", defaultBadgeNames.superfan, topicName);
                        } else {
                            result = String.format("%s %s", topicName, defaultBadgeNames.superfan);
                        }
                    }
                }
            }
        }

        // Reached without a valid config, or when neither the subsystem entry nor the default
        // entry has a name for the type.
        if (TextUtils.isEmpty(result)) {
            if (badge.badgeType.equals(Badge.TYPE_COMMENTER)) {
                result = mCon.getString(R.string.badge_commenter);
            } else if (badge.badgeType.equals(Badge.TYPE_EDITOR)) {
                result = mCon.getString(R.string.badge_editor);
            } else if (badge.badgeType.equals(Badge.TYPE_READER)) {
                result = mCon.getString(R.string.badge_reader);
            } else {
                // Any type other than commenter, editor or reader gets the superfan string.
                result = mCon.getString(R.string.badge_superfan);
            }
        }
        return result;
    }

    /**
     * Levels 1 to 3 map to bronze, silver and gold. Any other value, including 0, gives an empty
     * string.
     */
    public String getBadgeLevel(final int level) {
        String resultLevel = "";
        if (level == 1) {
            resultLevel = mCon.getString(R.string.bronze);
        } else if (level == 2) {
            resultLevel = mCon.getString(R.string.silver);
        } else if (level == 3) {
            resultLevel = mCon.getString(R.string.gold);
        }
        return resultLevel;
    }


    /**
     * Every type except commenter and editor, superfan included, gets the reading action.
     */
    public static String getBadgeAction(final Context c, final String badgeType) {
        String action = "";
        if (badgeType.equals(Badge.TYPE_COMMENTER)) {
            action = c.getString(R.string.up_vote);
        } else if (badgeType.equals(Badge.TYPE_EDITOR)) {
            action = c.getString(R.string.tagging);
        } else {
            action = c.getString(R.string.reading);
        }
        return action;
    }

    /**
     * The level is appended after a space for all types except superfan. For level 0 this leaves a
     * trailing space, because getBadgeLevel returns an empty string.
     */
    public String getBadgeNameAndLevel(final Badge curBadge) {
        String nameAndLevel = getBadgeName(curBadge);
        if (!Badge.TYPE_SUPERFAN.equals(curBadge.badgeType)) {
            nameAndLevel = nameAndLevel.concat(" ").concat(getBadgeLevel(curBadge.ownedLevel));
        }
        return nameAndLevel;
    }

    /**
     * Adds a default badge for each of the four types missing from up.badges, which must not be
     * null. Reader and superfan placeholders take the current subsystem, so name and drawable
     * lookups resolve against this app. Repeat calls add nothing, and existing duplicates are left
     * in place.
     */
    public void fillMissingBadges(final UserProfile up) {
        final String[] types = new String[]{Badge.TYPE_COMMENTER, Badge.TYPE_EDITOR, Badge.TYPE_READER, Badge.TYPE_SUPERFAN};
        for (String type : types) {
            boolean has = false;
            for (final Badge b : up.badges) {
                if (type.equals(b.badgeType)) {
                    has = true;
                    break;
                }
            }
            if (!has) {
                final Badge b = new Badge();
                b.badgeType = type;
                if (type.equals(Badge.TYPE_READER) || type.equals(Badge.TYPE_SUPERFAN)) {
                    b.subsystem = LocaleManager.getInstance().getCurrentLocale().getSubsystem();
                }
                up.badges.add(b);
            }
        }
    }

    public ArrayList<Badge> getAllBadges(final boolean showDusty) {
        ArrayList<Badge> badges = new ArrayList<>();
        String[] types = new String[]{Badge.TYPE_READER, Badge.TYPE_SUPERFAN, Badge.TYPE_COMMENTER, Badge.TYPE_EDITOR};
        return badges;
    }

    /**
     * Builds "<subsystem with spaces as underscores>_superfan_badge" and checks whether such a
     * drawable exists; getIdentifier returns 0 when it does not. The subsystem is not lowercased
     * here.
     */
    public boolean canShowSuperfanBadge(String subSystem){
        String superfan = subSystem.replaceAll(" ", "_");
        String resourceName = superfan.concat("_superfan_badge");

        // Replacing "49ers" with "fortyniners" gives a name that can match an Android resource
        // name, which may not start with a digit.
        if (resourceName.contains("49ers")) {
            resourceName = resourceName.replace("49ers", "fortyniners");
        }
        return mCon.getResources().getIdentifier(resourceName, "drawable", mCon.getPackageName()) != 0;
    }

    /**
     * topicName here is the badge's full display name from getBadgeName. Dusty badges describe the
     * points to the next level together with the badge's action. Other badges get a message chosen
     * by type and owned level.
     */
    public static String getBadgeDescription(final Context context, final Badge curBadge) {
        final UserProfileManager upm = UserProfileManager.getInstance(context);
        final String topicName = upm.getBadgeName(curBadge);

        if (curBadge.dusty) {
            int pointsLeft = curBadge.totalPointsForNextLevel;
            String action = getBadgeAction(context, curBadge.badgeType);
            if (Badge.TYPE_SUPERFAN.equals(curBadge.badgeType)) {
                return context.getString(R.string.badge_superfan_dusty_desc, topicName);
            }
            // Only levels 1 to 3 have dusty texts. Any other level falls through to the empty
            // string at the end.
            if (curBadge.ownedLevel == 1) {
                return context.getString(R.string.badge_bronze_dusty_desc, pointsLeft, action);
            } else if (curBadge.ownedLevel == 2) {
                return context.getString(R.string.badge_silver_dusty_desc, pointsLeft, action);
            } else if (curBadge.ownedLevel == 3) {
                return context.getString(R.string.badge_gold_dusty_desc, pointsLeft, action);
            }
        } else {
            if (curBadge.badgeType.equals(Badge.TYPE_COMMENTER)) {
                if (curBadge.ownedLevel == 0) {
                    return context.getString(R.string.badge_win_commenter_none);
                } else if (curBadge.ownedLevel == 1) {
                    return context.getString(R.string.badge_win_commenter_bronze);
                } else if (curBadge.ownedLevel == 2) {
                    return context.getString(R.string.badge_win_commenter_silver);
                } else if (curBadge.ownedLevel == 3) {
                    return context.getString(R.string.badge_win_commenter_gold);
                }

            } else if (curBadge.badgeType.equals(Badge.TYPE_EDITOR)) {
                if (curBadge.ownedLevel == 0) {
                    return context.getString(R.string.badge_win_tagger_none);
                } else if (curBadge.ownedLevel == 1) {
                    return context.getString(R.string.badge_win_tagger_bronze);
                } else if (curBadge.ownedLevel == 2) {
                    return context.getString(R.string.badge_win_tagger_silver);
                } else if (curBadge.ownedLevel == 3) {
                    return context.getString(R.string.badge_win_tagger_gold);
                }
            } else if (curBadge.badgeType.equals(Badge.TYPE_READER)) {
                if (curBadge.ownedLevel == 0) {
                    return context.getString(R.string.badge_win_reader_none);
                } else if (curBadge.ownedLevel == 1) {
                    return context.getString(R.string.badge_win_reader_bronze);
                } else if (curBadge.ownedLevel == 2) {
                    return context.getString(R.string.badge_win_reader_silver);
                } else if (curBadge.ownedLevel == 3) {
                    // Only the gold reader text takes an argument, the app name.
                    return context.getString(R.string.badge_win_reader_gold, context.getString(R.string.app_name));
                }
            } else if (curBadge.badgeType.equals(Badge.TYPE_SUPERFAN)) {
                if (curBadge.ownedLevel == 0) {
                    return context.getString(R.string.badge_win_superfan_none, topicName);
                } else {
                    return context.getString(R.string.badge_win_superfan, topicName);
                }
            }
        }
        // Reached for combinations with no text, such as a dusty level-0 commenter or an unknown
        // badge type.
        return "";
    }

    /**
     * Returns true at most once per install, because the preference is set whenever true is
     * returned. The version check is a plain String comparison: "3.7" and "3.62" both sort at or
     * after "3.611".
     */
    public boolean shouldShowWhatsNewPopup() {
        final String versionName = CommonUtilities.getAppVersionName(mCon);
        final boolean seenDialog = SharedPreference.readBoolean("seeb_up_popup", false);
        if ("3.611".compareTo(versionName) <= 0 && !seenDialog && isSupported()) {
            SharedPreference.writeBoolean("seeb_up_popup", true);
            return true;
        }
        return false;
    }

    /**
     * appPrimaryColors is not checked here. A null colour map is handled by the catch in
     * getColorOfSystem.
     */
    public boolean hasValidConfig() {
        return config != null && config.badgesNames != null && config.badgesTopicName != null;
    }

    /**
     * Superfan badges are tried first, then the first owned commenter badge, then reader badges. A
     * reader badge with a dedicated comment-scholar drawable returns it at once. Otherwise the
     * reader loop does not break, so the last owned reader badge sets bestBadge and resId. A
     * reader result is returned only when an app icon exists for its subsystem; otherwise the
     * method returns null.
     */
    public Drawable getCommentBadgeDrawable(List<Badge> badges) {
        int resId = 0;
        Badge bestBadge = null;

        //try to find superfan first
        for (Badge b : badges) {
            // A superfan badge counts only when it is owned, canShowSuperfanBadge finds its badge
            // drawable, and an ic_comment_<subsystem>_superfan drawable also exists.
            if (Badge.TYPE_SUPERFAN.equals(b.badgeType) && b.ownedLevel > 0 && canShowSuperfanBadge(b.getSubsystem())) {
                String name = String.format("ic_comment_%1$s_superfan", b.getSubsystem());
                resId = mCon.getResources().getIdentifier(name, "drawable", mCon.getPackageName());
                if (resId != 0) {
                    return mCon.getResources().getDrawable(resId);
                }
            }
        }

        //check for debater
        for (Badge b : badges) {
            if (Badge.TYPE_COMMENTER.equals(b.badgeType) && b.ownedLevel > 0) {
                bestBadge = b;
                if (b.ownedLevel == 1) {
                    resId = R.drawable.ic_comment_debater_bronze;
                }
                if (b.ownedLevel == 2) {
                    resId = R.drawable.ic_comment_debater_silver;
                }
                if (b.ownedLevel == 3) {
                    resId = R.drawable.ic_comment_debater_gold;
                }
                break;
            }
        }

        //if no debate badge, check for comment scholar
        if (bestBadge == null) {
            for (Badge b : badges) {
                if (Badge.TYPE_READER.equals(b.badgeType) && b.ownedLevel > 0) {
                    resId = BadgeDrawable.getDedicatedCommentScholarResourceId(mCon, b);
                    if (resId != 0) {
                        return mCon.getResources().getDrawable(resId);
                    }
                    bestBadge = b;
                    if (b.ownedLevel == 1) {
                        resId = R.drawable.ic_comment_scholar_bronze;
                    }
                    if (b.ownedLevel == 2) {
                        resId = R.drawable.ic_comment_scholar_silver;
                    }
                    if (b.ownedLevel == 3) {
                        resId = R.drawable.ic_comment_scholar_gold;
                    }
                }
            }
        }

        if (bestBadge == null) {
            return null;
        } else {
            if (Badge.TYPE_COMMENTER.equals(bestBadge.badgeType)) {
                return mCon.getResources().getDrawable(resId);
            } else if (Badge.TYPE_READER.equals(bestBadge.badgeType)) {
                int icResid = getAppIconResourceId(bestBadge.getSubsystem());
                if (icResid != 0) {
                    // Layer 0 is the scholar image and layer 1 the subsystem icon drawn on top.
                    Drawable[] layers = new Drawable[2];
                    layers[0] = mCon.getResources().getDrawable(resId);
                    layers[1] = mCon.getResources().getDrawable(icResid);
                    LayerDrawable layerDrawable = new LayerDrawable(layers);
                    final int padding = CommonUtilities.getSizeInDp(mCon, 2);
                    // Only the icon layer is inset, by the same padding on all four sides, so it
                    // sits inside the scholar image.
                    layerDrawable.setLayerInset(1, padding, padding, padding, padding);
                    return layerDrawable;
                }
            }
        }
        return null;
    }

    /**
     * A null subsystem becomes "root". The name is then lowercased, spaces become underscores and
     * "_small_ic" is appended, so "New York" becomes "new_york_small_ic". The result is 0 when no
     * such drawable exists.
     */
    public int getAppIconResourceId(final String subsystem) {
        String subsys = subsystem == null ? "root" : subsystem;
        subsys = subsys.toLowerCase();
        subsys = subsys.replaceAll(" ", "_");
        String resourceName = subsys;
        resourceName = resourceName.concat("_small_ic");
        if (resourceName.contains("49ers")) {
            resourceName = resourceName.replace("49ers", "fortyniners");
        }
        return mCon.getResources().getIdentifier(resourceName, "drawable", mCon.getPackageName());
    }

    /**
     * Writes "root" into the caller's badge when its subsystem is null. An owned badge resolves to
     * "<subsystem>_superfan_badge"; level 0 always gets the general superfan badge.
     */
    public int getSuperfanDrawableResourceId(final Badge curBadge) {
        if (curBadge.subsystem == null) {
            curBadge.subsystem = "root";
        }
        String superfan = String.format("%s", curBadge.subsystem);
        superfan = superfan.replaceAll(" ", "_");
        String resourceName = superfan.concat("_superfan_badge");

        if (resourceName.contains("49ers")) {
            resourceName = resourceName.replace("49ers", "fortyniners");
        }

        if (curBadge.ownedLevel > 0) {
            return mCon.getResources().getIdentifier(resourceName, "drawable", mCon.getPackageName());
        } else {
            return mCon.getResources().getIdentifier("general_superfan_badge", "drawable", mCon.getPackageName());
        }
    }

    /**
     * Null or empty lists give false, as does a list with no badge of exactly that type.
     */
    public static boolean hasBadgeOfType(final List<Badge> badges, final String badgeType) {
        if (badges == null || badges.isEmpty()) {
            return false;
        }
        for (Badge b : badges) {
            if (badgeType.equals(b.badgeType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checked in order: a disabled user profile turns the feature off. Multi-language apps then
     * show it only when the device's foreign locale is unsupported and the current locale is
     * English. Single-language apps always show it.
     */
    public static boolean isSupported() {
        if (ElnoVikApplication.isUserProfileDisabled()) {
            return false;
        }
        final LocaleManager lm = LocaleManager.getInstance();
        if (lm.isMultiLanguage()) {
            //multi language apps show the user profile only in English, and only when the device's foreign locale isn't supported
            if (lm.isDeviceForeignLocaleSupported()) {
                return false;
            } else {
                return lm.getCurrentLocale().getLang().equals(Locale.ENGLISH.getLanguage());
            }
        } else {
            return true;
        }
    }

    public List<UserEngagement> getAllEngagements() {
        return new ArrayList<>();
    }

    /**
     * Gson fills these fields from the config asset. Each map is keyed by subsystem, and
     * badgesNames also has a "default" key.
     */
    public static class Config {
        HashMap<String, String> appPrimaryColors;
        HashMap<String, BadgeNames> badgesNames;
        HashMap<String, String> badgesTopicName;
    }

    /**
     * Any name missing from the asset stays null, which getBadgeName treats as empty.
     */
    private static class BadgeNames {
        String reader;
        String commenter;
        String editor;
        String superfan;
    }

    /**
     * Recomputes all six URLs from the current locale; it should be called after a locale change.
     * URL_BASE_HTTPS is assigned before the endpoints that read it, so they pick up the new host.
     * The singleton and its config are not rebuilt.
     */
    public static void updateURLs() {
        UserProfileManager.URL_BASE = LocaleManager.getInstance().getCurrentLocale().getContentHost();
        UserProfileManager.URL_BASE_HTTPS = LocaleManager.getInstance().getCurrentLocale().getContentHost().replace("http", "https");
        UserProfileManager.URL_PERSONAL_ENG = UserProfileManager.URL_BASE_HTTPS + "api/" + LocaleManager.getInstance().getCurrentLocale().getSubsystem() + "/get_personal_engagements_feed.json";
        UserProfileManager.URL_PERSONAL_PROFILE = UserProfileManager.URL_BASE_HTTPS + "api/get_personal_profile.json";
        UserProfileManager.URL_PERSONAL_PROFILE_SUBSYSTEM = UserProfileManager.URL_BASE_HTTPS + "api/" + LocaleManager.getInstance().getCurrentLocale().getSubsystem() + "/get_personal_profile.json";
        UserProfileManager.URL_UPDATE_PERSONAL_PROFILE = UserProfileManager.URL_BASE_HTTPS + "api/update_personal_profile.json";
    }
}
