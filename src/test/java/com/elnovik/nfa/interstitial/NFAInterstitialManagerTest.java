package com.elnovik.nfa.interstitial;

import static com.elnovik.TestSupport.server;
import static com.elnovik.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;

import com.elnovik.MainActivity;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.viewadapters.v2.ads.NativeAdsManagerTest;
import com.facebook.ads.AdSettings;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** The session-start interstitial: requested within its caps, shown on the main screen, its fallbacks. */
@RunWith(RobolectricTestRunner.class)
public class NFAInterstitialManagerTest {

    private static final String CONFIG = "/v1/6499/elnovik/interstitial/";
    /**
     * Field initializers run for each test, so the counts start from whatever earlier tests left.
     */
    private final int configsBefore = server().requests(CONFIG).size();
    private final int logged = FlurryAgent.LOGGED_EVENTS.size();

    @After
    public void tearDown() {
        // Restores fill for both networks and drops interceptors, so no-fill and the unreachable
        // server do not reach other tests.
        AdRequest.setFill(true);
        AdSettings.setFill(true);
        HTTPSConnection.getClient(RuntimeEnvironment.getApplication()).interceptors().clear();
    }

    @Test
    public void mainScreenShowsAnInterstitialWithinItsCaps() throws Exception {
        // Before the store was ever checked there is no interstitial
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        assertEquals(0, server().requests(CONFIG).size() - configsBefore);

        // Once a check of the store answered unpaid, a session shows one when it loads quickly;
        // without a config (the config server unreachable) it comes from DFP
        SharedPreference.writeBoolean("ad_removal", false);
        NativeAdsManagerTest.configServerUnreachable();
        // Only created: the interstitial is expected before the activity starts.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
        waitUntil(() -> shown().size() == 1);
        assertEquals("DFP interstitial DFP", shown().get(0));
        main.start().resume().visible().pause().stop().destroy();

        // With its config, from the config's first network
        HTTPSConnection.getClient(RuntimeEnvironment.getApplication()).interceptors().clear();
        main = Robolectric.buildActivity(MainActivity.class).create();
        waitUntil(() -> shown().size() == 2);
        assertEquals("NFA interstitial Admob", shown().get(1));
        main.start().resume().visible().pause().stop().destroy();

        // Within the hour Admob's cap (one an hour) keeps the next session's interstitial away
        int configs = server().requests(CONFIG).size();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits until this session has asked for its config, so the check below covers a session
        // that had its chance.
        waitUntil(() -> server().requests(CONFIG).size() > configs);
        // A second more lets a late interstitial show before it is counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, shown().size());
        main.pause().stop().destroy();
    }

    @Test
    public void noFillWaitsBeforeTheNextRoundThenFallsBack() throws Exception {
        // No network fills: after a round the next one waits NO_FILL_RETRY instead of asking again at once
        AdRequest.setFill(false);
        AdSettings.setFill(false);
        new NFAInterstitialManager(Robolectric.buildActivity(Activity.class).setup().get());
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        boolean waiting = false;
        // Up to 200 tasks are run per pass and the loop sleeps briefly, since answers arrive off
        // the main thread. It stops once the looper is idle and its next task is at least 9000 ms
        // away.
        for (int i = 0; i < 500 && !waiting; i++) {
            for (int task = 0; task < 200 && !looper.isIdle(); task++) {
                looper.runOneTask();
            }
            waiting = looper.isIdle() && looper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis() >= 9000;
            Thread.sleep(20);
        }
        assertTrue(waiting);
        assertEquals(0, shown().size());

        // Facebook fills again: the next round falls back from Admob, still without fill, to it
        AdSettings.setFill(true);
        // Ten seconds brings the looper past the wait to the next round.
        looper.idleFor(Duration.ofSeconds(10));
        waitUntil(() -> shown().size() == 1);
        assertEquals("NFA interstitial Facebook", shown().get(0));
    }

    /** The interstitial impressions logged since the test began: type and network. */
    private List<String> shown() {
        // The sublist is taken of a copy, whose length further logging cannot change.
        List<FlurryAgent.LoggedEvent> events = new ArrayList<>(FlurryAgent.LOGGED_EVENTS);
        // Only impressions whose type ends in " interstitial"; each entry is the type then the
        // network name.
        return events.subList(logged, events.size()).stream()
                .filter(e -> e.name.equals("Ad impression") && String.valueOf(e.parameters.get("Type")).endsWith(" interstitial"))
                .map(e -> e.parameters.get("Type") + " " + e.parameters.get("Ad network name")).collect(Collectors.toList());
    }
}
