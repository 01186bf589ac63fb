package com.elnovik.viewadapters.v2.ads;

import static com.elnovik.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.elnovik.ItemViewActivity;
import com.elnovik.MainActivity;
import com.elnovik.TestSupport;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.model.Clusters;
import com.elnovik.nfa.CapLimit;
import com.elnovik.nfa.CapLimiter;
import com.elnovik.nfa.ConfigFetcher;
import com.elnovik.nfa.SummaryAdConsumer;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.viewadapters.v2.SummaryViewAdapter;
import com.facebook.ads.AdSettings;
import com.google.android.gms.ads.AdRequest;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

/** Native ads: the feed's and the article's slots, the waterfall's order, caps and fallbacks. */
@RunWith(RobolectricTestRunner.class)
public class NativeAdsManagerTest {

    /**
     * Cap records below are made under this unit.
     */
    private static final String UNIT = "/6499/elnovik/native";

    @Before
    public void setUp() {
        TestSupport.server();
    }

    @After
    public void tearDown() {
        // Fill switches, purchases and interceptors set by a test are undone, so the next test
        // starts with full fill and the served config.
        AdSettings.setFill(true);
        AdRequest.setFill(true);
        BillingServiceStandIn.clearPurchases();
        HTTPSConnection.getClient(RuntimeEnvironment.getApplication()).interceptors().clear();
    }

    @Test
    public void feedAndArticleShowTheBestNetworksAdsInTheirSlots() throws Exception {
        feedAndArticleShowAds("FB Audience", "Audience Network ad fb-native-1", Constants.ViewTypes.FACEBOOK);
    }

    @Test
    public void waterfallGoesByPriorityFallsBackAndKeepsCaps() throws Exception {
        // Everything fills: the slots take the best network's ads, the second network's wait
        NativeAdsManager manager = manager();
        SummaryAdConsumer slots = feedSlots(manager);
        waitUntil(() -> filled(slots) == 2);
        assertEquals(Collections.nCopies(2, "Facebook"), networks(slots));
        assertTrue(manager.loadedAds.stream().anyMatch(ad -> ad.getNetworkName().equals("Admob")));

        // Facebook has no fill: after its retries its ads come from the next network too
        AdSettings.setFill(false);
        NativeAdsManager fallbackManager = manager();
        SummaryAdConsumer fallback = feedSlots(fallbackManager);
        waitUntil(() -> fallbackManager.nfaDelegator != null);
        // At most 10 one-second steps, so a stalled fallback fails the assert instead of hanging.
        for (int i = 0; i < 10 && fallbackManager.loadedAds.size() < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(Collections.nCopies(2, "Admob"), networks(fallback));
        assertTrue(fallbackManager.loadedAds.stream().allMatch(ad -> ad.getNetworkName().equals("Admob")));
        // All four loaded ads come from Admob; no Facebook ad is left after the fallback.
        assertEquals(4, fallbackManager.loadedAds.size());
        AdSettings.setFill(true);

        // Facebook has reached its cap (10 an hour): it is not asked and not retried, Admob fills
        for (int i = 0; i < 10; i++) {
            // 10 impressions under a limit of 10 per hour fill Facebook's cap.
            new CapLimiter(UNIT, "Facebook", new CapLimit(10, 1)).recordImpression();
        }
        NativeAdsManager cappedManager = manager();
        SummaryAdConsumer capped = feedSlots(cappedManager);
        waitUntil(() -> filled(capped) == 2);
        frame();
        assertEquals(Collections.nCopies(2, "Admob"), networks(capped));
        // Besides the two shown ads, one more ad is loading or loaded.
        assertEquals(1, cappedManager.loadedAds.size() + cappedManager.loadingAds.size());

        // The ad unit has reached its cap (20 an hour): no ad is loaded at all
        for (int i = 0; i < 20; i++) {
            // Without a network name the impressions count against the whole unit.
            new CapLimiter(UNIT, new CapLimit(20, 1)).recordImpression();
        }
        NativeAdsManager unitManager = manager();
        SummaryAdConsumer unitCapped = feedSlots(unitManager);
        waitUntil(() -> unitManager.nfaDelegator != null);
        frame();
        assertEquals(0, filled(unitCapped));
        assertTrue(unitManager.loadingAds.isEmpty() && unitManager.loadedAds.isEmpty());
    }

    @Test
    public void retriesOnTheNextNetworkFailOnceAndKeepItsCap() throws Exception {
        // No network fills: each ad fails once, after its retries on the networks below the last
        AdSettings.setFill(false);
        AdRequest.setFill(false);
        NativeAdsManager manager = manager();
        List<NativeAd> failed = new ArrayList<>();
        NativeAd.NativeAdListener listener = manager.listener;
        // The listener is called for failed ads too; recording every call checks that no ad is
        // reported twice.
        manager.listener = ad -> {
            failed.add(ad);
            listener.onAdLoaded(ad);
        };
        feedSlots(manager);
        waitUntil(() -> manager.nfaDelegator != null);
        // 20 s lets every ad run through its retries on each network.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(failed.size() >= 4);
        assertEquals(new HashSet<>(failed).size(), failed.size());

        // Admob fills but has reached its cap: the ads that move on to it from Facebook are not asked
        AdRequest.setFill(true);
        for (int i = 0; i < 10; i++) {
            new CapLimiter(UNIT, "Admob", new CapLimit(10, 1)).recordImpression();
        }
        NativeAdsManager cappedManager = manager();
        SummaryAdConsumer capped = feedSlots(cappedManager);
        waitUntil(() -> cappedManager.nfaDelegator != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(0, filled(capped));
        assertTrue(cappedManager.loadedAds.isEmpty());
    }

    @Test
    public void withoutConfigTheSlotsGetDfpAds() throws Exception {
        // The config server cannot be reached and no config was cached: DFP's line item, the app's Flurry custom
        // event, carries the ads in the feed's and the article's rows
        configServerUnreachable();
        feedAndArticleShowAds("Flurry", "Flurry ad ELNOVIK_DFP_NATIVE", Constants.ViewTypes.FLURRY);
    }

    @Test
    public void admobFirstShowsItsPlacementsAd() throws Exception {
        // The ads config puts Admob first and Facebook second: the AdMob placement's own ad shows, not DFP's line item
        HTTPSConnection.getClient(RuntimeEnvironment.getApplication()).interceptors().add(chain -> {
            Response answer = chain.proceed(chain.request());
            // Only config-server responses are rewritten; the rest pass as they came.
            if (!chain.request().urlString().startsWith("https://ads.config-server.example/")) {
                return answer;
            }
            // The replacements must match the served config exactly; if they match nothing, the
            // config passes through unchanged with Facebook first.
            String config = answer.body().string().replace("\"Facebook\",\"priority\":1", "\"Facebook\",\"priority\":2")
                    .replace("\"Admob\",\"priority\":2", "\"Admob\",\"priority\":1");
            // The original body has been read by string(), so a new body is built with the same
            // content type.
            return answer.newBuilder().body(ResponseBody.create(answer.body().contentType(), config)).build();
        });
        feedAndArticleShowAds("Admob", "DFP ad admob-native-1", Constants.ViewTypes.ADMOB);
    }

    /**
     * From the main screen's second session (the first makes the device identity, the next checks the store, unpaid):
     * the feed's slots take ads of the provider, whose text shows when slot 3 is scrolled into view, and an opened
     * story's article shows its item-view ad of that view type.
     */
    private static void feedAndArticleShowAds(String provider, String adText, int articleViewType) throws Exception {
        registerBillingStandIn();
        resetCommentsManager();
        // The first session is kept open until the silent login is done, so the device identity
        // exists before it is destroyed.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(CommentsManager::isLoggedInSilently);
        first.pause().stop().destroy();
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = second.get();
        RecyclerView feed = shownList(main.getWindow().getDecorView());
        List<Object> items = ((SummaryViewAdapter) feed.getAdapter()).getItems();
        // With 9 or more items, rows 3 and 9 are the ad slots.
        waitUntil(() -> items.size() > 9 && items.get(3) instanceof NativeAdItem && ((NativeAdItem) items.get(3)).isLoaded()
                && items.get(9) instanceof NativeAdItem && ((NativeAdItem) items.get(9)).isLoaded());
        assertEquals(provider, ((NativeAdItem) items.get(3)).getAssignedAd().getProvider().getProviderName());
        assertEquals(provider, ((NativeAdItem) items.get(9)).getAssignedAd().getProvider().getProviderName());
        // Only rows that are laid out have a view, so row 3 is scrolled into view first.
        feed.scrollToPosition(3);
        frame();
        assertTrue(text(feed.getLayoutManager().findViewByPosition(3)).contains(adText));

        Clusters story = (Clusters) items.get(1);
        CommonUtilities.onRelatedItemClicked(main, story.getShowedItem(), story, new long[]{story.getShowedItem().getItemID()}, true);
        Intent open = shadowOf(main).getNextStartedActivity();
        ActivityController<ItemViewActivity> article = Robolectric.buildActivity(ItemViewActivity.class, open).setup();
        RecyclerView list = shownList(article.get().getWindow().getDecorView());
        // Row 1 of the article turns into the ad row once its ad has loaded.
        waitUntil(() -> list.getAdapter().getItemCount() > 1 && list.getAdapter().getItemViewType(1) == articleViewType);
        list.scrollToPosition(1);
        frame();
        assertTrue(text(list.getLayoutManager().findViewByPosition(1)).contains(adText));
        article.pause().stop().destroy();
        second.pause().stop().destroy();
    }

    private static NativeAdsManager manager() {
        return new NativeAdsManager(Robolectric.buildActivity(Activity.class).setup().get(), ConfigFetcher.NATIVE);
    }

    /** The feed's consumer over 9 stories (two ad slots), active and visible, once the store check allowed ads. */
    private static SummaryAdConsumer feedSlots(NativeAdsManager manager) {
        Activity activity = manager.context;
        SummaryAdConsumer consumer = new SummaryAdConsumer(activity, manager, 0);
        consumer.setAdapter(new SummaryViewAdapter(activity, consumer, null, null));
        consumer.setVisible(true);
        manager.setActiveConsumer(consumer);
        consumer.fillAds(new ArrayList<>(Collections.nCopies(9, "story")));
        // Ads are allowed last, after the consumer is active, visible and has its slots.
        manager.setCanShowAds(true);
        return consumer;
    }

    private static int filled(SummaryAdConsumer consumer) {
        // Slots minus those still missing an ad.
        return consumer.getAds().size() - consumer.missingAdsCount();
    }

    private static List<String> networks(SummaryAdConsumer consumer) {
        return consumer.getAds().stream().map(slot -> slot.getAssignedAd() == null ? null
                : slot.getAssignedAd().getNetworkName()).collect(Collectors.toList());
    }

    private static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The config server cannot be reached (undone in tearDown). */
    public static void configServerUnreachable() {
        HTTPSConnection.getClient(RuntimeEnvironment.getApplication()).interceptors().add(chain -> {
            if (chain.request().urlString().startsWith("https://ads.config-server.example/")) {
                throw new IOException("config server unreachable");
            }
            return chain.proceed(chain.request());
        });
    }

    private static RecyclerView shownList(View view) {
        // Depth-first, the first RecyclerView that is shown; hidden lists are passed over. Null if
        // there is none.
        RecyclerView found = view instanceof RecyclerView && view.isShown() ? (RecyclerView) view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = shownList(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    public static String text(View view) {
        // Each TextView's text ends with a newline, in depth-first order.
        StringBuilder all = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    /** Installs the store's billing service stand-in where the app binds it. */
    public static void registerBillingStandIn() {
        String action = "com.android.vending.billing.InAppBillingService.BIND";
        ComponentName name = new ComponentName("com.android.vending", BillingServiceStandIn.class.getName());
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addServiceIfNotPresent(name);
        packages.addIntentFilterForService(name, new IntentFilter(action));
        Intent bind = new Intent(action).setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, name,
                Robolectric.setupService(BillingServiceStandIn.class).onBind(bind));
    }

    /** The comments singleton outlives the test's application; a new one makes the device identity again. */
    public static void resetCommentsManager() throws Exception {
        // A rename of the private field makes getDeclaredField throw NoSuchFieldException.
        Field instance = CommentsManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // With the static field null, the next getInstance builds a new manager.
        instance.set(null, null);
    }
}
