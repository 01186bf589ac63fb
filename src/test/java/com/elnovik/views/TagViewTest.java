/*
 * These Robolectric tests cover the tag chips on the article screen. Clicking a chip votes for its
 * tag and raises its count; clicking another chip moves the vote there, and clicking the same chip
 * again withdraws it. Each step is checked in the chip's text and colour, in the Flurry event list
 * and in the vote_tag.json requests that reach the stub server. A second test checks that a chip
 * shows a count stored through TagsManager. A third checks the geometry of the rainbow drawable.
 * The name and count helpers read the chip's child TextViews, so the assertions check what is on
 * screen.
 */
package com.elnovik.views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.elnovik.*;
import com.elnovik.extras.TagsManager;
import com.elnovik.model.Tag;
import com.elnovik.stubserver.StubServer;
import com.elnovik.viewadapters.v2.SummaryViewAdapter;
import com.flurry.android.FlurryAgent;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TagViewTest {

    /**
     * Running before and after every test empties the static event list, so events logged by
     * another test cannot satisfy the anyMatch check below.
     */
    @Before
    @After
    public void clearEvents() {
        FlurryAgent.LOGGED_EVENTS.clear();
    }

    @Test
    public void articleTagChipsVoteAndUnvote() throws Exception {
        StubServer server = TestSupport.server();
        // The device id is set before the activity starts, so the vote bodies carry "tag-voter" as
        // deviceId, which the first request check expects.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "tag-voter");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        // Clusters load from the stub server asynchronously, and the row at position 0 has no view
        // holder to click until they arrive.
        TestSupport.waitUntil(() -> !((SummaryViewAdapter) list.getAdapter()).getClusters().isEmpty());
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.parent).performClick();
        // Clicking the row makes MainActivity start ItemViewActivity; building an activity from
        // that recorded intent opens the clicked article.
        ItemViewActivity article = Robolectric.buildActivity(ItemViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        // the chips get the counts that come with the article's comments
        TagView important = (TagView) article.findViewById(R.id.tag1);
        TagView interesting = (TagView) article.findViewById(R.id.tag2);
        // Counts arrive with the article's comments after the screen is built, so the baselines
        // are read only once a count is shown.
        TestSupport.waitUntil(() -> count(important) > 0);
        int importantCount = count(important);
        int interestingCount = count(interesting);
        assertEquals("Interesting", name(interesting).getText().toString());
        assertEquals(0xFFFFFFFF, name(interesting).getCurrentTextColor());

        interesting.performClick();
        assertTrue(interesting.isChecked());
        assertEquals(interestingCount + 1, count(interesting));
        assertEquals(0xFF1E88E5, name(interesting).getCurrentTextColor());
        // The event records the count before the vote, interestingCount rather than
        // interestingCount + 1, as a string parameter.
        assertTrue(FlurryAgent.LOGGED_EVENTS.stream().anyMatch(e -> e.name.equals("Item tagged")
                && String.valueOf(interestingCount).equals(e.parameters.get("Existing count"))));

        // another tag moves the vote; the same tag again withdraws it
        important.performClick();
        assertTrue(important.isChecked());
        assertFalse(interesting.isChecked());
        assertEquals(importantCount + 1, count(important));
        assertEquals(interestingCount, count(interesting));
        assertEquals(0xFFFFFFFF, name(interesting).getCurrentTextColor());
        important.performClick();
        assertFalse(important.isChecked());
        assertEquals(importantCount, count(important));

        // Three requests are expected: the vote, the move and the withdrawal, in that order.
        TestSupport.waitUntil(() -> server.requests("/api3/vote_tag.json").size() == 3);
        List<Map<String, String>> votes = server.requests("/api3/vote_tag.json");
        assertTrue(votes.get(0).get("body").contains("\"deviceId\":\"tag-voter\",\"clusterId\":1001,\"itemId\":50011,\"tag\":\"Interesting\""));
        // Moving a vote sends the new tag together with the tag it replaces.
        assertTrue(votes.get(1).get("body").contains("\"tag\":\"Important\",\"previousTag\":\"Interesting\""));
        // The search includes the quotes, so the "previousTag" key does not match it; the
        // withdrawal body names no tag at all.
        assertFalse(votes.get(2).get("body").contains("\"tag\""));
    }

    @Test
    public void chipShowsItsArticlesStoredCount() {
        Tag important = new Tag("Important");
        important.count = 4;
        // The chip below is given the same pair, 7 and 77, so it finds this stored list with count
        // 4.
        TagsManager.getInstance(RuntimeEnvironment.getApplication()).setTags(7, 77, List.of(important));
        // The header is inflated from a context themed with AppTheme, without starting any
        // activity.
        ViewGroup header = (ViewGroup) LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme))
                .inflate(R.layout.header_itemview, null);
        TagView chip = (TagView) header.findViewById(R.id.tag1);
        chip.setArticleId(List.of(77L), 7, 77, true, "World");
        assertEquals(4, count(chip));
    }

    private static TextView name(TagView chip) {
        return (TextView) chip.findViewById(R.id.tag_name);
    }

    private static int count(TagView chip) {
        return Integer.parseInt(((TextView) chip.findViewById(R.id.tag_count)).getText().toString());
    }

    /** On the 320 px wide screen, the rainbow's bottom band is 128dp (128 px) wide, centered: x 96..224. */
    @Test
    public void rainbowNarrowsToTheCenteredBottomBand() {
        // The edge runs 256 px across (-160 to 96) over 470 px down, so it crosses x 0 at y 160 ×
        // 470 / 256 = 293.75. The expected value, 96 × 470 / 256 = 176.25, is the height from that
        // crossing to the bottom.
        RainbowDrawable rainbow = new RainbowDrawable(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        // the left edge runs from (-160, 0) at the top to (96, 470) at the bottom
        assertEquals(96 * 470 / 256.0, rainbow.calculateYTranslation(), 0.001);
    }
}
