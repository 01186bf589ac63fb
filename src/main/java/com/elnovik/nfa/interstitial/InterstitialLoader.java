package com.elnovik.nfa.interstitial;

import com.elnovik.nfa.interstitial.adapters.InterstitialItem;

/**
 * Requests and shows interstitial ads; the network adapters report their load results to it.
 */
public interface InterstitialLoader {

    /**
     * Results come back through onAdRequestLoaded or onAdRequestFailed.
     */
    void requestAd();

    /**
     * Called by a network adapter with the item whose request finished.
     */
    void onAdRequestLoaded(InterstitialItem item);

    void onAdRequestFailed(InterstitialItem item);

    /**
     * Shows the loaded ad; with checkPaused it is not shown while the main screen is paused.
     */
    void showAd(boolean checkPaused);

    void onDestroy();

    void setStartTime(long startTime);
}
