/*
 * Keeps a pool of native ads for one ad type and hands them to the active AdConsumer. The
 * constructor either goes straight to ready on the DFP path or fetches an NFA config. Once ready
 * and allowed to show ads, the manager starts loading ads. Each load result moves an ad from
 * loadingAds into the priority-ordered loadedAds queue, and fillConsumer drains that queue into
 * the consumer. A repeating 10-second task on the main-thread handler tries to swap
 * higher-priority ads into the consumer. isReady and canShowAds gate both loading and filling,
 * paused stops new loads and the timers, and isUsingDFP picks between plain ads and network-backed
 * ads.
 */
package com.elnovik.viewadapters.v2.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.elnovik.nfa.AdConsumer;
import com.elnovik.nfa.ConfigFetcher;
import com.elnovik.nfa.InneractiveHelper;
import com.elnovik.nfa.NFADelegate;
import com.elnovik.nfa.NFAResponse;
import com.elnovik.nfa.Network;
import com.elnovik.utilities.AdsRemovalHelper;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

import static com.elnovik.utilities.LogUtils.LOGI;
import static com.elnovik.utilities.LogUtils.LOGV;
import static com.elnovik.utilities.LogUtils.LOGW;

public class NativeAdsManager {
  public static final String TAG = LogUtils.TAG_MONETIZATION;
  protected final Activity context;
  /**
   * Caps the count cacheAds passes to fillLoadingAds per call; on the NFA path that count can
   * become up to twice as many ads, one batch per network.
   */
  protected static final int BASE_CAPACITY = 3;

  protected ArrayList<NativeAd> loadingAds = new ArrayList<>(BASE_CAPACITY);
  /**
   * The head, returned by peek and poll, is what fillConsumer and improveAdInConsumer take first.
   */
  protected PriorityQueue<NativeAd> loadedAds = new PriorityQueue<>();
  private AdConsumer activeConsumer;
  /**
   * Ensures only one repeating improve task is scheduled; onPause resets it after removing all
   * posts.
   */
  private boolean hasImprovingTaskPending;
  /**
   * Set from the NFA config and compared against the head of loadedAds by the repeating improve
   * task.
   */
  private int bestPriority;
  private boolean paused;
  private boolean canShowAds;
  private boolean isUsingDFP;
  private boolean isReady;
  private final int adType;
  protected NFADelegate nfaDelegator;
  /**
   * Bound to the main looper so every posted fill and improve step runs on the UI thread; onPause
   * clears all of its pending posts.
   */
  protected Handler handler = new Handler(Looper.getMainLooper());


  public NativeAdsManager(Activity context, int adType) {
    this.context = context;
    // When this preference is true, fetchNFAConfig skips the config request and marks the manager
    // ready at once.
    this.isUsingDFP = SharedPreference.readBoolean("IOS_CONFIG_USE_DFP", false);
    this.adType = adType;
    this.canShowAds = AdsRemovalHelper.canShowAdsCached();
    LOGI(TAG, "Initialized canShowAds " + canShowAds);
    fetchNFAConfig(adType);
  }

  /**
   * isReady stays false until one of the callbacks runs. Success builds the delegator and starts
   * the first batch, if ads may be shown. Failure switches to the DFP path and tears down any
   * delegator.
   */
  protected void fetchNFAConfig(final int adType) {
    if (!isUsingDFP) {
      isReady = false;
      ConfigFetcher configFetcher = new ConfigFetcher(context);
      configFetcher.fetchConfig(adType,
              new ConfigFetcher.onConfigFetchedListener() {

                @Override
                public void onFetched(NFAResponse nfaResponse) {
                  LOGI(TAG, "NFA is ready");
                  isReady = true;
                  nfaDelegator = new NFADelegate(context, nfaResponse, adType);
                  bestPriority = nfaDelegator.getBestPriority();
                  if (isReady && canShowAds) {
                    nfaDelegator.initFactories();
                    // Factories are initialised before the first batch of up to BASE_CAPACITY ads
                    // is loaded.
                    cacheAds(BASE_CAPACITY);
                  }

                }

                @Override
                public void onError() {
                  setIsUsingDFP(true);
                  LOGI(TAG, "NFA Failed, using DFP");
                  if (nfaDelegator != null) {
                    nfaDelegator.onDestroy();
                  }
                  nfaDelegator = null;
                  // Ready on failure too, so later fills work on the DFP path, but nothing loads
                  // here. Loading waits for setCanShowAds(true) or a fillConsumer call that finds
                  // both queues empty.
                  isReady = true;
                }
              });
    } else {
      isReady = true;
    }
  }

  /**
   * Example: capacity 3 with 1 ad already loading gives fillCount min(3, 2) = 2; with 4 already
   * loading the count is negative and the fill loops run zero times. Ads are started only if the
   * list grew, and then every entry in loadingAds gets listener, type and loadAd.
   */
  protected void cacheAds(int capacity) {
    if (canCacheAds()) {
      int nowLoading = loadingAds.size();
      int fillCount = Math.min(BASE_CAPACITY, capacity - nowLoading);
      fillLoadingAds(fillCount);
      if (nowLoading != loadingAds.size()) {
        LOGI(LogUtils.TAG_MONETIZATION, "Loading " + loadingAds.size() + " ads");
        // Iterates a copy because onAdLoaded removes entries from loadingAds and may run while
        // this loop is still going.
        ArrayList<NativeAd> list = new ArrayList<>(loadingAds);
        for (NativeAd ad : list) {
          ad.setListener(listener);
          ad.setAdType(adType);
          ad.loadAd();
        }
      }
    }
  }

  /**
   * The DFP path adds capacity plain ads. The NFA path adds capacity ads from the network at index
   * 0, plus capacity more from index 1 when that network exists and isValuble. Example: capacity 2
   * gives 2 + 2 = 4 ads.
   */
  private void fillLoadingAds(int capacity) {
    if (isUsingDFP) {
      for (int i = 0; i < capacity; i++) {
        loadingAds.add(new NativeAd(context));
      }
    } else {
      Network best = getNetworksAt(0);
      Network second = getNetworksAt(1);
      for (int i = 0; i < capacity * 2; i++) {
        if (i < capacity) {
          loadingAds.add(new NativeAd(context, this, best));
        } else {
          if (second != null && second.isValuble()) {
            loadingAds.add(new NativeAd(context, this, second));
          }
        }
      }
    }
  }

  /*
  Check ad unit cap limit and whether more ads may be cached now
   */
  private boolean canCacheAds() {
    // Loading stops when the activity is gone, the ad unit cap is hit, the manager is paused or
    // not ready, 6 ads are already loaded, the consumer needs nothing, or ads may not be shown.
    return !CommonUtilities.isActivityDestroyed(context) && !context.isFinishing() && !hasReachedAdUnitCapLimit()
            && !paused && isReady && loadedAds.size() < 6 && getMinimumFillCount() > 0 && canShowAds();

  }

  public void improveAdInConsumer() {
    if (activeConsumer != null && !isUsingDFP && !loadedAds.isEmpty()) {
      // Any result above -1 counts as a yes, and the head ad is polled and passed to the consumer.
      int priority = activeConsumer.canImproveAd(loadedAds.peek().priority);
      if (priority > -1) {
        NativeAd ad = loadedAds.poll();
        activeConsumer.improveAd(ad);
      }
    }
  }

  /**
   * Loads a single ad from the top network at a requested priority. It is not added to loadingAds,
   * so on success the listener only queues it into loadedAds.
   */
  private void loadImproveAbleAd(int priority) {
    if (canCacheAds()) {
      Network network = nfaDelegator.getNetworksAt(0);
      NativeAd ad = new NativeAd(context, this, network);
      ad.setAdType(adType);
      ad.setListener(listener);
      ad.loadAd(priority);
    }
  }


  private int getMinimumFillCount() {
    // Example: a consumer missing 5 ads gives 3; missing 0 gives 0, which blocks canCacheAds.
    // Without a consumer the result is BASE_CAPACITY.
    return activeConsumer != null ? Math.min(BASE_CAPACITY, activeConsumer.missingAdsCount()) : BASE_CAPACITY;
  }

  /**
   * Returns the item's ad to the loaded queue if it can be reused, otherwise destroys it; an item
   * without an ad is ignored.
   */
  public void recycle(NativeAdItem nativeAdItem) {
    NativeAd nativeAd = nativeAdItem.getAssignedAd();
    if (nativeAd != null) {
      if (nativeAd.recyclable()) {
        loadedAds.add(nativeAd);
      } else {
        nativeAd.destroy();
      }
    }
  }

  public void setActiveConsumer(AdConsumer adConsumer) {
    LOGI(TAG, "Setting new AdConsumer");
    // Passing the current consumer again does nothing. A new consumer makes the old one recycle
    // its ads before the new one is filled.
    if (adConsumer != activeConsumer) {
      if (activeConsumer != null) {
        activeConsumer.recycleAds();
      }
      this.activeConsumer = adConsumer;
      fillConsumer(activeConsumer);
    }
  }

  public boolean hasReachedAdUnitCapLimit() {
    return nfaDelegator != null && nfaDelegator.hasReachedAdUnitCapLimit();
  }

  public boolean hasReachedNetworkCapLimit(NativeAdItem item) {
    // Requires the item to have an assigned ad.
    return item.getAssignedAd().hasReachedNetworkCapLimit();
  }

  public void setIsUsingDFP(boolean isUsingDFP) {
    this.isUsingDFP = isUsingDFP;
  }

  /**
   * Handles both outcomes. A loaded ad moves to loadedAds and triggers a posted fill plus a
   * delayed improve; a failed ad is dropped and destroyed.
   */
  protected NativeAd.NativeAdListener listener = new NativeAd.NativeAdListener() {
    @Override
    public void onAdLoaded(final NativeAd ad) {
      if (ad.isLoaded()) {
        LOGV(TAG, "onAdLoaded()");
        loadingAds.remove(ad);
        loadedAds.add(ad);
        handler.post(new Runnable() {
          @Override
          public void run() {
            fillConsumer(activeConsumer);
          }
        });
        if (!paused) {
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              improveAdInConsumer();
            }
          }, 1000);
        }
      } else {
        loadingAds.remove(ad);
        ad.destroy();
      }
      // The first load result while not paused starts the repeating improve loop, which runs every
      // 10 seconds.
      if (!hasImprovingTaskPending && !paused) {
        hasImprovingTaskPending = true;
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            hasImprovingTaskPending = false;
            if (!isUsingDFP) {

              // The loop only asks for a better ad when nothing is loading, a loaded ad exists,
              // and the head's priority exceeds bestPriority.
              if (activeConsumer != null && loadingAds.isEmpty() && !loadedAds.isEmpty()
                      && loadedAds.peek().priority > bestPriority) {
                int priority = activeConsumer.canImproveAd(bestPriority);
                // A new ad is loaded only when the consumer answers with a priority above
                // bestPriority.
                if (priority > bestPriority) {
                  loadImproveAbleAd(priority);
                }
              }
              improveAdInConsumer();
            }
            hasImprovingTaskPending = true;
            if (!paused) {
              // Reschedules itself while not paused; onPause removes it through
              // removeCallbacksAndMessages.
              handler.postDelayed(this, 10000);
            }
          }
        }, 10000);
      }
    }
  };

  public boolean canShowAds() {
    return canShowAds;
  }

  /**
   * Turning ads on after the manager is ready initialises any factories and starts loading.
   * Turning them off only blocks later loads and fills; ads already held are kept.
   */
  public void setCanShowAds(boolean canShowAds) {
    LOGI(TAG, "Setting canShowAds = " + canShowAds);
    this.canShowAds = canShowAds;
    if (isReady && canShowAds) {
      if (nfaDelegator != null) {
        nfaDelegator.initFactories();
      }
      cacheAds(BASE_CAPACITY);
    }
  }

  public void onPause() {
    paused = true;
    // Drops every pending fill and improve post, so the next load result can start the loop again.
    handler.removeCallbacksAndMessages(null);
    hasImprovingTaskPending = false;
  }

  public void onResume() {
    // Running on the DFP path, from the preference or after a failed fetch, makes resume retry the
    // NFA config.
    if (isReady && isUsingDFP) {
      isReady = false;
      setIsUsingDFP(false);
      fetchNFAConfig(adType);
    }
    paused = false;
    // Returns early if the retry above has just cleared isReady.
    fillConsumer(activeConsumer);
  }

  public void onDestroy() {
    LOGI(TAG, "onDestroy()");
    clearAds();
    if (nfaDelegator != null) {
      nfaDelegator.onDestroy();
    }
  }

  public void onListModeChanged() {
    clearAds();
    if (nfaDelegator != null) {
      nfaDelegator.onListModeChanged();
    }

  }

  /**
   * Destroys every ad in both collections before emptying them.
   */
  public void clearAds() {
    for (NativeAd nativeAd : loadingAds) {
      nativeAd.destroy();
    }
    for (NativeAd nativeAd : loadedAds) {
      nativeAd.destroy();
    }
    loadedAds.clear();
    loadingAds.clear();
  }

  public Network getNetworkByRetryCount(int retryCount, Network network) {
    // Needs nfaDelegator, so only valid after a successful NFA config fetch; the same holds for
    // getNetworksAt and the helper getters below.
    return nfaDelegator.getNextNetwork(retryCount, network);
  }

  public Network getNetworksAt(int index) {
    return nfaDelegator.getNetworksAt(index);
  }

  /**
   * Moves up to missingAdsCount ads from the loaded queue to the consumer. Ads dropped for cap
   * limits are destroyed, not requeued.
   */
  public void fillConsumer(AdConsumer consumer) {

    if (CommonUtilities.isActivityDestroyed(context) || context.isFinishing()) {
      LOGW(TAG, "Ah no! Tried to fill ads with destroyed context");
      return;
    }

    if (!canShowAds) {
      LOGV(TAG, "canShowAds is false");
      return;
    }

    // Waits until a consumer is set and the manager is ready, meaning the config fetch has
    // finished or the DFP path is in use.
    if (consumer == null || !isReady) {
      LOGV(TAG, "Can't fill with consumer with ads");
      return;
    }

    if (consumer.missingAdsCount() == 0) {
      LOGV(TAG, "Consumer doesn't need anything right now");
      return;
    }

    //Build queue of ads to be filled into the consumer
    int fillCount = Math.min(loadedAds.size(), consumer.missingAdsCount());
    // Example: 4 ads loaded and the consumer missing 2 gives 2 ads polled from the head.
    ArrayList<NativeAd> adQueue = new ArrayList<>();

    for (int i = 0; i < fillCount; i++) {
      adQueue.add(loadedAds.poll());
    }

    // Capped ads are removed after polling, so the consumer may get fewer. Example: 2 polled with
    // 1 capped leaves 1 to consume.
    removeCapLimitedAds(adQueue);

    if (!adQueue.isEmpty()) {
      //Fill consumer with the queue created above
      consumer.consume(adQueue);
    }
    // Refilling starts only when both queues are empty.
    if (loadedAds.isEmpty() && loadingAds.isEmpty()) {
      LOGI(LogUtils.TAG_MONETIZATION, "No more ads left, will fill now");
      cacheAds(BASE_CAPACITY);
    }
    LOGI(LogUtils.TAG_MONETIZATION, "AdsManager - " + toString());
  }

  private void removeCapLimitedAds(List<NativeAd> fillAds) {
    Iterator<NativeAd> iterator = fillAds.iterator();
    while (iterator.hasNext()) {
      NativeAd nativeAd = iterator.next();
      // The ad-unit cap applies to all ads, so once it is reached the whole batch is destroyed.
      if (hasReachedAdUnitCapLimit() || nativeAd.hasReachedNetworkCapLimit()) {
        nativeAd.destroy();
        iterator.remove();
      }
    }
  }

  public FacebookAdFactory getFacebookAdFactory() {
    return nfaDelegator.getFacebookAdFactory();
  }

  public InneractiveHelper getInneractiveHelper() {
    return nfaDelegator.getInneractiveHelper();
  }

  public SharethroughHelper getSharethroughHelper() {
    return nfaDelegator.getSharethroughHelper();
  }

  public SharethroughHelper getSharethroughDSHelper() {
    return nfaDelegator.getSharethroughDSHelper();
  }

  /**
   * Lets an activity expose all of its managers.
   */
  public interface INativeAdActivity {
    List<NativeAdsManager> getManagers();
  }

  @Override
  public String toString() {
    return String.format("[Loaded : %d,Loading : %d]", loadedAds.size(), loadingAds.size());
  }

  public int getMaxNetworkPriority() {
    // Returns -1 on the DFP path, where no delegator is consulted.
    return isUsingDFP ? -1 : nfaDelegator.getMaxNetworkPriority();
  }
}
