package com.elnovik.nfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elnovik.TestSupport;
import com.elnovik.model.Comment;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.viewadapters.v2.SummaryViewAdapter;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Where the feed's and the comments' consumers put their ad slots. */
@RunWith(RobolectricTestRunner.class)
public class AdConsumerTest {

    @Test
    public void slotsFollowTheStoriesAndTheListMode() {
        NativeAdsManager manager = manager(ConfigFetcher.NATIVE);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SummaryAdConsumer consumer = new SummaryAdConsumer(activity, manager, 0);
        consumer.setAdapter(new SummaryViewAdapter(activity, consumer, null, null));

        // A slot is laid only when a story follows it: 3 stories give none, 4 put one at row 3.
        // Between slots come five stories, then six each time, giving rows 9, 16 and 23.
        assertEquals(Collections.emptyList(), slots(consumer, 3));
        assertEquals(Arrays.asList(3), slots(consumer, 4));
        assertEquals(Arrays.asList(3), slots(consumer, 8));
        assertEquals(Arrays.asList(3, 9), slots(consumer, 9));
        assertEquals(Arrays.asList(3, 9, 16, 23), slots(consumer, 21));

        // Fewer stories drop the last slots; the first keep their ads
        NativeAd first = new NativeAd(activity);
        // Four ads for two slots; the list shrinks from 21 stories to 9.
        consumer.consume(Arrays.asList(first, new NativeAd(activity), new NativeAd(activity), new NativeAd(activity)));
        assertEquals(Arrays.asList(3, 9), slots(consumer, 9));
        assertSame(first, consumer.getAds().get(0).getAssignedAd());

        // The collapsed list puts ten rows between the ads
        SharedPreference.writeInteger("list_mode", 1);
        // With 17 stories the last one is at row 18, so no slot at 19; the 18th story brings it.
        assertEquals(Arrays.asList(3, 9), slots(consumer, 17));
        assertEquals(Arrays.asList(3, 9, 19), slots(consumer, 18));
        // Of the three slots, one has no ad.
        assertEquals(1, consumer.missingAdsCount());
    }

    @Test
    public void commentAdsGoAfterWholeThreads() {
        CommentsAdConsumer consumer = new CommentsAdConsumer(manager(ConfigFetcher.COMMENTS));

        // Two threads are too few, however many replies they have
        consumer.onDataCountChanged(comments("{id:1,replies:[{id:2},{id:3}]},{id:4,replies:[{id:5}]}"));
        // Only top-level comments count as threads; replies do not.
        assertEquals(0, consumer.getAds().size());

        // Three to six threads: one ad after the last comment
        consumer.onDataCountChanged(comments("{id:1},{id:2,replies:[{id:3}]},{id:4}"));
        assertEquals(1, consumer.getAds().size());
        // Four flattened comments at 0 to 3 put the ad at row 4.
        assertTrue(consumer.isAdPosition(4));

        // More: an ad after every seventh thread, after all of its replies
        consumer.onDataCountChanged(comments("{id:1},{id:2},{id:3},{id:4},{id:5},{id:6},"
                + "{id:7,replies:[{id:8,replies:[{id:9}]},{id:10}]},{id:11}"));
        assertEquals(1, consumer.getAds().size());
        // Thread 7 sits at 6 with replies 8, 9 and 10 at 7 to 9, so the ad goes to 10, after the
        // last reply.
        assertFalse(consumer.isAdPosition(9));
        assertTrue(consumer.isAdPosition(10));
        // Comment 11 shows at row 11 but is item 10 of the data.
        assertEquals(10, consumer.getRealPosition(11));
    }

    /** Lays the consumer's slots into a list of the given number of stories; the rows that hold ads. */
    private static List<Integer> slots(SummaryAdConsumer consumer, int stories) {
        List<Object> items = new ArrayList<>(Collections.nCopies(stories, "story"));
        // fillAds inserts the ad items into the given list in place.
        consumer.fillAds(items);
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof NativeAdItem) {
                rows.add(i);
            }
        }
        return rows;
    }

    /** Top-level comments with their replies, flattened as the comment list shows them. */
    private static List<Comment> comments(String threads) {
        List<Comment> list = new ArrayList<>();
        for (Comment thread : new Gson().fromJson("[" + threads + "]", Comment[].class)) {
            list.addAll(thread.flatten());
        }
        return list;
    }

    /**
     * The stub server must be up before the manager is built.
     */
    private static NativeAdsManager manager(int adType) {
        TestSupport.server();
        return new NativeAdsManager(Robolectric.buildActivity(Activity.class).setup().get(), adType);
    }
}
