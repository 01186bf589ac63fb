package com.elnovik.nfa;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elnovik.viewadapters.v2.ads.FacebookAdFactory;
import com.elnovik.viewadapters.v2.ads.SharethroughHelper;

import java.util.List;

/**
 * Holds the ordered network list for one ad type plus one lazily built helper per network kind;
 * all helpers share the Context passed at construction.
 */
public class NFADelegate {

    /**
     * getNextNetwork moves on only once attempts exceeds this, so a network gets up to three
     * attempts before rotation.
     */
    private static final int RETRIES_PER_NETWORK = 2;
    private FacebookAdFactory facebookAdFactory;
    private SharethroughHelper sharethroughDSHelper;
    private SharethroughHelper sharethroughHelper;
    private InneractiveHelper inneractiveHelper;
    private CapLimiter adUnitCapLimiter;
    private Context context;

    List<Network> networks;

    public NFADelegate(@NonNull Context context, NFAResponse info, int adType) {
        this.context = context;
        init(info, adType);
    }

    /***
     * get the inneractive helper
     */
    public InneractiveHelper getInneractiveHelper() {
        return inneractiveHelper;
    }

    /**
     * Get the Sharethrough DS helper
     */
    public SharethroughHelper getSharethroughDSHelper() {
        return sharethroughDSHelper;
    }

    /**
     * Get the Sharethrough helper
     */
    public SharethroughHelper getSharethroughHelper() {
        return sharethroughHelper;
    }


    public FacebookAdFactory getFacebookAdFactory() {
        return facebookAdFactory;
    }


    /**
     * Only the first Facebook placement ID seen is used; later calls keep the existing factory.
     */
    void initFacebookAdFactory(String placementId) {
        if (facebookAdFactory == null) {
            facebookAdFactory = new FacebookAdFactory(context, placementId);
        }
    }

    void initSharethroughDSFactory(String placementKey) {
        if (sharethroughDSHelper == null) {
            sharethroughDSHelper = new SharethroughHelper(context, placementKey, true);
        }
    }

    void initSharethroughFactory(String placementKey) {
        if (sharethroughHelper == null) {
            sharethroughHelper = new SharethroughHelper(context, placementKey, false);
        }
    }

    /**
     * Replaces the network list and cap limiter but keeps any helpers already built, so
     * initFactories afterwards only creates the missing ones.
     */
    public void init(NFAResponse info, int adType) {
        String adUnit = ConfigFetcher.adTypeToAdUnit(adType);

        this.networks = info.getNetworks();
        adUnitCapLimiter = new CapLimiter(adUnit, info.getCapLimit());
    }

    public void initFactories() {

        // Network names are matched case-insensitively. A network matching none of the names is
        // skipped, and a missing network list throws here.
        for(Network network :  networks){
            //init fb factory if is fb network
            if("Facebook".equalsIgnoreCase(network.getNetworkName())){
                initFacebookAdFactory( network.getCustomFields().getPlacementID() );
            }
            //init sharethrough factory if is sharethrough network
            if("Sharethrough".equalsIgnoreCase(network.getNetworkName())){
                initSharethroughFactory(network.getCustomFields().getPlacementKey());
            }

            if ("Sharethrough_DS".equalsIgnoreCase(network.getNetworkName())) {
                initSharethroughDSFactory(network.getCustomFields().getPlacementKey());
            }

            if ("inneractive".equalsIgnoreCase(network.getNetworkName())) {
                initInneractiveFactory(network.getCustomFields().getPlacementID());
            }
        }
    }

    /**
     * Like the other init methods only the first inneractive entry builds a helper.
     */
    private void initInneractiveFactory(String placementId) {
        if (inneractiveHelper == null) {
            inneractiveHelper = new InneractiveHelper(context,placementId);
        }
    }


    /**
     * Clean the resources used by the factories of the native ads
     */
    public void onDestroy() {
        if (sharethroughDSHelper != null) {
            sharethroughDSHelper.onDestroy();
        }
        if (sharethroughHelper != null) {
            sharethroughHelper.onDestroy();
        }

        if (inneractiveHelper != null)
                inneractiveHelper.onDestroy();

        if (facebookAdFactory != null) {
            facebookAdFactory.onDestroy();
        }
        facebookAdFactory = null;
        sharethroughDSHelper = null;
        sharethroughHelper = null;
        inneractiveHelper = null;
    }

    /**
     * Returns false when no limiter exists, so a missing limiter never blocks ads.
     */
    public boolean hasReachedAdUnitCapLimit() {
        if (adUnitCapLimiter != null) {
            return adUnitCapLimiter.hasReachedCap();
        }
        return false;
    }


    /**
     * if the attempts for the network are greater than "RETRIES_PER_NETWORK"
     * the next network in line is returned, otherwise the same network
     *
     * @param attempts
     * @param previousNetwork
     * @return
     */
    public Network getNextNetwork(int attempts, Network previousNetwork) {

        Network result = previousNetwork;

        if (attempts > RETRIES_PER_NETWORK) {
            int index = networks.indexOf(previousNetwork);
            //loop over the network list
            index = (index + 1) % networks.size();
            result = networks.get(index);
        }
        return result;
    }

    /**
     * using the arg index check if exist any data in the networks list
     *
     * @param index
     * @return
     */
    public @Nullable Network getNetworksAt(int index) {
        if (index < networks.size()) {
            return networks.get(index);
        }
        return null;
    }

    /**
     * after the list was fetched and parsed the best priority of the data received is the first item
     */
    public int getBestPriority() {
        return networks.get(0).getPriority();
    }

    /**
     * the maximum is received on the last position of the list
     */
    public int getMaxNetworkPriority() {
        return  networks.get(networks.size() - 1).getPriority();
    }

    public void onListModeChanged() {
        if (null != inneractiveHelper) {
            inneractiveHelper.onListModeChanged();
        }
    }



}
