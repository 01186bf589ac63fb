/*
 * Adapts a MoPub interstitial to InterstitialItem. An anonymous listener reports load success or
 * failure to the loader. requestAd starts a load, and showAd records a cap impression only when
 * the SDK's show returns true. destroy releases the SDK ad, detaches the listener and drops the
 * loader, after which showAd returns false.
 */
package com.elnovik.nfa.interstitial.adapters;

import android.app.Activity;
import android.content.Context;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.elnovik.nfa.Network;
import com.elnovik.nfa.interstitial.InterstitialLoader;

public class InterstitialMoPubAdapter extends InterstitialItem<MoPubInterstitial> {

	public InterstitialMoPubAdapter(Context context, InterstitialLoader loader, Network network) {
		super(loader, network);
		// The cast requires the context to be an Activity. Any other Context throws a
		// ClassCastException, so callers must not pass the application context.
		ad = new MoPubInterstitial((Activity) context, network.getCustomFields().getPlacementID());
		ad.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
			@Override
			public void onInterstitialLoaded(MoPubInterstitial interstitial) {
				mLoader.onAdRequestLoaded(InterstitialMoPubAdapter.this);
			}

			@Override
			public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
				// The MoPub error code is not forwarded; the loader just records a failed request.
				mLoader.onAdRequestFailed(InterstitialMoPubAdapter.this);
			}

			@Override
			public void onInterstitialShown(MoPubInterstitial interstitial) {
				// Not needed
			}

			@Override
			public void onInterstitialClicked(MoPubInterstitial interstitial) {
				// Not needed
			}

			@Override
			public void onInterstitialDismissed(MoPubInterstitial interstitial) {
				// Not needed
			}
		});
	}

	@Override
	public void requestAd() {
		ad.load();
	}

	@Override
	public boolean showAd() {
		boolean status = false;
		if (ad != null && ad.isReady()) {
			// The impression is counted only when the SDK shows the ad.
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
			// The ad is destroyed and its listener cleared before mLoader is dropped, so no
			// callback reaches the null loader.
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
}
