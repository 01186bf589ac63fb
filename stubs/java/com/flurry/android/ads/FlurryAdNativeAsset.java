// Stand-in for the Flurry Ads SDK (com.flurry.android.ads), which no registry serves: FlurryAdNativeAsset.
package com.flurry.android.ads;

import android.view.View;
import android.widget.TextView;

/**
 * One named text asset of a FlurryAdNative.
 */
public class FlurryAdNativeAsset {
    private final String value;

    FlurryAdNativeAsset(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** Puts the asset's text into a TextView. */
    public void loadAssetIntoView(View view) {
        // Only TextViews are filled; the real SDK also fills ImageViews.
        if (view instanceof TextView) {
            ((TextView) view).setText(value);
        }
    }
}
