/*
 * Checks ListMergeUtil.mergeWithFrequency, which inserts ads into a feed list in place and returns
 * the positions where it inserted them.
 */
package com.elnovik.viewadapters.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.elnovik.viewadapters.v2.ads.NativeAdItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListMergeUtilTest {

    /**
     * Feed items are plain strings, so each one can be told apart from the ads and from a
     * NativeAdItem.
     */
    static List<Object> feed(int size) {
        List<Object> feed = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            feed.add("story " + i);
        }
        return feed;
    }

    /** The feed's ads: the first at the start index, then one per frequency; slots past the end or holding an ad are skipped. */
    @Test
    public void adsGoAtTheStartThenEveryFrequency() {
        List<Object> ads = Arrays.<Object>asList("ad 0", "ad 1", "ad 2", "ad 3");

        List<Object> feed = feed(16);
        // In a feed of 16, the ads go to positions 3, 9 and 14 and the list grows to 19; the next
        // slot would fall past the end, so ad 3 is not used.
        assertEquals(Arrays.asList(3, 9, 14), ListMergeUtil.mergeWithFrequency(feed, ads, 3, 9, 5));
        assertEquals(19, feed.size());
        assertEquals("ad 0", feed.get(3));
        assertEquals("ad 2", feed.get(14));
        // Two ads come before position 13, so story 11 ends up there.
        assertEquals("story 11", feed.get(13));

        feed = feed(16);
        NativeAdItem placed = new NativeAdItem(null, 0);
        feed.set(12, placed);
        // After the ads at 3 and 9, the placed item has moved from 12 to 14; that slot already
        // holds an ad, so nothing is inserted there.
        assertEquals(Arrays.asList(3, 9), ListMergeUtil.mergeWithFrequency(feed, ads, 3, 9, 5));
        assertSame(placed, feed.get(14));

        feed = feed(3);
        // With only three stories the start index is already at the end, so nothing is inserted
        // and the list keeps its size.
        assertEquals(0, ListMergeUtil.mergeWithFrequency(feed, ads, 3, 9, 5).size());
        assertEquals(3, feed.size());
    }
}
