/*
 * Loads one interstitial through InterstitialDFPAdapter, which gets this manager as its listener,
 * and shows it under a cap limiter keyed by the DFP interstitial unit id. The constructor starts a
 * request at once. onAdRequestLoaded keeps the loaded item and shows it straight away only if
 * loading took under three seconds and MainActivity is not paused; otherwise showAd must be called
 * later. The activity callbacks track whether MainActivity is paused.
 */
package com.elnovik.nfa.interstitial;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.elnovik.MainActivity;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.nfa.CapLimit;
import com.elnovik.nfa.CapLimiter;
import com.elnovik.nfa.interstitial.adapters.InterstitialDFPAdapter;
import com.elnovik.nfa.interstitial.adapters.InterstitialItem;
import com.elnovik.utilities.SharedPreference;

public class DFPInterstitialManager implements InterstitialLoader, Application.ActivityLifecycleCallbacks {

    private InterstitialDFPAdapter interstitialDFPAdapter;
    private InterstitialItem mInterstitialItem;
    private CapLimiter mAdUnitCapLimiter;
    /**
     * Millisecond timestamps; a requestStart of 0 means unset, and setStartTime can overwrite it.
     */
    private long requestStart;
    private long requestEnd;
    private boolean isPaused;


    public DFPInterstitialManager(Context context) {
        interstitialDFPAdapter = new InterstitialDFPAdapter(context,this);
        CapLimit cap = new CapLimit(1,1);
        mAdUnitCapLimiter = new CapLimiter(ElnoVikApplication.getDFPInterstitialUnitID(), cap);
        requestAd();
    }

    @Override
    public void requestAd() {
        if(interstitialDFPAdapter.canShowAd()){
            // Only the first request stamps the start, so later requests are timed from the first
            // one.
            if(requestStart == 0){
                requestStart = System.currentTimeMillis();
            }
            interstitialDFPAdapter.requestAd();
        }
    }

    @Override
    public void onAdRequestLoaded(InterstitialItem item) {
        requestEnd = System.currentTimeMillis();
        mInterstitialItem = item;
        if(getTotalRequestTime()<3 && !isPaused){
            showAd(true);
        }
    }

    @Override
    public void showAd(boolean checkPaused) {
        // With checkPaused false the pause state is ignored. Because of short-circuit order, the
        // item's showAd runs only when every earlier check passes, and an impression is recorded
        // only when it returns true.
        if( (!isPaused || !checkPaused) && mInterstitialItem != null && mInterstitialItem.canShowAd() && !mAdUnitCapLimiter.hasReachedCap()
                && mInterstitialItem.showAd()){
            AnalyticsManager.log("Ad impression",
                    EventParameter.from("Type", "DFP interstitial"),
                    EventParameter.from("Placement","Session-start"),
                    EventParameter.from("Server", "DFP"),
                    EventParameter.from("Ad network name", "DFP"));
            mAdUnitCapLimiter.recordImpression();
        }
    }

    @Override
    public void onAdRequestFailed(InterstitialItem item) {

    }


    @Override
    public void onDestroy() {
        ElnoVikApplication.getinstance().unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    public void setStartTime(long startTime) {
        requestStart = startTime;
    }

    private double getTotalRequestTime(){
        // Elapsed seconds, for example 1500 ms gives 1.5.
        return (requestEnd - requestStart) / (double) 1000;
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity instanceof MainActivity) {
            isPaused = false;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity instanceof MainActivity) {
            isPaused = true;
        }
        // The simple name of every paused activity is stored, not just MainActivity's.
        SharedPreference.writeString("last_activity_paused",
                activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
