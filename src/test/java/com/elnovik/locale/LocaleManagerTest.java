package com.elnovik.locale;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.elnovik.TestSupport;
import com.elnovik.model.Topic;
import com.elnovik.utilities.CommonUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocaleManagerTest {

    static List<Topic> topics(String... names) {
        List<Topic> topics = new ArrayList<>();
        for (String name : names) {
            Topic topic = new Topic();
            topic.setTopicName(name);
            topics.add(topic);
        }
        return topics;
    }

    @Test
    public void feedUrlsOfTheCurrentLocale() {
        LocaleManager lm = LocaleManager.getInstance();
        String host = "http://static.elnovik.example/";
        assertEquals(host + "api6/world/get_mixed_summary_global/24/All%20Topics/10/25.json", lm.getAllNewsURL(10, 25, 24));
        assertEquals(host + "api6/world/get_my_news_global/168/0/10/Middle%20East.json", lm.getTopicURL(0, 10, "Middle East", 168));
        assertEquals(host + "api3/world/get_notifications_summary/5/30.json", lm.getNotificationsURL(5, 30));
        assertEquals(host + "api6/world/get_cluster_global/1001.json", lm.getSingleClusterURL(1001));

        // My News: the followed topics sorted regardless of case, each encoded (spaces and dots too)
        List<Topic> followed = topics("U.S. Politics", "economy", "Middle East");
        assertEquals("economy/Middle%20East/U%2ES%2E%20Politics", CommonUtilities.getMyTopicUrl(followed));
        assertEquals(host + "api6/world/get_my_news_global/0/40/25/economy/Middle%20East/U%2ES%2E%20Politics.json",
                lm.getMyTopicsURL(40, 25, 0, followed));
        assertEquals("", CommonUtilities.getMyTopicUrl(topics()));
    }

    @Test
    public void urlsFollowAChangeOfLocale() {
        TestSupport.server();
        Context context = RuntimeEnvironment.getApplication();
        LocaleManager lm = LocaleManager.getInstance();
        try {
            lm.setLocale("es", context);
            assertEquals("http://static.elnovik.example/api6/world/get_mixed_summary_global/0/All%20Topics/0/10.json".replace("world", "mundo"),
                    lm.getAllNewsURL(0, 10, 0));
            lm.setLocale("xx", context);
            assertEquals("mundo", lm.getCurrentLocale().getSubsystem());
        } finally {
            lm.setLocale("en", context);
        }
        assertEquals("http://static.elnovik.example/api3/world/get_notifications_summary/0/30.json", lm.getNotificationsURL(0, 30));
    }
}
