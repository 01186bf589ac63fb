package com.elnovik.nfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.elnovik.TestSupport;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.viewadapters.v2.SummaryViewAdapter;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SummaryAdConsumerTest {

    @Test
    public void slotsFollowTheStoriesAndTheListMode() {
        TestSupport.server();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NativeAdsManager manager = new NativeAdsManager(activity, ConfigFetcher.NATIVE);
        SummaryAdConsumer consumer = new SummaryAdConsumer(activity, manager, 0);
        consumer.setAdapter(new SummaryViewAdapter(activity, consumer, null, null));

        assertEquals(Collections.emptyList(), slots(consumer, 3));
        assertEquals(Arrays.asList(3), slots(consumer, 4));
        assertEquals(Arrays.asList(3), slots(consumer, 8));
        assertEquals(Arrays.asList(3, 9), slots(consumer, 9));
        assertEquals(Arrays.asList(3, 9, 16, 23), slots(consumer, 21));

        // Fewer stories drop the last slots; their ads go back to the manager, the first keep theirs
        NativeAd first = new NativeAd(activity);
        NativeAd last = new NativeAd(activity);
        consumer.consume(Arrays.asList(first, new NativeAd(activity), new NativeAd(activity), last));
        assertEquals(Arrays.asList(3, 9), slots(consumer, 9));
        assertSame(first, consumer.getAds().get(0).getAssignedAd());
        assertEquals(2, consumer.getAds().size());

        // The collapsed list puts ten rows between the ads
        SharedPreference.writeInteger("list_mode", 1);
        assertEquals(Arrays.asList(3, 9), slots(consumer, 17));
        assertEquals(Arrays.asList(3, 9, 19), slots(consumer, 18));
        assertNull(consumer.getAds().get(2).getAssignedAd());
        assertEquals(1, consumer.missingAdsCount());
    }

    /** Lays the consumer's slots into a list of the given number of stories; the rows that hold ads. */
    private static List<Integer> slots(SummaryAdConsumer consumer, int stories) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < stories; i++) {
            items.add("story " + i);
        }
        consumer.fillAds(items);
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof NativeAdItem) {
                rows.add(i);
            }
        }
        return rows;
    }
}
