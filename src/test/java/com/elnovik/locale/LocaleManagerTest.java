/*
 * Checks the feed URLs that LocaleManager builds for the current locale, and the topic path that
 * CommonUtilities.getMyTopicUrl derives from followed topics, by comparing each against a literal
 * expected string.
 */
package com.elnovik.locale;

import static org.junit.Assert.assertEquals;

import com.elnovik.model.Topic;
import com.elnovik.utilities.CommonUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocaleManagerTest {

    @Test
    public void feedUrlsOfTheCurrentLocale() {
        LocaleManager lm = LocaleManager.getInstance();
        String api = "http://static.elnovik.example/api";
        // Trace: getAllNewsURL(10, 25, 24) puts its third argument first, then the encoded topic,
        // then the other two in order, giving 24/All%20Topics/10/25.
        assertEquals(api + "6/world/get_mixed_summary_global/24/All%20Topics/10/25.json", lm.getAllNewsURL(10, 25, 24));
        assertEquals(api + "6/world/get_my_news_global/168/0/10/Middle%20East.json", lm.getTopicURL(0, 10, "Middle East", 168));
        assertEquals(api + "3/world/get_notifications_summary/5/30.json", lm.getNotificationsURL(5, 30));
        assertEquals(api + "6/world/get_cluster_global/1001.json", lm.getSingleClusterURL(1001));

        // My News: the followed topics sorted regardless of case, each encoded (spaces and dots too)
        List<Topic> followed = new ArrayList<>();
        // An empty list yields an empty path, with no separator.
        assertEquals("", CommonUtilities.getMyTopicUrl(followed));
        for (String name : new String[]{"U.S. Politics", "economy", "Middle East"}) {
            Topic topic = new Topic();
            topic.setTopicName(name);
            followed.add(topic);
        }
        assertEquals("economy/Middle%20East/U%2ES%2E%20Politics", CommonUtilities.getMyTopicUrl(followed));
        // getMyTopicsURL places the same joined path as getMyTopicUrl after its numbers, which
        // appear third argument first: 0/40/25.
        assertEquals(api + "6/world/get_my_news_global/0/40/25/economy/Middle%20East/U%2ES%2E%20Politics.json",
                lm.getMyTopicsURL(40, 25, 0, followed));
    }
}
