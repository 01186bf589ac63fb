package com.elnovik.utilities;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;
import com.squareup.okhttp.Authenticator;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Helper class for facilitating access to IAB API.
 */
public class AdsRemovalHelper {

    /** Responses from the IAB api, if the request succeeded. */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;

    /** Response codes from the IAB api, item are already owned */
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;

    public static String TAG = AdsRemovalHelper.class.getCanonicalName();

    /** Key to get all the purchase data from the response bundle */
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";

    /** Key to get all the purchase skus from the response bundle */
    public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";

    public static final String ITEM_TYPE_INAPP = "inapp";

    /** Billing Service that this helper connects to. */
    private IInAppBillingService mService;

    /** Whether this helper is connected to the IAB Service. */
    private boolean isIABSetupDone;

    /** Identifies the ads removal sku in the IAB API */
    public static final String AD_REMOVAL_SKU = "ads_removal";

    /** This is the test sku to be used when testing purchases */
    public static final String TEST_SKU  = "android.test.purchased";

    private ServiceConnection mServiceConn;

    /**
     *  Application context
     */
    private Context mCon;

    /**
     * A listener that defines handlers for when a connection is established or when an error
     * occurs.
     */
    @Nullable
    private IABEventListener mListener;

    /**
     * Holds the information of a trial status.
     * Note: It uses the naming and the format specific to comply with the JSON Payload of
     *       the trial status web api.
     */
    public static class IABData {
        public boolean isInTrial;
        public long timeToExpiration;
        public long trialEndDate;
        public String adRemovalPrice;
        public boolean purchasedRemoval;
        public boolean isAdFree;
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("trail ").append(isInTrial).append("\n")
            .append("timeToExpiration ").append(timeToExpiration).append("\n")
            .append("trialEndDate ").append(trialEndDate).append("\n")
            .append("purchsedRemoval ").append(purchasedRemoval).append("\n")
            .append("isAdsFree ").append(isAdFree);
            return sb.toString();
        }
    }

    private long start;
    private long end;
    private IABData mData;
    private boolean isAdsFreeResponseAvailable;
    private boolean isAdsFree;

    /**
     * Set to true if this object is no longer going to be used. Will stop the service from running
     * any logic.
     */
    private boolean isDestroyed;

    /**
     * Constructor for a new IAB helper.
     * @param c - Android Activity Context
     * @param listener - Event Listener fired when this helper is done getting info from the Google app
     */
    public AdsRemovalHelper(Context c, @Nullable IABEventListener listener) {
        // Only the application context is kept, so the helper does not hold on to the Activity
        // passed in. The HTTPS client is built from the context given.
        mCon = c.getApplicationContext();
        mListener = listener;
        client = new HTTPSConnection(c);
    }

    public AdsRemovalHelper(Activity activity) {
        this(activity, null);
    }

    /**
     *
     * @param ac - Activity used for launching the IAB dialog
     */
    public void purchaseAdRemoval(Activity ac) {

        try {
            // mService is set only after bindIAB's connection callback, so this must not be called
            // before the helper is connected. 3 is the billing API version, and the same version
            // is used for every billing call here.
            Bundle buyIntentBundle = mService.getBuyIntent(3, mCon.getPackageName(), AD_REMOVAL_SKU, "inapp", null/*developerPayload*/);
            int resCode = buyIntentBundle.getInt("RESPONSE_CODE");
            if (resCode == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                if(pendingIntent != null){
                    // The buy result arrives in the activity's onActivityResult with request code
                    // 1001. The caller then has to call onAdRemovalPurchased itself.
                    ac.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
                }
            } else if (resCode == RESULT_ITEM_ALREADY_OWNED) {
                    // An owned item only logs here. No purchase flow is started and the listener
                    // is not called.
                    LogUtils.LOGW(TAG, " item already owned!" );
            }
        }
        catch (IntentSender.SendIntentException | RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asyncronous request to check ad removal status
     */
    public void checkAdRemovalStatus() {

        LogUtils.LOGI(TAG, "checkAdRemovalStatus()");

        // don't check status if user is not logged in or if IAB setup isn't done, we can' do proper checks without this info
        // this user will always see ads then
        if ( (!CommentsManager.isLoggedIn() && !CommentsManager.isLoggedInSilently()) || !isIABSetupDone) {

            LogUtils.LOGI(TAG, "Not logged in or IAB setup isn't done, skipping checkAdRemovalStatus");

        } else {

            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {

                    // A fresh IABData is used each run, so any field a failing step leaves unset
                    // keeps its Java default (false, 0 or null).
                    mData = new IABData();
                    boolean isGood = checkTrial();
                    // Compound &= always evaluates the right side, so all three checks run even
                    // after an earlier one fails.
                    isGood &= checkPurchase();
                    isGood &= checkAdsFree();
                    // start is set in bindIAB, so this time covers everything from binding up to
                    // now, not only this check.
                    end = System.currentTimeMillis();
                    LogUtils.LOGI(TAG, String.format("total checkAdRemovalStatus took %d ms", (end - start)));
                    return isGood;
                }

                @Override
                protected void onPostExecute(Boolean bool) {
                    // After unbindIAB the result is dropped: no preferences are written and no
                    // callbacks fire.
                    if(isDestroyed) {
                        return;
                    }

                    if(bool) {
                        LogUtils.LOGI(TAG, "doneQuery - " + mData.toString() );

                        // we use last ad free state to fire callback only when ads free state changed
                        lastAdsFreeState = SharedPreference.readBoolean("ads_free", mData.isAdFree);

                        SharedPreference.writeBoolean("ad_removal", mData.purchasedRemoval);
                        SharedPreference.writeBoolean("started_trial", mData.isInTrial);
                        SharedPreference.writeBoolean("ads_free", mData.isAdFree);
                        // Preferences are stored even without a listener, but the broadcasts below
                        // are sent only when one is set.
                        if (mListener == null) {
                            return;
                        }

                        mListener.onConnected();

                        if (firstTrialRequest) {
                            broadcastEvent("EVENT_IAB_TRIAL_STARTED");
                        }

                        if (lastAdsFreeState != mData.isAdFree) {
                            broadcastEvent("EVENT_ADSFREE_CHANGED");
                        }

                    } else {
                        if (mListener != null) {
                            mListener.onError(IABHELPER_ERROR);
                        }
                    }
                    // This runs for both outcomes. After a failure it holds whatever the earlier
                    // steps left in mData.
                    lastAdsFreeState = mData.isAdFree;
                    super.onPostExecute(bool);
                }
            } .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    private final HTTPSConnection client;

    private boolean checkAdsFree() {
        boolean good = true;
        // A value pushed through setIsAdsFree replaces the server request for the rest of this
        // helper's life, because the flag is only ever set to true.
        if (isAdsFreeResponseAvailable) {
            mData.isAdFree = isAdsFree;
            return good;
        }

        try {
            String url = UserProfileManager.URL_PERSONAL_ENG;
            Response response = client.post(url, CommentsManager.getBaseJsonObject().toString());
            if (response.isSuccessful()) {
                String body = response.body().string();
                JsonParser parser = new JsonParser();
                JsonObject jobj = parser.parse(body).getAsJsonObject();
                // A missing "success" field, a body that is not JSON, or a network error lands in
                // the catch block and counts as a failed check. A missing "adsFree" field counts
                // as false.
                if (jobj.get("success").getAsBoolean()) {
                    boolean isAfree = false;
                    if (jobj.has("adsFree")) {
                        isAfree = jobj.get("adsFree").getAsBoolean();
                    }
                    mData.isAdFree = isAfree;
                    good = true;
                } else {
                    good = false;
                }
            } else {
                good = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            good = false;
        }
        return good;
    }


    public static boolean onTrial() {
        // This is the value cached by checkTrial. It is false until one trial request has
        // succeeded.
        return SharedPreference.readBoolean("on_trial", false);
    }

    public boolean showAds() {
        if (mData != null) {
            LogUtils.LOGI(TAG, "showAds() " + mData.toString());
        }
        // Ads are shown only once status data exists and none of trial, purchase or ads-free
        // applies. While mData is null this returns false.
        return !(mData == null || mData.isInTrial || mData.purchasedRemoval || mData.isAdFree);

    }

    /**
     * The first placeholder takes the device id and the second takes the product id from
     * getProductId, in that order.
     */
    private String URL_FMT = "https://iap.example/api/android/check_trial/%1s/%2s";

    public boolean purchasedAdRemoval() {
        return mData != null && mData.purchasedRemoval;
    }

    public String getDeviceId() {
        return Settings.Secure.getString(mCon.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getProductId() {
        // For example, package "com.a.app" gives "com.a.app.ads". This id is sent to the trial API
        // and is separate from AD_REMOVAL_SKU.
        return mCon.getPackageName().concat(".ads");
    }

    /** Return a boolean on whether this user has started their trial period. */
    public boolean startedTrial() {
        return SharedPreference.readBoolean("started_trial", false);
    }

    /**
     * Ask the trial web service whether this user is still in a trial period.
     */
    private boolean checkTrial() {
        boolean isGood = true;
        // The trial API is called only when a trial was started and either the cached on_trial
        // flag is true or beginTrial has just run.
        if(!startedTrial()) {
            // don't make network request, haven't started trial
            mData.isInTrial = false;
        } else if(!onTrial() && !firstTrialRequest) {
            // don't have to make another request, haven't started trial, interrupted trial
            mData.isInTrial = false;
        } else {
                String url = String.format(URL_FMT, getDeviceId(), getProductId());
                /* Ask the trial web API about the trial status */
            OkHttpClient client = new OkHttpClient();
                // OkHttp calls authenticate only after the server answers with an authentication
                // challenge. The request is then retried with Basic credentials.
                client.setAuthenticator(new Authenticator() {
                    @Override
                    public Request authenticate(Proxy proxy, Response response) throws IOException {
                        String credential = Credentials.basic("USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER");
                        return response.request().newBuilder().header("Authorization", credential).build();
                    }

                    @Override
                    public Request authenticateProxy(Proxy proxy, Response response) throws IOException {
                        // Returning null means a proxy authentication challenge is not answered.
                        return null;
                    }
                });

                Request request = new Request.Builder().url(url).build();
                    try {
                        Response response = client.newCall(request).execute();
                        // Returning here leaves the cached on_trial value unchanged.
                        if(!response.isSuccessful()) {
                            // something happened (e.g., internet disconnected)
                            return false;

                        }

                        Gson gson = new Gson();
                        String body = response.body().string();
                        // Gson maps the JSON fields onto IABData by field name, so renaming those
                        // fields changes what is parsed.
                        IABData newData = gson.fromJson(body, IABData.class);
                        mData.isInTrial = newData.isInTrial;
                        mData.timeToExpiration = newData.timeToExpiration;
                        mData.trialEndDate = newData.trialEndDate;
                        long now = System.currentTimeMillis();
                        // trialEndDate is compared with System.currentTimeMillis, so it is read as
                        // epoch milliseconds. Once that time has passed, the server's isInTrial is
                        // overridden to false.
                        if (now >= mData.trialEndDate) {
                            mData.isInTrial = false;
                        }
                        SharedPreference.writeBoolean("on_trial", mData.isInTrial);// we cache the value

                    } catch (Exception e) {
                        e.printStackTrace();
                        isGood = false;
                    }
            }
        return isGood;
    }
    public void consumePurchase() {
        try {
            // Only the first page of owned items is read, because the continuation token is null.
            Bundle returnBundle = mService.getPurchases(3, mCon.getPackageName(), ITEM_TYPE_INAPP, null /*continuationToken*/);
            int response = returnBundle.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> purchaseDataList = returnBundle.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                if(purchaseDataList != null && !purchaseDataList.isEmpty() ) {
                    // Every owned in-app purchase is consumed, not only the ads removal SKU.
                    // Entries without a purchaseToken are skipped.
                    for (String purchaseData : purchaseDataList) {
                        try {
                            JSONObject jsonObj = new JSONObject(purchaseData);
                            String inAppPurchaseToken = jsonObj.getString("purchaseToken");
                            mService.consumePurchase(3, mCon.getPackageName(), inAppPurchaseToken);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // The refresh runs even when the billing call failed.
        checkAdRemovalStatus(); // refresh the data
    }

    /**
     * Ask the Android Billing service for the owned purchases and the current price
     * of the ads removal item. Both pieces of info get stored in mData.
     */
    private boolean checkPurchase() {
        boolean isGood = true;
        try {
            Bundle ownedItems = mService.getPurchases(3, mCon.getPackageName(), ITEM_TYPE_INAPP, null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            // A non-OK billing response still leaves isGood true, with purchasedRemoval at its
            // default false.
            if(response == BILLING_RESPONSE_RESULT_OK) {
                /* We have a result we can parse! */
                /* Check for the product */
                ArrayList<String> skuz = new ArrayList<>();
                skuz.add(AdsRemovalHelper.AD_REMOVAL_SKU);
                Bundle query = new Bundle();
                query.putStringArrayList("ITEM_ID_LIST", skuz);
                Bundle skuDetails = mService.getSkuDetails(3, mCon.getPackageName(), ITEM_TYPE_INAPP, query);
                // The price lookup is best effort. If it fails, adRemovalPrice stays null and
                // getAdsRemovalPrice returns "".
                if(skuDetails.getInt("RESPONSE_CODE") == BILLING_RESPONSE_RESULT_OK) {
                    ArrayList<String> response_list = skuDetails.getStringArrayList("DETAILS_LIST");
                    if(response_list != null) {
                        for (String thisResponse : response_list) {
                            JSONObject object = new JSONObject(thisResponse);
                            String sku = object.getString("productId");
                            String price = object.getString("price");
                            if (sku.equals(AdsRemovalHelper.AD_REMOVAL_SKU)) {
                                mData.adRemovalPrice = price;
                            }
                        }
                    }
                }
                /* End price lookup */

                ArrayList<String> ownedSkus = ownedItems.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
                if(ownedSkus != null && !ownedSkus.isEmpty()) {
                    // purchasedRemoval is only ever set to true in this loop. Without a matching
                    // SKU it stays at the default false of the fresh IABData.
                    for (int i = 0; i < ownedSkus.size(); i++) {
                        String sku = ownedSkus.get(i);
                        if (!TextUtils.isEmpty(sku)) {
                            if (sku.equals(AdsRemovalHelper.AD_REMOVAL_SKU)) {
                                mData.purchasedRemoval = true;
                            }
                        }
                    }
                } else {// we have zero purchases from the server so we can't have purchased removal from IAB
                    mData.purchasedRemoval = false;
                }
            }
        } catch (Exception e) {
            // Any failure here, including bad JSON in the details list, marks the whole status
            // check as failed. mData may already be partly filled.
            isGood = false;
        }


        return isGood;
    }

    /** Whether this is the first time a trial is being requested */
    private boolean firstTrialRequest;

    /** Called immediately after te user chooses to start a trial */
    public void beginTrial() {
        // The preference must be written before the check, because checkTrial reads startedTrial()
        // to decide whether to query.
        SharedPreference.writeBoolean("started_trial", true);
        // This flag lets checkTrial query the server even though the cached on_trial flag is still
        // false.
        firstTrialRequest = true;
        checkAdRemovalStatus();
    }

    /**
     * If the user wants to know the end date of their trial, call this method.
     * @return trial end date in millis
     */
    public long getTrialEndDate() {
        // mData is null until a status check has started, so this throws if called earlier.
        return mData.trialEndDate;
    }

    // get the price of the ads removal SKU
    public String getAdsRemovalPrice() {
        return mData != null && mData.adRemovalPrice != null ? mData.adRemovalPrice : "";
    }


    /** Callback after a the user has decided to pay to remove ads */
    public void onAdRemovalPurchased() {
        // The check runs in the background, so the broadcast and revenue log below go out before
        // the refreshed status is loaded.
        checkAdRemovalStatus();
        broadcastEvent("EVENT_AD_REMOVAL_PURCHASED");
        AnalyticsManager.logRevenue(AD_REMOVAL_SKU, getAdsRemovalPrice());
    }

    /**
     *
     * @return true if we can show ads based on IAB values,
     * without making a request (using cached values)
     */
    public static boolean canShowAdsCached() {

        boolean onTrial = onTrial();
        boolean adsFree = SharedPreference.readBoolean("ads_free", false);
        // The default of true means that with no stored result this returns false: no ads are
        // shown until a check has written the flag.
        boolean purchasedAdRemoval = SharedPreference.readBoolean("ad_removal", true);

        Log.i(TAG, String.format("canShowAdsCached: [onTrial %b,AdsFree %b,Purchased %b]", onTrial, adsFree, purchasedAdRemoval));

        return !(onTrial || adsFree || purchasedAdRemoval);
    }

    /**
     * Call this to have the helper bind to the Android MarketPlace Service.
     * The listener passed in the constructor will fire when the service is connected.
     */
    public void bindIAB() {

        start = System.currentTimeMillis();

        // Setup is one-shot. A second call, or a call after unbindIAB, throws.
        if(isDestroyed || isIABSetupDone) {
            throw new IllegalStateException("IAB helper is already set up or destryoed");
        }
        LogUtils.LOGI(TAG, "Starting in-app billing setup.");

        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                LogUtils.LOGI(TAG, "Billing service disconnected.");
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Connections that complete after unbindIAB are ignored.
                if(isDestroyed) {
                    return;
                }
                LogUtils.LOGI(TAG, "Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(service);
                String packageName = mCon.getPackageName();
                try {
                    int response = mService.isBillingSupported(3, packageName, "inapp");
                    if(response != BILLING_RESPONSE_RESULT_OK) {
                        if(mListener != null) {
                            mListener.onError(IABHELPER_ERROR);
                        }
                        return;
                    }
                } catch(RemoteException e) {
                    if(mListener != null) {
                        mListener.onError(IABHELPER_ERROR);
                    }
                    e.printStackTrace();
                    return;
                }

                // Without a listener, isIABSetupDone stays false, so checkAdRemovalStatus will
                // skip its work for this helper.
                if(mListener != null) {
                    isIABSetupDone = true;
                    end = System.currentTimeMillis();
                    LogUtils.LOGI(TAG, String.format("binding took %d ms", (end - start)));

                    // We are now ready to go, notify anyone waiting on this
                    checkAdRemovalStatus();
                }
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Limiting the intent to the Play Store package means only that app's billing service can
        // answer the bind.
        serviceIntent.setPackage("com.android.vending");
        List<ResolveInfo> mResolveInfo = mCon.getPackageManager().queryIntentServices(serviceIntent, 0);
        // When no billing service is installed, the error is reported and no bind is attempted.
        if(mResolveInfo == null || mResolveInfo.isEmpty()) {
            if(mListener != null) {
                mListener.onError(IABHELPER_ERROR);
            }
            return;
        }
        mCon.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Call this to have the helper unbind from the Android MarketPlace Service.
     * This method must be called. If it's not, the service will keep running in the
     * background.
     */
    public void unbindIAB() {
        if (mServiceConn != null) {
            LogUtils.LOGI(TAG, "Unbinding from service.");
            // unbindService is called only when the connection had completed, since mService is
            // set only then.
            if (mCon != null && mService != null) {
                mCon.unbindService(mServiceConn);
            }
        }

        // Pending callbacks and background results check this flag and stop, and bindIAB refuses
        // to run again.
        isDestroyed = true;
        isIABSetupDone = false;
        mListener = null;
    }

    /**
     * A listener that defines handlers for when this helper connects to the remote Android
     * MarketPlace Service and finishes loading data about the user.
     */
    public interface IABEventListener {
        public void onConnected();
        public void onError(int errorCode);
    }

    /** This is the code for when this helper in connected to the remote IAB Service. */
    public static final int IABHELPER_OK = 1000;

    /** This is the code for when this helper encounters an error. */
    public static final int IABHELPER_ERROR = -1000;

    private void broadcastEvent(String event) {
        Intent i = new Intent(event);
        // This is a local broadcast, so only receivers in this process see it. The intent action
        // is the event name.
        LocalBroadcastManager.getInstance(mCon).sendBroadcast(i);
    }

    /**
     * Sets the is ads free value give by the server
     * @param isAdsFree - indicated whether the workflow has bought, subscribed or owns anything that awards ads free benefit
     */
    public void setIsAdsFree(boolean isAdsFree) {
        LogUtils.LOGD(TAG, "Setting isAdsFree =" + isAdsFree);
        // From now on checkAdsFree uses this value instead of asking the server.
        isAdsFreeResponseAvailable = true;
        this.isAdsFree = isAdsFree;
    }


    private boolean lastAdsFreeState;

}
