/*
 * Adapts a Facebook Audience Network interstitial, with the adapter acting as its own listener.
 * Load success and errors go to the loader, and the first display logs a one-time analytics event.
 * showAd counts an impression only when the SDK reports that the show succeeded. destroy releases
 * the SDK ad and drops the listener and loader, after which showAd returns false.
 */
package com.elnovik.nfa.interstitial.adapters;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.nfa.Network;
import com.elnovik.nfa.interstitial.InterstitialLoader;
import com.elnovik.utilities.LogUtils;

/**
 * Implementation of the {@link com.elnovik.nfa.interstitial.adapters.InterstitialItem}
 * class for Facebook network, see {@link com.elnovik.nfa.interstitial.adapters.InterstitialItem}
 * for details
 */
public class InterstitialFacebookAdapter extends InterstitialItem<InterstitialAd> implements InterstitialAdListener {
	/**
	 * Set on the first onInterstitialDisplayed, so the "Ad impression guaranteed" event is logged
	 * at most once per adapter instance, even if the ad is displayed again.
	 */
	private boolean impressionLogged;

	public InterstitialFacebookAdapter(Context context, InterstitialLoader loader, Network network) {
		super(loader, network);
		ad = new InterstitialAd(context, network.getCustomFields().getPlacementID());
		// Set a listener to get notified on changes or when the user interact with the ad.
		ad.setAdListener(this);
	}

	@Override
	public void onInterstitialDisplayed(Ad ad) {
		LogUtils.LOGV(LogUtils.TAG_MONETIZATION, "Facebook interstitial displayed");

		if (!impressionLogged) {
			impressionLogged = true;
			AnalyticsManager.log("Ad impression guaranteed", EventParameter.from("Ad network name", "Facebook"), EventParameter.from("Type", "Interstitial"));
		}
	}

	@Override
	public void onInterstitialDismissed(Ad ad) {
		LogUtils.LOGV(LogUtils.TAG_MONETIZATION, "Facebook interstitial dismissed");
	}

	@Override
	public void onError(Ad ad, AdError adError) {
		// The AdError details are dropped; the loader sees every error as a failed request.
		mLoader.onAdRequestFailed(this);
	}

	@Override
	public void onAdLoaded(Ad ad) {
		mLoader.onAdRequestLoaded(this);
	}

	@Override
	public void onAdClicked(Ad ad) {
		// Not needed
	}

	@Override
	public void requestAd() {
		ad.loadAd();
	}

	@Override
	public boolean showAd() {
		boolean status = false;
		if (ad != null && ad.isAdLoaded()) {
			// The boolean returned by show decides both the result and whether the cap records an
			// impression, so a refused show is not counted.
			status = ad.show();
			if (status) {
				mNetworkCapLimiter.recordImpression();
			}
		}
		return status;
	}

	@Override
	public void destroy() {
		if (ad != null) {
			// The SDK ad is destroyed first, and the listener is detached while ad is still
			// non-null.
			ad.destroy();
			ad.setAdListener(null);
			mLoader = null;
		}
		ad = null;
	}

	@Override
	public void stop() {
		// Not needed
	}

	@Override
	public void start() {
		// Not needed
	}
}
