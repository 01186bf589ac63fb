/*
 * Holds the common views of a native ad layout, each looked up by id once when the holder is made,
 * so binding code can reach them directly. A field stays null when its layout lacks that id, so
 * code using optional parts checks for null first.
 */
package com.elnovik.viewadapters.v2.ads;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovik.R;

public class NativeAdViewHolder extends RecyclerView.ViewHolder {
    /**
     * The inflated view itself, which createViewHolder casts to BasicAdView for Sharethrough
     * types.
     */
    public View root;

    public CardView card;
    public TextView action;

    public View cover;
    public View coverParent;

    public TextView title;
    public TextView sponsor;
    public TextView description;

    public ViewGroup container;

    public ImageView brandLogo;

    /**
     * The same view that NativeAdUtility.setStarsCount finds by id to draw the rating.
     */
    public View starsContainer;
    public View bottomDivider;

    public TextView category;

    /**
     * Not looked up in the constructor, so it stays null unless other code sets it.
     */
    public View adChoice;

    public NativeAdViewHolder(View v) {
        super(v);
        root = v;
        card = (CardView) v.findViewById(R.id.ad_card);
        action = (TextView) v.findViewById(R.id.ad_action);
        cover = v.findViewById(R.id.ad_cover);
        coverParent = v.findViewById(R.id.cover_parent);
        title = (TextView) v.findViewById(R.id.ad_title);
        sponsor = (TextView) v.findViewById(R.id.sponsor);
        description = (TextView) v.findViewById(R.id.ad_description);
        container = (ViewGroup) v.findViewById(R.id.ad_container);
        bottomDivider = v.findViewById(R.id.bottom_divider);
        starsContainer = v.findViewById(R.id.stars_container);
        brandLogo = (ImageView) v.findViewById(R.id.brand_logo);
        category = (TextView) v.findViewById(R.id.category);
    }
}
