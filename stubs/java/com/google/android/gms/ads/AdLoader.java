// Stand-in for Google Mobile Ads (Play Services ads): AdLoader, the native ad loader.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

/**
 * Loads one native ad for an ad unit. The answer comes on the main thread: a plain content ad
 * when a content listener is registered, otherwise a plain app-install ad, both naming DFP and the
 * ad unit; or onAdFailedToLoad(ERROR_CODE_NO_FILL) on the ad listener while
 * AdRequest.setFill(false).
 */
public class AdLoader {
    private final String adUnitId;
    private final NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallAdListener;
    private final NativeContentAd.OnContentAdLoadedListener contentAdListener;
    private final AdListener adListener;

    private AdLoader(Builder builder) {
        adUnitId = builder.adUnitId;
        appInstallAdListener = builder.appInstallAdListener;
        contentAdListener = builder.contentAdListener;
        adListener = builder.adListener;
    }

    public void loadAd(PublisherAdRequest adRequest) {
        final boolean fill = AdRequest.isFill();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!fill) {
                    if (adListener != null) {
                        adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                    }
                } else if (contentAdListener != null) {
                    contentAdListener.onContentAdLoaded(new NativeContentAd("DFP", adUnitId));
                } else if (appInstallAdListener != null) {
                    appInstallAdListener.onAppInstallAdLoaded(new NativeAppInstallAd("DFP", adUnitId));
                }
            }
        });
    }

    public static class Builder {
        private final String adUnitId;
        private NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallAdListener;
        private NativeContentAd.OnContentAdLoadedListener contentAdListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
            appInstallAdListener = listener;
            return this;
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            contentAdListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            // The options are dropped; the real builder applies them.
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
