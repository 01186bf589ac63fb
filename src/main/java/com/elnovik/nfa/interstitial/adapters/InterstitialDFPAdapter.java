/*
 * Sets up a Doubleclick-for-Publishers interstitial whose ad unit and cap are built here rather
 * than passed in. The unit ID comes from a stored preference or the application default. A Network
 * record with CapLimit(1, 1) is created so that canShowAd and showAd work as they do in other
 * adapters. Load results are forwarded to the loader, requestAd builds a publisher request through
 * DFPUtility, and showAd counts each displayed ad against that cap.
 */
package com.elnovik.nfa.interstitial.adapters;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.nfa.CapLimit;
import com.elnovik.nfa.CapLimiter;
import com.elnovik.nfa.Network;
import com.elnovik.nfa.interstitial.InterstitialLoader;
import com.elnovik.utilities.DFPUtility;
import com.elnovik.utilities.SharedPreference;

/**
 * Implementation of the {@link com.elnovik.nfa.interstitial.adapters.InterstitialItem}
 * class for DFP network, see {@link com.elnovik.nfa.interstitial.adapters.InterstitialItem} for
 * details
 */
public class InterstitialDFPAdapter extends InterstitialItem<PublisherInterstitialAd> {

    public InterstitialDFPAdapter(Context context, InterstitialLoader loader) {
        super(loader);
        ad = new PublisherInterstitialAd(context);

        String interstitialId = SharedPreference.readString("IOS_CONFIG_NTERSTITIAL", "");
        // A missing or empty stored value falls back to the application's DFP unit ID, so the ad
        // always gets a unit from one of the two sources.
        if (TextUtils.isEmpty(interstitialId)) {
            interstitialId = ElnoVikApplication.getDFPInterstitialUnitID();
        }

        // The loader-only super constructor leaves mNetwork and mNetworkCapLimiter null. They are
        // filled here because canShowAd and showAd call the limiter and would otherwise throw a
        // NullPointerException.
        mNetwork = new Network();
        mNetwork.setNetworkName("DFP");
        mNetwork.setAdUnit(interstitialId);
        mNetwork.setCapLimit(new CapLimit(1, 1));
        mNetworkCapLimiter = new CapLimiter(mNetwork);

        ad.setAdUnitId(interstitialId);
        ad.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mLoader.onAdRequestLoaded(InterstitialDFPAdapter.this);

            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                mLoader.onAdRequestFailed(InterstitialDFPAdapter.this);
            }
        });
    }

    @Override
    public void requestAd() {
        // The request starts from the shared DFPUtility configuration, so targeting set there
        // applies to every DFP interstitial.
        PublisherAdRequest adRequest = DFPUtility.configureRequest()
                .addTestDevice("26C3CAACA9EB4DBAE7CF9DA516B442EF").build();
        ad.loadAd(adRequest);
    }

    @Override
    public boolean showAd() {
        boolean status = false;
        // Unlike the other adapters, this check does not test ad for null. showAd relies on
        // destroy leaving the ad object in place.
        if (ad.isLoaded()) {
            // show returns nothing, so the impression is recorded on the call itself.
            ad.show();
            mNetworkCapLimiter.recordImpression();
            status = true;
        }
        return status;
    }

    @Override
    public void destroy() {
        if (null != ad) {
            ad.setAdListener(null);
        }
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
