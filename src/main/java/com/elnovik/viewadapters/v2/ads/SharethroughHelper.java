/*
 * Shares one Sharethrough instance among adapters waiting for ads, queuing them and handing out
 * ads in arrival order. The SDK's new-ads callback sets hasAds and posts recurringChecker, which
 * serves queued listeners while ads are ready and repeats every five seconds while any still wait.
 * A no-ads callback, or a checker run without ads, fails and clears the whole queue.
 * addPendingListener serves or queues a caller and restarts fetching after a no-ads result, and
 * onDestroy detaches the SDK callbacks and drops the instance.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Handler;

import com.sharethrough.sdk.Sharethrough;

import java.util.ArrayList;

import static com.elnovik.utilities.LogUtils.LOGI;
import static com.elnovik.utilities.LogUtils.LOGW;

public class SharethroughHelper {
    String TAG = getClass().getCanonicalName();
    private Sharethrough sharethrough;
    private ArrayList<SharethroughAdListener> listeners;
    /**
     * Created with no looper argument, so it uses the looper of the thread that builds the helper,
     * and the checker and dispatches run there.
     */
    private Handler mHandler;

    private static long RE_CHECK_TIME = 5 * 1000;
    /**
     * Set by the new-ads callback and recomputed after each dispatch from the count of ready ads.
     */
    private boolean hasAds;

    private Runnable recurringChecker = new Runnable() {

        @Override
        public void run() {
            LOGI(TAG, "recurringChecker");
            if (hasAds) {
                dispatchLoaded();
                // Reposts only while listeners still wait; for example, three queued listeners and
                // two ready ads leave one waiting and schedule another check in 5 s.
                if (!listeners.isEmpty()) {
                    mHandler.postDelayed(this, RE_CHECK_TIME);
                }
            } else {
                dispatchFailed();
            }
        }
    };
    /**
     * Starts true and is cleared when the SDK reports no ads, so the next addPendingListener
     * triggers one fetch.
     */
    private boolean inRequestForMoreAds = true;

    public SharethroughHelper(Context applicationContext, String placementId, final boolean directSellToggle) {
        sharethrough = new Sharethrough(applicationContext, placementId, directSellToggle);
        init();
    }

    private void init() {
        mHandler = new Handler();
        listeners = new ArrayList<>();
        sharethrough.setOnStatusChangeListener(new Sharethrough.OnStatusChangeListener() {
            @Override
            public void newAdsToShow() {
                LOGI(TAG, "newAdstoSHow");
                hasAds = true;
                mHandler.post(recurringChecker);
            }

            @Override
            public void noAdsToShow() {
                LOGI(TAG, "NO ADS TO SHOW");
                inRequestForMoreAds = false;
                dispatchFailed();
            }
        });
    }

    private void dispatchFailed() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onAdFailed();
        }

        LOGI(TAG, "dispatchFailed");

        // Any scheduled check is cancelled because the queue it would serve is emptied.
        mHandler.removeCallbacks(recurringChecker);
        listeners.clear();
    }

    private void dispatchLoaded() {

        LOGI(TAG, "dispatchLoaded");

        if (sharethrough == null) {
            LOGW(TAG, "Sharethrough is null!");
            return;
        }

        // Listeners are served first in, first out, one per ready ad.
        while (hasAds && !listeners.isEmpty() && sharethrough.getNumberOfAdsReadyToShow() > 0) {
            LOGI(TAG, "dispatchLoaded - filled");
            listeners.remove(0).onAdLoaded(sharethrough);
        }

        hasAds = sharethrough.getNumberOfAdsReadyToShow() > 0;

        LOGI(TAG, "dispatchLoaded - hasAds - " + hasAds);

        // Asks for more ads only while someone is still waiting.
        if (!hasAds && !listeners.isEmpty()) {
            LOGI(TAG, "dispatchLoaded - requesting for more ads");
            sharethrough.fetchAdsIfReadyForMore();
        }
    }

    public void addPendingListener(SharethroughAdListener listener) {

        if (sharethrough == null) {
            LOGW(TAG, "Sharethrough is null!");
            return;
        }

        LOGI(TAG, "addPendingListener");
        if ((hasAds && sharethrough.getNumberOfAdsReadyToShow() > 0)) {
            LOGI(TAG, "addPendingListener - onAdLoaded");
            listener.onAdLoaded(sharethrough);
        } else {
            LOGI(TAG, "addPendingListener - adding to listener since no ad is ready");
            listeners.add(listener);
        }

        if (!inRequestForMoreAds) {
            LOGI(TAG, "addPendingListener - requesting for more ads");
            inRequestForMoreAds = true;
            sharethrough.fetchAdsIfReadyForMore();
        }

        if (!listeners.isEmpty()) {
            // Removing every pending message and reposting moves the next check to 5 s after the
            // latest add.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(recurringChecker, RE_CHECK_TIME);
        }
    }

    public void onDestroy() {
        listeners.clear();
        mHandler.removeCallbacks(recurringChecker);
        // No-op callbacks keep late SDK status events from dispatching after destroy.
        sharethrough.setOnStatusChangeListener(new Sharethrough.OnStatusChangeListener() {
            @Override
            public void newAdsToShow() {

            }

            @Override
            public void noAdsToShow() {

            }
        });
        // Later addPendingListener and dispatchLoaded calls see null and only log a warning.
        sharethrough = null;
    }

    public Sharethrough getSharethrough() {
        // Returns null after onDestroy.
        return sharethrough;
    }

    public void removePendingListener(NativeSharethroughBaseAdsAdapter listener) {
        // Compares with equals and does nothing when the listener is not queued.
        listeners.remove(listener);
    }

    public interface SharethroughAdListener {
        void onAdLoaded(Sharethrough sharethrough);

        void onAdFailed();
    }
}
