/*
 * Adapts an Inneractive interstitial view, with the adapter serving as its listener. requestAd
 * loads the ad, and the loaded and failed callbacks report the outcome to the loader. The first
 * shown callback logs a one-time analytics impression. showAd records a cap impression only when
 * the SDK's showAd returns true. destroy releases the view, detaches the listener and drops the
 * loader.
 */
package com.elnovik.nfa.interstitial.adapters;

import android.content.Context;

import com.inneractive.api.ads.sdk.InneractiveAdView;
import com.inneractive.api.ads.sdk.InneractiveErrorCode;
import com.inneractive.api.ads.sdk.InneractiveInterstitialView;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.nfa.Network;
import com.elnovik.nfa.interstitial.InterstitialLoader;
import com.elnovik.utilities.LogUtils;

public class InterstitialInneractiveAdapter extends InterstitialItem<InneractiveInterstitialView> implements InneractiveInterstitialView.InneractiveInterstitialAdListener {
	/**
	 * Set on the first inneractiveInterstitialShown, so the analytics impression is logged once
	 * per adapter even if the view is shown repeatedly.
	 */
	private boolean impressionLogged;

	public InterstitialInneractiveAdapter(Context context, InterstitialLoader loader, Network network) {
		super(loader, network);
		ad = new InneractiveInterstitialView(context, network.getCustomFields().getPlacementID());
		ad.setInterstitialAdListener(this);
	}

	@Override
	public void requestAd() {
		ad.loadAd();
	}

	@Override
	public boolean showAd() {
		boolean status = false;
		// The null check makes showAd return false after destroy has cleared ad.
		if (ad != null && ad.isReady()) {
			// A show that the SDK refuses returns false and leaves the cap count unchanged.
			status = ad.showAd();
			if (status) {
				mNetworkCapLimiter.recordImpression();
			}
		}
		return status;
	}

	@Override
	public void destroy() {
		if (ad != null) {
			// The view is destroyed and its listener removed before ad is set to null, so later
			// callbacks cannot reach the cleared mLoader.
			ad.destroy();
			ad.setInterstitialAdListener(null);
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

	@Override
	public void inneractiveInterstitialLoaded(InneractiveInterstitialView inneractiveInterstitialView) {
		mLoader.onAdRequestLoaded(this);
	}

	@Override
	public void inneractiveDefaultInterstitialLoaded(InneractiveInterstitialView inneractiveInterstitialView) {
		// Not needed
	}

	@Override
	public void inneractiveInterstitialFailed(InneractiveInterstitialView inneractiveInterstitialView, InneractiveErrorCode inneractiveErrorCode) {
		// The error code is dropped; the loader only learns the request failed.
		mLoader.onAdRequestFailed(this);
	}

	@Override
	public void inneractiveInterstitialShown(InneractiveInterstitialView inneractiveInterstitialView) {
		LogUtils.LOGV(LogUtils.TAG_MONETIZATION, "Inneractive interstitial displayed");

		if (!impressionLogged) {
			impressionLogged = true;
			AnalyticsManager.log("Ad impression guaranteed", EventParameter.from("Ad network name", "Inneractive"), EventParameter.from("Type", "Interstitial"));
		}
	}

	@Override
	public void inneractiveInterstitialClicked(InneractiveInterstitialView inneractiveInterstitialView) {
		// Not needed
	}

	@Override
	public void inneractiveInterstitialDismissed(InneractiveInterstitialView inneractiveInterstitialView) {
		// Not needed
	}

	@Override
	public void inneractiveAdWillOpenExternalApp(InneractiveAdView inneractiveAdView) {
		// Not needed
	}

	@Override
	public void inneractiveInternalBrowserDismissed(InneractiveAdView inneractiveAdView) {
		// Not needed
	}

	@Override
	public void inneractiveInterstitialVideoCompleted(InneractiveInterstitialView inneractiveInterstitialView) {
		// Not needed
	}
}
