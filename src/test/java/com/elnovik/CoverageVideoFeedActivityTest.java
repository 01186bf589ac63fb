/*
 * Robolectric tests drive the feed's card icons and check the resulting CoverageVideoFeedActivity.
 * For coverage, they check how rows from blocked sources fold into a footer, how a tap reveals
 * them, and how the font grows in portrait and landscape. For videos, they check that a row starts
 * the player with its URL. Each test opens the main screen once through openFromCard and reuses
 * it. rows() forces a layout so that the RecyclerView's children can be read. Blocked sources are
 * stored in the process-wide database, so @After removes them again.
 */
package com.elnovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elnovik.database.SourceDBAdapter;
import com.elnovik.video.VideoPlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** More coverage and videos of a story, reached from a story card of the feed. */
@RunWith(RobolectricTestRunner.class)
public class CoverageVideoFeedActivityTest {

    /**
     * The main screen is built on the first openFromCard call and reused by later calls in the
     * same test.
     */
    private MainActivity feed;

    /** The database outlives the test (its adapters are process-wide): unblock the sources again. */
    @After
    public void unblockSources() {
        // The two sources that coverageFoldsBlockedSourcesAndChangesFont blocks are removed after
        // every test, whichever test ran.
        SourceDBAdapter.getInstance(RuntimeEnvironment.getApplication()).removeBlockedSource("Harbor Times");
        SourceDBAdapter.getInstance(RuntimeEnvironment.getApplication()).removeBlockedSource("Metro Courier");
    }

    private Intent openFromCard(int iconId) throws Exception {
        if (feed == null) {
            // The stub server must be running before MainActivity loads its first cards.
            TestSupport.server();
            feed = Robolectric.buildActivity(MainActivity.class).setup().get();
            // A sources icon exists only once a card has been bound, so this waits for the feed to
            // load.
            TestSupport.waitUntil(() -> feed.findViewById(R.id.imageViewSourcesIcon) != null);
        }
        // findViewById returns the first match, so this clicks the icon of the first card.
        feed.findViewById(iconId).performClick();
        // The result is null if the click started nothing.
        return shadowOf(feed).getNextStartedActivity();
    }

    /** Texts of the laid-out rows: card titles and footer lines. */
    private static List<String> rows(CoverageVideoFeedActivity activity) throws Exception {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // A RecyclerView adds child rows only when it lays out. A 480 by 20000 pixel size is
        // enough to lay out every row of these short lists at once.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Card rows give their title, and footer rows give their top and middle lines. A row
            // with none of these ids adds nothing.
            for (int id : new int[]{R.id.title, R.id.top, R.id.middle}) {
                View text = row.findViewById(id);
                if (text != null) {
                    rows.add(((TextView) text).getText().toString());
                }
            }
        }
        return rows;
    }

    private static float plusFont(CoverageVideoFeedActivity activity) throws Exception {
        // This opens the font-size popup through the menu item, just as a user would.
        shadowOf(activity).clickMenuItem(R.id.actionFontSize);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The size of the first title in the activity is read before the plus button is tapped.
        float before = ((TextView) activity.findViewById(R.id.title)).getTextSize();
        popup.getContentView().findViewById(R.id.imgFontPlus).performClick();
        // A condition that is always true makes waitUntil run the main looper just once.
        TestSupport.waitUntil(() -> true);
        // The list is laid out again, so the rebound rows pick up the new size before it is
        // measured.
        rows(activity);
        // The result is positive when the text grew. For example, 42.0 before and 45.0 after gives
        // 3.0.
        return ((TextView) activity.findViewById(R.id.title)).getTextSize() - before;
    }

    @Test
    public void coverageFoldsBlockedSourcesAndChangesFont() throws Exception {
        Intent coverage = openFromCard(R.id.imageViewSourcesIcon);
        // The source is blocked after the intent is taken but before the activity is built, so the
        // list is built with that source already blocked.
        SourceDBAdapter.getInstance(feed).addBlockedSource("Harbor Times");
        CoverageVideoFeedActivity activity = Robolectric.buildActivity(CoverageVideoFeedActivity.class, coverage).setup().get();
        assertEquals("More sources", activity.getSupportActionBar().getTitle());
        // The one hidden article is folded into a two-line footer, using the singular wording.
        assertEquals(Arrays.asList("Harbour cities sign a shared flood defence pact",
                "Watch: the signing ceremony at the harbour",
                "An article from a blocked source is hidden", "Tap here to show it"), rows(activity));

        ((View) activity.findViewById(R.id.top).getParent()).performClick();
        assertEquals(Arrays.asList("Harbour cities sign a shared flood defence pact",
                "What the flood pact means for coastal towns",
                "Watch: the signing ceremony at the harbour"), rows(activity));

        // The font check runs on the expanded list.
        assertTrue(plusFont(activity) > 0);

        // A second blocked source hides the video row as well. The two hidden rows then fold into
        // one footer with plural wording.
        SourceDBAdapter.getInstance(feed).addBlockedSource("Metro Courier");
        activity = Robolectric.buildActivity(CoverageVideoFeedActivity.class, coverage).setup().get();
        assertEquals(Arrays.asList("Harbour cities sign a shared flood defence pact",
                "2 articles from blocked sources are hidden", "Tap here to show them"), rows(activity));

        // The landscape list is the collapsed one, with its own font size.
        RuntimeEnvironment.setQualifiers("+land");
        // A new activity is built under the landscape qualifiers, and rows() lays it out before
        // its font is measured.
        activity = Robolectric.buildActivity(CoverageVideoFeedActivity.class, coverage).setup().get();
        rows(activity);
        assertTrue(plusFont(activity) > 0);
    }

    @Test
    public void videosListPlaysTheVideo() throws Exception {
        // The videos icon of the first card opens the same activity in its videos mode.
        CoverageVideoFeedActivity activity = Robolectric.buildActivity(CoverageVideoFeedActivity.class,
                openFromCard(R.id.imageViewVideosIcon)).setup().get();
        assertEquals("Videos", activity.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Watch: the signing ceremony at the harbour"), rows(activity));

        // R.id.parent is the first row's root view, so the click plays the first video.
        activity.findViewById(R.id.parent).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("https://metrocourier.example/video/flood-pact-signing", play.getStringExtra("VIDEO_URL"));
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
        // The player must pass the same URL from its intent extra to its VideoView.
        assertEquals(play.getStringExtra("VIDEO_URL"),
                shadowOf((android.widget.VideoView) player.findViewById(R.id.video_view)).getVideoURIString());
    }
}
