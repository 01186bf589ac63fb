// Stand-in for the MoPub SDK (com.mopub.nativeads), which no registry serves: MoPubStaticNativeAdRenderer.
package com.mopub.nativeads;

import android.view.View;
import android.widget.TextView;

/**
 * Puts a static native ad's texts into the views its ViewBinder names.
 */
public class MoPubStaticNativeAdRenderer {
    private final ViewBinder viewBinder;

    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }

    /**
     * Sets only the title and text; the real renderer also fills the images.
     */
    void renderAdView(View view, NativeAd nativeAd) {
        setText(view, viewBinder.titleId, nativeAd.getTitle());
        setText(view, viewBinder.textId, nativeAd.getText());
    }

    private static void setText(View root, int viewId, String text) {
        View view = root.findViewById(viewId);
        if (text != null && view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }
}
