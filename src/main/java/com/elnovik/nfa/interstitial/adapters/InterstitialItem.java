/*
 * Provides the base shared by the interstitial adapters: the wrapped SDK ad object, the loader
 * that receives load results, the network description and its cap limiter. Subclasses implement
 * requesting, showing and lifecycle calls. canShowAd lets callers check the network cap before
 * showAd. The nested factory picks a subclass from the network name.
 */
package com.elnovik.nfa.interstitial.adapters;

import android.content.Context;

import com.elnovik.nfa.CapLimiter;
import com.elnovik.nfa.Network;
import com.elnovik.nfa.interstitial.InterstitialLoader;

/**
 * All adapters of different ad networks should extend this class
 *
 * @param <T> The instance of the ad object
 */
public abstract class InterstitialItem<T> {

	/**
	 * Created by each subclass constructor. Several subclasses null it in destroy, which is why
	 * their showAd checks it.
	 */
	protected T ad;
	protected InterstitialLoader mLoader;
	protected Network mNetwork;
	protected CapLimiter mNetworkCapLimiter;

	public InterstitialItem() {}

	/**
	 * Leaves mNetwork and mNetworkCapLimiter null. A subclass using this constructor must set
	 * both, as the DFP adapter does, before canShowAd or showAd are called.
	 */
	public InterstitialItem(InterstitialLoader loader) {
		mLoader = loader;
	}

	public InterstitialItem(InterstitialLoader loader, Network network) {
		mLoader = loader;
		mNetwork = network;
		// The limiter is keyed by ad unit and network name and uses the network's cap limit. A
		// null network throws a NullPointerException here.
		mNetworkCapLimiter = new CapLimiter(mNetwork.getAdUnit(), mNetwork.getNetworkName(), mNetwork.getCapLimit());
	}

	public abstract void requestAd();

	public abstract boolean showAd();

	public abstract void destroy();

	public abstract void stop();

	public abstract void start();

	public Network getNetwork() {
		return mNetwork;
	}

	/**
	 * Checks if the CAP limit has reached for this ad
	 *
	 * @return true if the ad can be shown.
	 */
	public boolean canShowAd() {
		return !mNetworkCapLimiter.hasReachedCap();
	}

	String getPlacement() {
		// Returns an empty string instead of throwing when the network or its custom fields are
		// absent.
		return (getNetwork() == null || getNetwork().getCustomFields() == null) ? "" : getNetwork().getCustomFields().getPlacementID();
	}

	/**
	 * Returns the matching implementation of the {@link com.elnovik.nfa.interstitial.adapters.InterstitialItem}
	 */
	public static class InterstitialItemFactory {
		public static InterstitialItem getInterstitialItem(Context context, InterstitialLoader loader, Network network) {
			// Names match case-insensitively, so "FLURRY" yields the Flurry adapter. Any unmatched
			// name falls back to the Facebook adapter with the application context, and a null
			// name throws a NullPointerException.
			return network.getNetworkName().equalsIgnoreCase("Facebook") ?
					new InterstitialFacebookAdapter(context, loader, network) :
					network.getNetworkName().equalsIgnoreCase("Flurry") ?
							new InterstitialFlurryAdapter(context, loader, network) :
							network.getNetworkName().equalsIgnoreCase("Admob") ?
									new InterstitialAdmobAdapter(context, loader, network) :
									network.getNetworkName().equalsIgnoreCase("MoPub") ?
											new InterstitialMoPubAdapter(context, loader, network) :
											network.getNetworkName().equalsIgnoreCase("Inneractive") ?
													new InterstitialInneractiveAdapter(context, loader, network) :
													new InterstitialFacebookAdapter(context.getApplicationContext(), loader, network);
		}
	}
}
