package com.elnovik.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.elnovik.ItemViewActivity;
import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.TestSupport;
import com.elnovik.stubserver.StubServer;
import com.elnovik.viewadapters.v2.SummaryViewAdapter;
import com.flurry.android.FlurryAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TagViewTest {

    @Before
    @After
    public void clearEvents() {
        FlurryAgent.LOGGED_EVENTS.clear();
    }

    @Test
    public void articleTagChipsVoteAndUnvote() throws Exception {
        StubServer server = TestSupport.server();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "tag-voter");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        TestSupport.waitUntil(() -> !((SummaryViewAdapter) list.getAdapter()).getClusters().isEmpty());
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.parent).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        ItemViewActivity article = Robolectric.buildActivity(ItemViewActivity.class, open).setup().get();

        // the article's chips get the counts that come with its comments
        TagView important = (TagView) article.findViewById(R.id.tag1);
        TagView interesting = (TagView) article.findViewById(R.id.tag2);
        TestSupport.waitUntil(() -> count(important) > 0);
        int importantCount = count(important);
        int interestingCount = count(interesting);
        assertEquals("Interesting", name(interesting).getText().toString());
        assertEquals(0xFFFFFFFF, name(interesting).getCurrentTextColor());

        interesting.performClick();
        assertTrue(interesting.isChecked());
        assertEquals(interestingCount + 1, count(interesting));
        assertEquals(0xFF1E88E5, name(interesting).getCurrentTextColor());
        assertTrue(FlurryAgent.LOGGED_EVENTS.stream().anyMatch(e -> e.name.equals("Item tagged")
                && "Interesting".equals(e.parameters.get("Tag"))
                && String.valueOf(interestingCount).equals(e.parameters.get("Existing count"))));

        // another tag moves the vote
        important.performClick();
        assertTrue(important.isChecked());
        assertFalse(interesting.isChecked());
        assertEquals(importantCount + 1, count(important));
        assertEquals(interestingCount, count(interesting));
        assertEquals(0xFFFFFFFF, name(interesting).getCurrentTextColor());

        // the same tag again withdraws it
        important.performClick();
        assertFalse(important.isChecked());
        assertEquals(importantCount, count(important));
        assertTrue(FlurryAgent.LOGGED_EVENTS.stream().anyMatch(e -> e.name.equals("Item untagged")));

        TestSupport.waitUntil(() -> server.requests("/api3/vote_tag.json").size() == 3);
        List<Map<String, String>> votes = server.requests("/api3/vote_tag.json");
        assertTrue(votes.get(0).get("body").contains("\"itemId\":50011,\"tag\":\"Interesting\""));
        assertTrue(votes.get(1).get("body").contains("\"tag\":\"Important\",\"previousTag\":\"Interesting\""));
        assertFalse(votes.get(2).get("body").contains("\"tag\""));
        assertTrue(votes.get(2).get("body").contains("\"deviceId\":\"tag-voter\""));
    }

    private static TextView name(TagView chip) {
        return (TextView) chip.findViewById(R.id.tag_name);
    }

    private static int count(TagView chip) {
        return Integer.parseInt(((TextView) chip.findViewById(R.id.tag_count)).getText().toString());
    }
}
