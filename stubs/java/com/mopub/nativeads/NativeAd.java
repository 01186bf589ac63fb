// Stand-in for the MoPub SDK (com.mopub.nativeads), which no registry serves: NativeAd.
package com.mopub.nativeads;

import android.view.View;

/**
 * A loaded MoPub native ad: its title and text (each present only when the request asked for it),
 * rendered by the renderer registered on the MoPubNative that loaded it.
 */
public class NativeAd {
    private final MoPubStaticNativeAdRenderer renderer;
    private final String title;
    private final String text;

    NativeAd(MoPubStaticNativeAdRenderer renderer, String title, String text) {
        this.renderer = renderer;
        this.title = title;
        this.text = text;
    }

    String getTitle() {
        return title;
    }

    String getText() {
        return text;
    }

    public View renderAdView(View view) {
        if (renderer != null) {
            renderer.renderAdView(view, this);
        }
        return view;
    }

    /** Registers the view for impression and click tracking; nothing observes them in the stand-in. */
    public void prepare(View view) {
    }
}
