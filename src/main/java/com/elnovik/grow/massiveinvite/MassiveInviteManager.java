/*
 * Runs an invite-friends challenge. It fetches the challenge config and the user's status, sends
 * invitations through the App Invite flow, reports sent invites and invite-driven installs to the
 * server, and broadcasts when the challenge is active or when the ads-free flag arrives. One
 * process-wide instance holds the latest Config and Status, which stay null until the parse
 * methods succeed and are read by query methods such as isChallengeGoing. sendInvite starts an
 * activity whose result the host must pass to handleActivityResult.
 */
package com.elnovik.grow.massiveinvite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.elnovik.R;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;
import com.elnovik.social.CommentsManager;
import com.elnovik.tasks.EmptyTaskListener;
import com.elnovik.tasks.GetMassiveInviteStatusTask;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MassiveInviteManager {
    /**
     * Request code passed to startActivityForResult. The caller must match it before routing the
     * result to handleActivityResult.
     */
    public static final int REQUEST_INVITE = 2020;

    /**
     * Computed once when the class loads, from whatever locale LocaleManager reports at that
     * moment. A later locale change does not update these URLs.
     */
    private static String URL_BASE_HTTPS = LocaleManager.getInstance().getCurrentLocale().getContentHost().replace("http", "https");
    public static String URL_INVITE_FRIENDS = URL_BASE_HTTPS + String.format("api/%1$s/invite_friends.json", LocaleManager.getInstance().getCurrentLocale().getSubsystem());
    public static String URL_INSTALLED_FROM_INVITE = URL_BASE_HTTPS + String.format("api/%1$s/installed_from_invite.json", LocaleManager.getInstance().getCurrentLocale().getSubsystem());
    public static final String TAG = MassiveInviteManager.class.getCanonicalName();
    private static MassiveInviteManager instance;

    /**
     * Created lazily. The first caller's context decides the instance, and contexts passed later
     * are ignored.
     */
    public static MassiveInviteManager getInstance(Context context) {
        if (instance == null) {
            instance = new MassiveInviteManager(context);
        }
        return instance;
    }

    @Nullable
    public Status getStatus() {
        return status;
    }

    @Nullable
    public Config getConfig() {
        return config;
    }

    /**
     * Filled by Gson from the inviteChallengeConfig object, so field names must match its JSON
     * keys. allowedToJoinBy is compared with System.currentTimeMillis, so it is epoch
     * milliseconds.
     */
    public static class Config {
        public long allowedToJoinBy;
        public int requiredInstalls;
        public int daysGivenToComplete;
        public String customMessage;

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Config{");
            sb.append("allowedToJoinBy=").append(allowedToJoinBy);
            sb.append(", requiredInstalls=").append(requiredInstalls);
            sb.append(", daysGivenToComplete=").append(daysGivenToComplete);
            sb.append(", customMessage='").append(customMessage).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Filled by Gson from the whole status response. entryDate is added to a millisecond duration
     * in hasTimeExpired, so it is epoch milliseconds, and 0 means no entry yet.
     */
    public static class Status {
        public int numInstallsObtained;
        public int numPendingInvites;
        public long entryDate;
        public boolean achievedWinState;

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Status{");
            sb.append("numInstallsObtained=").append(numInstallsObtained);
            sb.append(", numPendingInvites=").append(numPendingInvites);
            sb.append(", entryDate=").append(entryDate);
            sb.append(", achievedWinState=").append(achievedWinState);
            sb.append('}');
            return sb.toString();
        }
    }

    private Config config;
    private Status status;

    private final Context context;
    private final HTTPSConnection client;

    private MassiveInviteManager(Context context) {
        this.context = context.getApplicationContext();
        this.client = new HTTPSConnection(context);
        // Runs in the constructor, so a saved install report is resent the first time getInstance
        // is called in a process.
        rePostFailedAppInstallRequest();
    }

    /**
     * Returns null and leaves the previous config in place for empty input, success false, a
     * missing inviteChallengeConfig, or any parse error. A missing success key throws and ends up
     * in the catch.
     */
    public Config parseMassiveInviteResponse(String jsonResponse) {
        if (!TextUtils.isEmpty(jsonResponse)) {
            try {
                JsonObject jObject = new JsonParser().parse(jsonResponse).getAsJsonObject();
                boolean success = jObject.get("success").getAsBoolean();
                if (success && jObject.has("inviteChallengeConfig")) {
                    JsonObject responseJsonObject = jObject.getAsJsonObject("inviteChallengeConfig");
                    Type configType = new TypeToken<Config>() {
                    }.getType();
                    config = new Gson().fromJson(responseJsonObject, configType);

                    //parse additional info regarding ads free mode
                    boolean adsFree = false;
                    if (jObject.has("adsFree")) {
                        adsFree = jObject.get("adsFree").getAsBoolean();
                    }

                    MassiveInvitePromoter promoter = new MassiveInvitePromoter();

                    // A change in allowedToJoinBy marks a new challenge, so the promoter's
                    // impression time, engagement flag and the mi_seen_over flag are reset.
                    // Example: a stored 1000 and a fetched 2000 trigger the reset; a stored 0 on
                    // the first fetch only records the value.
                    long prevAllowedToJoinBy = SharedPreference.readLong("mi_last_jd", 0);
                    if (prevAllowedToJoinBy > 0 && prevAllowedToJoinBy != config.allowedToJoinBy) {
                        LogUtils.LOGI(TAG, "New invite, resetting promoter flags");
                        SharedPreference.writeLong(promoter.impKey(), 0);//reset immediately
                        SharedPreference.writeBoolean(promoter.engKey(), false);
                        SharedPreference.writeBoolean("mi_seen_over", false);
                    }
                    SharedPreference.writeLong("mi_last_jd", config.allowedToJoinBy);

                    // adsFree defaults to false when the key is absent, so every successful parse
                    // overwrites the stored flag and broadcasts it.
                    SharedPreference.writeBoolean("ads_free", adsFree);
                    dispatchAdsFreeFetchedEvent(adsFree);

                    LogUtils.LOGI(TAG, "Fetched config " + this.config + " ,isAdsFree = " + adsFree);
                    return config;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * This is a local broadcast, so receivers must be registered with LocalBroadcastManager in
     * this process.
     */
    private void dispatchAdsFreeFetchedEvent(boolean adsFreeRes) {
        Intent adsFree = new Intent("EVENT_ADS_FREE_FETCHED");
        adsFree.putExtra("adsFree", adsFreeRes);
        LocalBroadcastManager.getInstance(context).sendBroadcast(adsFree);
    }

    public boolean isChallengeGoing() {
        // True only while the current time is before allowedToJoinBy; false when no config has
        // been parsed.
        return config != null && System.currentTimeMillis() < config.allowedToJoinBy;
    }

    public boolean hasWonChallenge() {
        return status != null && status.achievedWinState;
    }

    public boolean hasTimeExpired() {
        // Only counts once the user has started (at least one pending invite or install) and has
        // an entry date; otherwise it reports not expired. Example: daysGivenToComplete 3 sets the
        // deadline at entryDate plus 259,200,000 ms.
        if (status != null && config != null && status.entryDate > 0 && hasUserStartedChallenge()) {
            long allowedUntilDate = status.entryDate + TimeUnit.MILLISECONDS.convert(config.daysGivenToComplete, TimeUnit.DAYS);
            boolean expired = allowedUntilDate <= System.currentTimeMillis();
            return expired;
        }
        return false;
    }

    private void dispatchChallengeActiveEvent() {
        Intent activeIntent = new Intent("massive_invite_active");
        LocalBroadcastManager.getInstance(context).sendBroadcast(activeIntent);
    }

    public void sendInvite(Activity activity) {
        SourceLocale currentLocale = LocaleManager.getInstance().getCurrentLocale();
        // The deep link carries this device's ID, so checkAppInvite on the receiving device can
        // detect an invite opened by its own sender.
        HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host("www.invites.example")
                .addPathSegment("invite")
                .addPathSegment(currentLocale.getSubsystem())
                .addQueryParameter("deviceId", CommonUtilities.getAndroidUniqueID(context))
                .build();
        Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.invitation_title))
                .setMessage(context.getResources().getString(R.string.invitation_message, getString(R.string.app_name)))
                .setDeepLink(Uri.parse(url.toString()))
                .setCustomImage(CommonUtilities.ResourceToUri(context, R.drawable.logo))
                .setCallToActionText(getString(R.string.install))
                .build();
        // The result returns to the activity's onActivityResult with REQUEST_INVITE.
        activity.startActivityForResult(intent, REQUEST_INVITE);
    }

    public void handleActivityResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // The IDs are posted to the server asynchronously. The local pending count is raised
            // right away without waiting for the post, and only if a status has already been
            // fetched.
            String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);
            if (ids != null) {
                for (String id : ids) {
                    LogUtils.LOGI(TAG, "onActivityResult: sent invitation " + id);
                }
                postFriendsInvited(ids);
                AnalyticsManager.log("Invite sent", EventParameter.from("Number of friends", ids.length));
                if (status != null) {
                    status.numPendingInvites += ids.length;
                }
            }
        }
    }

    private void postFriendsInvited(String[] ids) {
        final JsonObject jsonObject = CommentsManager.getBaseJsonObject();
        jsonObject.add("addInviteIds", new Gson().toJsonTree(ids));
        // Failures are only logged. Unlike install reports, sent invites are not saved for retry.
        client.postDataAsync(URL_INVITE_FRIENDS, jsonObject.toString(), new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                LogUtils.LOGI(TAG, "Error posting invite");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                LogUtils.LOGI(TAG, "Posted invite with " + jsonObject.toString());
            }
        });
    }

    private String getString(int resId) {
        return context.getString(resId);
    }

    /**
     * Unlike the config parse, the whole response is the Status object, with no success wrapper.
     * Returns null on empty input or a parse error, and in that case the previous status stays.
     */
    public Status parseInviteFriendsResponse(String jsonResponse) {
        if (!TextUtils.isEmpty(jsonResponse)) {
            try {
                Type configType = new TypeToken<Status>() {
                }.getType();
                status = new Gson().fromJson(jsonResponse, configType);
                LogUtils.LOGI(TAG, "Fetched status " + this.status);
                return status;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Asks App Invite for a pending invitation without launching its deep link (false). An install
     * is reported only when the app was opened from the Play Store and the link's deviceId differs
     * from this device's. An unparseable link, or one without deviceId, does not count as a
     * self-invite.
     */
    public void checkAppInvite(final Activity activity, GoogleApiClient googleApiClient) {
        AppInvite.AppInviteApi.getInvitation(googleApiClient, activity, false)
                .setResultCallback(
                        new ResultCallback<AppInviteInvitationResult>() {
                            @Override
                            public void onResult(@NonNull AppInviteInvitationResult result) {
                                LogUtils.LOGI(TAG, "getInvitation:onResult:" + result.getStatus());
                                if (result.getStatus().isSuccess()) {
                                    // Extract information from the intent
                                    Intent intent = result.getInvitationIntent();
                                    String deepLink = AppInviteReferral.getDeepLink(intent);
                                    String invitationId = AppInviteReferral.getInvitationId(intent);
                                    boolean fromPlayStore = AppInviteReferral.isOpenedFromPlayStore(intent);
                                    boolean selfInvite = false;

                                    HttpUrl httpUrl = HttpUrl.parse(deepLink);
                                    if (httpUrl != null) {
                                        String deviceId = HttpUrl.parse(deepLink).queryParameter("deviceId");
                                        if (CommonUtilities.getAndroidUniqueID(context).equals(deviceId)) {
                                            selfInvite = true;
                                        }
                                    }

                                    LogUtils.LOGI(TAG, " Deep link =" + deepLink);
                                    LogUtils.LOGI(TAG, " invitationId =" + invitationId);
                                    LogUtils.LOGI(TAG, " fromPlayStore =" + fromPlayStore);
                                    LogUtils.LOGI(TAG, " selfInvite =" + selfInvite);

                                    if (fromPlayStore && !selfInvite) {
                                        //installed app by invitation
                                        AnalyticsManager.log("User installed from invite");
                                        postAppInstalled(invitationId);
                                    }
                                }
                            }
                        });
    }

    /**
     * Only the latest failed invitation ID is kept under post_app_installed. A successful report
     * clears it to an empty string, which rePostFailedAppInstallRequest treats as nothing pending.
     */
    private void postAppInstalled(final String invitationId) {
        final JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("inviteId", invitationId);
        jsonObject.addProperty("deviceId", CommonUtilities.getAndroidUniqueID(context));
        client.postDataAsync(URL_INSTALLED_FROM_INVITE, jsonObject.toString(), new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                LogUtils.LOGI(TAG, "Error posting invite");
                SharedPreference.writeString("post_app_installed", invitationId);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {
                    LogUtils.LOGI(TAG, "Posted appInstalled with " + jsonObject.toString());
                    //all successful
                    SharedPreference.writeString("post_app_installed", "");
                } else {
                    LogUtils.LOGI(TAG, "Error posting invite " +response.code());
                    SharedPreference.writeString("post_app_installed", invitationId);
                }
            }
        });
    }

    /**
     * On success the active broadcast fires when joining is still open or the user's time has not
     * expired. hasTimeExpired returns false without a status, a config or a started challenge, so
     * the broadcast also goes out in those cases. The task runs on the thread pool executor.
     */
    public GetMassiveInviteStatusTask fetchConfigAndStatus(final EmptyTaskListener listener) {
        final GetMassiveInviteStatusTask task = new GetMassiveInviteStatusTask(context, new EmptyTaskListener() {
            @Override
            public void onSuccess() {
                LogUtils.LOGI(TAG, "GetMassiveInviteStatusTask");
                if (isChallengeGoing() || !hasTimeExpired()) {
                    LogUtils.LOGI(TAG, "Challenge is going or user challenge in progress,dispatching event!");
                    dispatchChallengeActiveEvent();
                }
                if (listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onError() {
                if (listener != null) {
                    listener.onError();
                }
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    public void fetchConfigAndStatus() {
        fetchConfigAndStatus(null);
    }

    public boolean hasUserStartedChallenge() {
        // Started means at least one pending invite or one obtained install. For example, 0
        // pending and 0 installs is not started.
        return status != null && (status.numPendingInvites + status.numInstallsObtained) > 0;
    }

    private void rePostFailedAppInstallRequest() {
        String inviteId = SharedPreference.readString("post_app_installed", "");
        if (!TextUtils.isEmpty(inviteId)) {
            postAppInstalled(inviteId);
        }
    }

    /**
     * In multi-language builds, the feature is unsupported when the device's foreign locale is
     * supported and the language is not ru; otherwise only English is supported. Example: lang en
     * with no foreign-locale support gives true, and lang ru gives false because ru is not
     * English. Single-language builds are always supported.
     */
    public static boolean isSupported() {
        boolean isSupported = false;
        LocaleManager localeManager = LocaleManager.getInstance();
        if (localeManager.isMultiLanguage()) {
            String lang = localeManager.getCurrentLocale().getLang();
            boolean isForeign = localeManager.isDeviceForeignLocaleSupported() && !lang.equals("ru");
            if (!isForeign) {
                isSupported = localeManager.getCurrentLocale().getLang().equals(Locale.ENGLISH.getLanguage());
            }
        } else {
            isSupported = true; // non multi lang app
        }
        return isSupported;
    }

}
