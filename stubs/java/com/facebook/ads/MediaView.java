// Stand-in for Facebook Audience Network 4.x (com.facebook.ads), which no registry serves: MediaView.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The view that shows a native ad's media; used from layouts (ad_cover). The stand-in's plain ads
 * carry no media, so it stays empty.
 */
public class MediaView extends RelativeLayout {
    private NativeAd nativeAd;
    private boolean autoplay;

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }
}
