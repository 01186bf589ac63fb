/*
 * Clicks each option icon on the first feed card and checks what it starts. Share sends plain text
 * with the app's item link. "Read on site" opens the in-app web view, or an ACTION_VIEW of the
 * article once the external browser setting is on. Sources and videos open the coverage feed with
 * the video flag set to match. Read-later toggles both the icon's selection and item 50011 in the
 * metadata database. A mail app is registered for plain-text sends so the share has a target.
 */
package com.elnovik.viewadapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.elnovik.CoverageVideoFeedActivity;
import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.TestSupport;
import com.elnovik.WebViewActivity;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.utilities.SharedPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The option icons of a story card in the feed. */
@RunWith(RobolectricTestRunner.class)
public class ArticleOptionsListenerTest {

    /**
     * The first card's article URL, expected both as the web view's extra and as the external
     * view's data.
     */
    private static final String URI = "https://www.dailyplanet.example/world/harbour-flood-pact";

    @Test
    public void cardOptionsShareReadOnSiteCoverageAndReadLater() throws Exception {
        TestSupport.server();
        final MainActivity feed = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitUntil(() -> feed.findViewById(R.id.imageViewShareIcon) != null);
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Compose";
        shadowOf(feed.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);

        feed.findViewById(R.id.imageViewShareIcon).performClick();
        // The started activity carries the share intent as its EXTRA_INTENT.
        Intent toMail = shadowOf(feed).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Shared from ElnoVik\nhttp://go.example/elnovik/item/50011", toMail.getStringExtra(Intent.EXTRA_TEXT));

        // Read on site: the in-app browser when no browser offers custom tabs, the browser by setting.
        feed.findViewById(R.id.imageViewWebviewIcon).performClick();
        Intent site = shadowOf(feed).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), site.getComponent().getClassName());
        assertEquals(URI, site.getStringExtra("uri"));
        // The item id of the first card's article is passed along as a long extra.
        assertEquals(50011, site.getLongExtra("bundle_rel_item_id", 0));
        // Written to shared preferences and read on the next click; this test does not set it
        // back.
        SharedPreference.writeBoolean("externalBrowserEnabled", true);
        feed.findViewById(R.id.imageViewWebviewIcon).performClick();
        site = shadowOf(feed).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(URI, site.getDataString());

        feed.findViewById(R.id.imageViewSourcesIcon).performClick();
        // Sources and videos are both started for result and differ only in bundle_key_is_video.
        // The getBooleanExtra defaults are the opposite of the expected values, so a missing extra
        // fails the check.
        Intent more = shadowOf(feed).getNextStartedActivityForResult().intent;
        assertEquals(CoverageVideoFeedActivity.class.getName(), more.getComponent().getClassName());
        assertFalse(more.getBooleanExtra("bundle_key_is_video", true));
        feed.findViewById(R.id.imageViewVideosIcon).performClick();
        assertTrue(shadowOf(feed).getNextStartedActivityForResult().intent.getBooleanExtra("bundle_key_is_video", false));

        feed.findViewById(R.id.imageViewReadLaterIcon).performClick();
        assertTrue(feed.findViewById(R.id.imageViewReadLaterIcon).isSelected());
        assertTrue(ItemMetaDataDbAdapter.getInstance(feed).getReadLaterItemsIds().contains(50011L));
        // A second click undoes the first: the icon is deselected and 50011 leaves the read-later
        // ids.
        feed.findViewById(R.id.imageViewReadLaterIcon).performClick();
        assertFalse(feed.findViewById(R.id.imageViewReadLaterIcon).isSelected());
        assertFalse(ItemMetaDataDbAdapter.getInstance(feed).getReadLaterItemsIds().contains(50011L));
    }
}
