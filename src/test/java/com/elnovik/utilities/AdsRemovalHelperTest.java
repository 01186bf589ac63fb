/*
 * Walks the ads-removal screen through three store states and checks what it offers and whether
 * ads may show. Before any purchase it offers the trial and the purchase at the store's price,
 * with ads on. A trial request that cannot reach its server leaves ads on. After a purchase is
 * recorded with the billing service, a fresh screen thanks the user and the cached check turns ads
 * off. A new main screen then neither shows ads nor asks for interstitial config. Recorded
 * purchases are cleared after each test so the next one starts unpaid.
 */
package com.elnovik.utilities;

import static com.elnovik.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.elnovik.AdsRemovalActivity;
import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.TestSupport;
import com.elnovik.social.CommentsManager;
import com.elnovik.viewadapters.v2.ads.NativeAdsManagerTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Ads removal: the state from the store and the checks, purchase and trial offered, the checks in force. */
@RunWith(RobolectricTestRunner.class)
public class AdsRemovalHelperTest {

    @After
    public void tearDown() {
        BillingServiceStandIn.clearPurchases();
    }

    @Test
    public void adsRemovalShowsTheStoresStateAndKeepsTheChecksInForce() throws Exception {
        TestSupport.server();
        NativeAdsManagerTest.registerBillingStandIn();
        NativeAdsManagerTest.resetCommentsManager();
        // Creating the instance starts the silent login; the test waits for it before opening the
        // screen.
        CommentsManager.getInstance(RuntimeEnvironment.getApplication());
        waitUntil(CommentsManager::isLoggedInSilently);

        // Unpaid, no trial yet: the trial and the purchase at the store's price are offered, ads stay
        ActivityController<AdsRemovalActivity> before = Robolectric.buildActivity(AdsRemovalActivity.class).setup();
        AdsRemovalActivity screen = before.get();
        // The trial button appears only once the screen has loaded its state, so the texts are
        // read after this wait.
        waitUntil(() -> screen.findViewById(R.id.trial_button) != null);
        assertEquals("Try it ad free", text(screen, R.id.trial_button));
        assertEquals("Remove ads $0.99", text(screen, R.id.remove_ads));
        assertTrue(AdsRemovalHelper.canShowAdsCached());
        assertTrue(screen.findViewById(R.id.remove_ads).hasOnClickListeners());

        // Starting the trial asks the trial server, which cannot be reached: no trial, ads stay
        screen.findViewById(R.id.trial_button).performClick();
        // The empty view showing is the sign that the trial request has finished and failed.
        waitUntil(() -> screen.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        assertFalse(AdsRemovalHelper.onTrial());
        assertTrue(AdsRemovalHelper.canShowAdsCached());

        // Bought at the store: the next check finds the purchase and the ads go
        BillingServiceStandIn.recordPurchase("ads_removal");
        // The first screen is torn down so that the purchase is read by a newly created screen
        // rather than by the old one.
        before.pause().stop().destroy();
        ActivityController<AdsRemovalActivity> bought = Robolectric.buildActivity(AdsRemovalActivity.class).setup();
        waitUntil(() -> NativeAdsManagerTest.text(bought.get().getWindow().getDecorView()).contains("Ads are removed. Thank you!"));
        assertFalse(AdsRemovalHelper.canShowAdsCached());
        // Counts interstitial config requests before the main screen opens; an equal count
        // afterwards shows no such request was made once ads are off.
        int interstitialConfigs = TestSupport.server().requests("/elnovik/interstitial/").size();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(main.get().getManagers().get(0).canShowAds());
        assertEquals(interstitialConfigs, TestSupport.server().requests("/elnovik/interstitial/").size());
        main.pause().stop().destroy();
        bought.pause().stop().destroy();
    }

    private static String text(AdsRemovalActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
