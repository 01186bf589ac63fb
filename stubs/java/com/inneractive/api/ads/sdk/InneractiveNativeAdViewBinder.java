// Stand-in for the Inneractive SDK (com.inneractive.api.ads.sdk), which no registry serves: InneractiveNativeAdViewBinder.
package com.inneractive.api.ads.sdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Binds a native ad into the views of an inflated ad layout, found by the ids given to the Builder.
 * The plain ads carry texts only: title, description and the action button's label.
 */
public class InneractiveNativeAdViewBinder {
    private final ViewGroup layout;
    private final int titleViewId;
    private final int descriptionViewId;
    private final int actionButtonViewId;
    private InneractiveNativeAd nativeAd;

    private InneractiveNativeAdViewBinder(Builder builder) {
        layout = builder.layout;
        titleViewId = builder.titleViewId;
        descriptionViewId = builder.descriptionViewId;
        actionButtonViewId = builder.actionButtonViewId;
    }

    /** The view that shows the bound ad: the layout itself. */
    public View getBoundedView() {
        return layout;
    }

    public void bind(InneractiveNativeAd nativeAd, InneractiveNativeViewConfig config) {
        this.nativeAd = nativeAd;
        update();
    }

    /** Puts the bound ad's texts into the layout's views again. */
    public void update() {
        if (nativeAd == null) {
            return;
        }
        setText(titleViewId, nativeAd.getTitle());
        setText(descriptionViewId, nativeAd.getDescription());
        setText(actionButtonViewId, "Learn More");
    }

    private void setText(int viewId, String text) {
        View view = layout.findViewById(viewId);
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }

    /** Builds a binder over an inflated layout. */
    public static class Builder {
        private final ViewGroup layout;
        private int iconViewId;
        private int titleViewId;
        private int contentHostViewId;
        private int descriptionViewId;
        private int actionButtonViewId;
        private InneractiveVideoOverlayPosition timePosition;
        private InneractiveVideoOverlayPosition mutePosition;

        public Builder(Context context, ViewGroup layout) {
            this.layout = layout;
        }

        public Builder setIconViewId(int iconViewId) {
            this.iconViewId = iconViewId;
            return this;
        }

        public Builder setTitleViewId(int titleViewId) {
            this.titleViewId = titleViewId;
            return this;
        }

        public Builder setContentHostViewId(int contentHostViewId) {
            this.contentHostViewId = contentHostViewId;
            return this;
        }

        public Builder setDescriptionViewId(int descriptionViewId) {
            this.descriptionViewId = descriptionViewId;
            return this;
        }

        public Builder setActionButtonViewId(int actionButtonViewId) {
            this.actionButtonViewId = actionButtonViewId;
            return this;
        }

        public Builder setTimePosition(InneractiveVideoOverlayPosition timePosition) {
            this.timePosition = timePosition;
            return this;
        }

        public Builder setMutePosition(InneractiveVideoOverlayPosition mutePosition) {
            this.mutePosition = mutePosition;
            return this;
        }

        public InneractiveNativeAdViewBinder build() {
            return new InneractiveNativeAdViewBinder(this);
        }
    }
}
