/*
 * Exercises ConfigFetcher for the native and comments ad types against the test server. It checks
 * which networks the listener receives and when a response is written to the preference cache.
 * Every listener appends one entry to the shared answers list, and fetch() waits for the entry
 * past the count it saw, so sequential calls read their own answer. An OkHttp interceptor on the
 * shared client rewrites responses for one step, and tearDown removes it so later tests see the
 * server's own answers.
 */
package com.elnovik.nfa;

import static com.elnovik.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elnovik.TestSupport;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.viewadapters.v2.ads.NativeAdsManagerTest;
import com.squareup.okhttp.ResponseBody;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConfigFetcherTest {

    /** A config the server gave earlier. */
    private static final String EARLIER = "{\"networks\":[{\"networkName\":\"Flurry\",\"priority\":1}]}";

    /**
     * Shared by every listener a test creates; the size read just before a fetch is the index of
     * that fetch's answer.
     */
    private final List<String> answers = new ArrayList<>();

    @After
    public void tearDown() {
        // The HTTP client is obtained per application and shared, so an interceptor left behind
        // would alter later fetches.
        HTTPSConnection.getClient(RuntimeEnvironment.getApplication()).interceptors().clear();
    }

    @Test
    public void configIsCachedOnceADayAndServesWhenTheServerFails() throws Exception {
        TestSupport.server();
        ConfigFetcher fetcher = new ConfigFetcher(RuntimeEnvironment.getApplication());
        String cache = fetcher.getCacheKey(ConfigFetcher.NATIVE);
        // This key holds the time the cache was last written, which decides whether a new answer
        // replaces it.
        String written = fetcher.getCacheExpirationKey(ConfigFetcher.NATIVE);

        assertEquals("[Facebook, Admob, DFP_DS]", fetch(fetcher));
        assertTrue(SharedPreference.readString(cache, "").contains("fb-native-1"));

        // Within a day of the last write a new answer is used but not cached
        SharedPreference.writeString(cache, EARLIER);
        // The fresh networks are returned while EARLIER stays in the cache, so the answer was used
        // but not stored.
        assertEquals("[Facebook, Admob, DFP_DS]", fetch(fetcher));
        assertEquals(EARLIER, SharedPreference.readString(cache, ""));

        // A day later it is cached again
        SharedPreference.writeLong(written, SharedPreference.readLong(written, 0) - TimeUnit.HOURS.toMillis(24) - 1000);
        fetch(fetcher);
        assertTrue(SharedPreference.readString(cache, "").contains("fb-native-1"));

        // A day later a config without networks is served from the cache and does not replace it
        SharedPreference.writeLong(written, SharedPreference.readLong(written, 0) - TimeUnit.HOURS.toMillis(24) - 1000);
        // The interceptor lets the real request go through but swaps the response body for an
        // empty network list.
        HTTPSConnection.getClient(RuntimeEnvironment.getApplication()).interceptors().add(chain -> chain.proceed(chain.request())
                .newBuilder().body(ResponseBody.create(null, "{\"networks\":[]}")).build());
        assertEquals("[Facebook, Admob, DFP_DS]", fetch(fetcher));
        assertTrue(SharedPreference.readString(cache, "").contains("fb-native-1"));
        HTTPSConnection.getClient(RuntimeEnvironment.getApplication()).interceptors().clear();

        // The server unreachable: the cached config serves; without one the fetch fails
        NativeAdsManagerTest.configServerUnreachable();
        assertEquals("[Facebook, Admob, DFP_DS]", fetch(fetcher));
        // A cached config with no networks counts as none, so the listener's onError runs.
        SharedPreference.writeString(cache, "{\"networks\":[]}");
        assertEquals("error", fetch(fetcher));
    }

    @Test
    public void fetchesOfTwoTypesAtOnceEachGetTheirOwnConfig() throws Exception {
        TestSupport.server();
        ConfigFetcher fetcher = new ConfigFetcher(RuntimeEnvironment.getApplication());
        fetcher.fetchConfig(ConfigFetcher.NATIVE, listener());
        fetcher.fetchConfig(ConfigFetcher.COMMENTS, listener());
        Thread.sleep(1500); // both answers arrive before the main thread hands them over
        waitUntil(() -> answers.size() == 2);
        // Compared as sets because the two listeners may be called in either order.
        assertEquals(new HashSet<>(Arrays.asList("[Facebook, Admob, DFP_DS]", "[Facebook]")), new HashSet<>(answers));
    }

    /** The fetched networks in the order given to the listener, or "error". */
    private String fetch(ConfigFetcher fetcher) throws Exception {
        // Answers from earlier calls stay in the list, so the count is taken before the fetch
        // starts.
        int before = answers.size();
        fetcher.fetchConfig(ConfigFetcher.NATIVE, listener());
        waitUntil(() -> answers.size() > before);
        return answers.get(before);
    }

    private ConfigFetcher.onConfigFetchedListener listener() {
        return new ConfigFetcher.onConfigFetchedListener() {
            @Override
            public void onFetched(NFAResponse nfaResponse) {
                List<String> names = new ArrayList<>();
                for (Network network : nfaResponse.getNetworks()) {
                    names.add(network.getNetworkName());
                }
                // List.toString gives the bracketed, comma-separated form the assertions compare
                // against.
                answers.add(names.toString());
            }

            @Override
            public void onError() {
                answers.add("error");
            }
        };
    }
}
