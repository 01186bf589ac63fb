package com.elnovik.nfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elnovik.TestSupport;
import com.elnovik.model.Comment;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommentsAdConsumerTest {

    @Test
    public void commentAdsGoAfterWholeThreads() {
        TestSupport.server();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CommentsAdConsumer consumer = new CommentsAdConsumer(new NativeAdsManager(activity, ConfigFetcher.COMMENTS));

        // Two threads are too few, however many replies they have
        consumer.onDataCountChanged(comments("{id:1,replies:[{id:2},{id:3}]},{id:4,replies:[{id:5}]}"));
        assertEquals(0, consumer.getAds().size());

        // Three to six threads: one ad after the last comment
        consumer.onDataCountChanged(comments("{id:1},{id:2,replies:[{id:3}]},{id:4}"));
        assertEquals(1, consumer.getAds().size());
        assertTrue(consumer.isAdPosition(4));

        // More: an ad after every seventh thread, after all of its replies
        consumer.onDataCountChanged(comments("{id:1},{id:2},{id:3},{id:4},{id:5},{id:6},"
                + "{id:7,replies:[{id:8,replies:[{id:9}]},{id:10}]},{id:11}"));
        assertEquals(1, consumer.getAds().size());
        assertFalse(consumer.isAdPosition(9));
        assertTrue(consumer.isAdPosition(10));
        assertEquals(10, consumer.getRealPosition(11));
        assertEquals(5, consumer.getRealPosition(5));
    }

    /** Top-level comments with their replies, flattened as the comment list shows them. */
    private static List<Comment> comments(String threads) {
        List<Comment> list = new ArrayList<>();
        for (Comment thread : new Gson().fromJson("[" + threads + "]", Comment[].class)) {
            list.addAll(thread.flatten());
        }
        return list;
    }
}
