/*
 * Ties the Sharethrough base adapter to the helper given at construction and reports its provider
 * name as Sharethrough.
 */
package com.elnovik.viewadapters.v2.ads;

import com.elnovik.nfa.Network;

/**
 * Adapter to handle native in-page ads - sponsored ads
 */
public class NativeSharethroughAdsAdapter extends NativeSharethroughBaseAdsAdapter {

    SharethroughHelper helper;


    public NativeSharethroughAdsAdapter(Network network, SharethroughHelper helper) {
        super(network);
        this.helper = helper;
    }

    @Override
    protected SharethroughHelper getSharethroughHelper() {
        return helper;
    }

    @Override
    protected String getFlurryName() {
        return "Sharethrough";
    }
}
