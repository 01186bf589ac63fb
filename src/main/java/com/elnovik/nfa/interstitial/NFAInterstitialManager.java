/*
 * Runs a waterfall of interstitial networks fetched through ConfigFetcher, trying them in turn
 * until one loads. The constructor starts an async fetch and registers for activity lifecycle
 * callbacks. onFetched builds one InterstitialItem per network in response order, sets up the cap
 * limiter and makes the first request. Loads and failures return through onAdRequestLoaded and
 * onAdRequestFailed, which show the ad or step mCurrentItemIndex round-robin, posting work to a
 * main-looper Handler. MainActivity lifecycle events set isPaused, start or stop the loaded item
 * and clear pending posts.
 */
package com.elnovik.nfa.interstitial;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.elnovik.MainActivity;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.nfa.CapLimit;
import com.elnovik.nfa.CapLimiter;
import com.elnovik.nfa.ConfigFetcher;
import com.elnovik.nfa.NFAResponse;
import com.elnovik.nfa.Network;
import com.elnovik.nfa.interstitial.adapters.InterstitialItem;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;

import java.util.ArrayList;
import java.util.List;

public class NFAInterstitialManager implements InterstitialLoader, Application.ActivityLifecycleCallbacks {

    private static long NO_FILL_RETRY = 10 * 1000;//in millis

    /**
     * Items in the config's network order; mCurrentItemIndex points at the one requestAd asks
     * next.
     */
    private List<InterstitialItem> mList;
    private int mCurrentItemIndex;
    private InterstitialItem mInterstitialItem;
    /**
     * Stays false until the config arrives, so requestAd does nothing before then apart from
     * stamping requestStart, and the cap limiter is never read while still null.
     */
    private boolean mAfterInit;
    private Context mCon;
    private CapLimiter mAdUnitCapLimiter;
    private long requestStart;
    private long requestEnd;
    private Handler mHandler;
    private boolean isPaused;

    public NFAInterstitialManager(Context context) {
        this.mCon = context;
        this.mList = new ArrayList<>();
        mHandler = new Handler(Looper.getMainLooper());
        ConfigFetcher configFetcher = new ConfigFetcher(context);
        configFetcher.fetchConfig(ConfigFetcher.INTERSTITIAL, new ConfigFetcher.onConfigFetchedListener() {
            @Override
            public void onFetched(NFAResponse response) {

                    // mCon is cast to Activity, so the constructor needs an Activity context;
                    // nothing is set up if that activity has been destroyed by the time the config
                    // arrives.
                    if (!CommonUtilities.isActivityDestroyed((Activity) mCon)) {

                        mAfterInit = true;

                        List<Network> networks = response.getNetworks();

                        for (Network n : networks) {
                            InterstitialItem item = InterstitialItem.InterstitialItemFactory.getInterstitialItem(mCon, NFAInterstitialManager.this, n);
                            mList.add(item);
                        }

                        CapLimit capLimit = response.getCapLimit();

                        // A response with no cap limit falls back to CapLimit(1, 1), the same
                        // value the DFP manager uses.
                        if (capLimit == null)
                            capLimit = new CapLimit(1, 1);

                        mAdUnitCapLimiter = new CapLimiter(ElnoVikApplication.getDFPInterstitialUnitID(), capLimit);

                        requestAd();

                    }
            }

            @Override
            public void onError() {
                // On fetch failure no items are built, and a local broadcast announces the change.
                Intent intent = new Intent("EVENT_INTERSTITIAL_LOADER_CHANGE");
                LocalBroadcastManager.getInstance(mCon).sendBroadcast(intent);
            }
        });
        ElnoVikApplication.getinstance().registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void requestAd() {
        // The start is stamped on the first call even before the config arrives, so the measured
        // load time includes the fetch.
        if(requestStart == 0){
            requestStart = System.currentTimeMillis();
        }
        if (mAfterInit && !mList.isEmpty()) {
            if (mAdUnitCapLimiter.hasReachedCap()) {
                LogUtils.LOGI(LogUtils.TAG_MONETIZATION, "Reached interstitial caplimit, won't request for ad");
            } else {
                InterstitialItem item = mList.get(mCurrentItemIndex);
                // If the current item cannot show, no request is made and nothing moves the index
                // on.
                if (item.canShowAd()) {
                    if(item.getNetwork() != null){
                        LogUtils.LOGI(LogUtils.TAG_MONETIZATION, "Requesting interstitial ad from " + item.getNetwork().getNetworkName());
                    }
                    item.requestAd();
                }
            }
        }
    }

    @Override
    public void onAdRequestLoaded(InterstitialItem item) {
        LogUtils.LOGI(LogUtils.TAG_MONETIZATION, "Loaded interstitial ad from " + item.getNetwork().getNetworkName());
        requestEnd = System.currentTimeMillis();
        mInterstitialItem = item;
        // Shows at once only when the whole wait from requestStart is under three seconds and
        // MainActivity is not paused; otherwise the item is kept for a later showAd call. The show
        // is posted to the main-looper handler.
        if(getTotalRequestTime() < 3 && !isPaused ){
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    showAd(true);
                }
            });
        }
    }

    @Override
    public void showAd(boolean pauseEnforced) {
        // With pauseEnforced false a caller can show the ad even while MainActivity is paused.
        if(pauseEnforced && isPaused){
            LogUtils.LOGI(LogUtils.TAG_MONETIZATION,"Tried to show interstitial while is paused");
        } else if (mInterstitialItem != null && mInterstitialItem.canShowAd() && !mAdUnitCapLimiter.hasReachedCap()) {
            // The opportunity event is logged whenever these checks pass, with NONE when the
            // item's showAd returns false; the impression, revenue and cap count are recorded only
            // when the show succeeds.
            String filledBy = "NONE";
            if(mInterstitialItem.showAd()){
                filledBy = mInterstitialItem.getNetwork().getNetworkName();
                mAdUnitCapLimiter.recordImpression();
                LogUtils.LOGI(LogUtils.TAG_MONETIZATION, "Showing interstitial");
                AnalyticsManager.log("Ad impression",
                        EventParameter.from("Type", "NFA interstitial"),
                        EventParameter.from("Placement","Session-start"),
                        EventParameter.from("Server", "NFA"),
                        EventParameter.from("Ad network name", mInterstitialItem.getNetwork().getNetworkName()));
                AnalyticsManager.logRevenue("Ad impression","0.003");
            }
            AnalyticsManager.log("Ad Impression Opportunity",
                    EventParameter.from("Type", "interstitial"),
                    EventParameter.from("Filled By", filledBy));
        }
    }

    @Override
    public void onAdRequestFailed(InterstitialItem item) {
        //we get back to the first item when every network failed, so wait before retrying
        // Advances round-robin. Retries run immediately unless the index wraps back onto the first
        // item, then it waits NO_FILL_RETRY. The log line prints this delay in milliseconds,
        // though it says seconds.
        mCurrentItemIndex = (mCurrentItemIndex + 1) % mList.size();

        // With three networks, failures move the index from 0 to 1 and from 1 to 2 with no delay,
        // then from 2 to 0 with a 10000 ms delay.
        long timeToNextCall = 0;
        if(mCurrentItemIndex == 0){
            timeToNextCall = NO_FILL_RETRY;
        }
        LogUtils.LOGI(LogUtils.TAG_MONETIZATION, "Failed to load interstitial ad from " + item.getNetwork().getNetworkName() + " requesting new one in " + timeToNextCall + " seconds");
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestAd();
            }
        }, timeToNextCall);
    }

    @Override
    public void onDestroy() {
        ElnoVikApplication.getinstance().unregisterActivityLifecycleCallbacks(this);
        mHandler.removeCallbacksAndMessages(null);
        // The loaded item is skipped in the loop and destroyed afterwards, so it gets a single
        // destroy call whether or not it is also in mList.
        for (InterstitialItem item : mList) {
            if (item != mInterstitialItem) {
                item.destroy();
            }
        }
        if(mInterstitialItem!=null){
            mInterstitialItem.destroy();
        }
    }

    @Override
    public void setStartTime(long startTime) {
        requestStart = startTime;
    }

    /**
     * Logs and returns the seconds between requestStart and requestEnd.
     */
    private double getTotalRequestTime(){
        double totalSec = (requestEnd - requestStart) / (double) 1000;
        LogUtils.LOGI(LogUtils.TAG_MONETIZATION,"Total request time " + totalSec);
        return totalSec;
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Only MainActivity's start and stop are passed on to the loaded item.
        if(isMainActivity(activity) && mInterstitialItem != null){
            mInterstitialItem.start();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (isMainActivity(activity)) {
            isPaused = false;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (isMainActivity(activity)) {
            isPaused = true;
        }
        SharedPreference.writeString("last_activity_paused",
                activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if(isMainActivity(activity) && mInterstitialItem != null){
            mInterstitialItem.stop();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // MainActivity being destroyed cancels pending retries and show posts on the shared
        // main-thread handler.
        if (isMainActivity(activity)) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    private boolean isMainActivity(Activity activity){
        return activity instanceof MainActivity;
    }
}
