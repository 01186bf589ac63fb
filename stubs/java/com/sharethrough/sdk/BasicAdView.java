// Stand-in for the Sharethrough SDK (com.sharethrough.sdk), which no registry serves: BasicAdView.
package com.sharethrough.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The view a Sharethrough creative is put into; used as a layout root. prepareWithResourceIds
 * inflates the ad layout into it and remembers which of its views take the title, the description
 * and the advertiser (-1: none). The plain creatives have no images, so the thumbnail, opt-out and
 * brand logo views are left as they are.
 */
public class BasicAdView extends FrameLayout {
    private int titleViewId = -1;
    private int descriptionViewId = -1;
    private int advertiserViewId = -1;

    public BasicAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void prepareWithResourceIds(int layoutResourceId, int titleViewId, int descriptionViewId,
                                       int advertiserViewId, int thumbnailViewId, int optoutViewId,
                                       int brandLogoViewId) {
        this.titleViewId = titleViewId;
        this.descriptionViewId = descriptionViewId;
        this.advertiserViewId = advertiserViewId;
        LayoutInflater.from(getContext()).inflate(layoutResourceId, this, true);
    }

    /** Shows a creative's texts in the prepared views. */
    void showCreative(String title, String description, String advertiser) {
        setText(titleViewId, title);
        setText(descriptionViewId, description);
        setText(advertiserViewId, advertiser);
    }

    private void setText(int viewId, String text) {
        if (viewId == -1) {
            return;
        }
        View view = findViewById(viewId);
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }
}
