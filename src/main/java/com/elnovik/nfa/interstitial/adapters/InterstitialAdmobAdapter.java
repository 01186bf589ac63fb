/*
 * Adapts a Google Mobile Ads interstitial to the InterstitialItem contract. The constructor
 * creates the ad for the network's placement ID and passes load success or failure back to the
 * loader. requestAd starts a load, and showAd displays the ad only once it has loaded, counting
 * each show against the network's cap.
 */
package com.elnovik.nfa.interstitial.adapters;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.elnovik.nfa.Network;
import com.elnovik.nfa.interstitial.InterstitialLoader;

public class InterstitialAdmobAdapter extends InterstitialItem<InterstitialAd> {

	public InterstitialAdmobAdapter(Context context, InterstitialLoader loader, Network network) {
		super(loader, network);
		ad = new InterstitialAd(context);
		ad.setAdUnitId(network.getCustomFields().getPlacementID());
		ad.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				super.onAdClosed();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				// The error code is dropped, so the loader learns only that this request failed.
				mLoader.onAdRequestFailed(InterstitialAdmobAdapter.this);
			}

			@Override
			public void onAdLeftApplication() {
				super.onAdLeftApplication();
			}

			@Override
			public void onAdOpened() {
				super.onAdOpened();
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				mLoader.onAdRequestLoaded(InterstitialAdmobAdapter.this);
			}
		});
	}

	@Override
	public void requestAd() {
		AdRequest adRequest = new AdRequest.Builder()
				.build();
		ad.loadAd(adRequest);
	}

	@Override
	public boolean showAd() {
		boolean status = false;
		if (ad != null && ad.isLoaded()) {
			// show returns nothing, so the impression is recorded as soon as show is called and
			// showAd reports true.
			ad.show();
			mNetworkCapLimiter.recordImpression();
			status = true;
		}
		return status;
	}

	@Override
	public void destroy() {
		if (ad != null) {
			// Detaching the listener stops the load callbacks, which call mLoader, from running
			// after mLoader is cleared. Once ad is null, showAd returns false.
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
