/*
 * Robolectric test of the in-app browser. It builds the activity with the extras of an opened
 * article, then checks the toolbar title and subtitle and the URL and Referer header given to the
 * WebView. It checks back, forward and refresh through the ShadowWebView counters, the dimming of
 * a pressed icon, and sharing, which starts a chooser and pings the server. The nested shadow
 * replaces Toast.makeText for the whole class through @Config.
 */
package com.elnovik;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Collections;

/** The in-app browser loads the page; back, forward, refresh and share. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewActivityTest.NullTextToast.class)
public class WebViewActivityTest {

    /** WebViewFragment makes its progress toast with no text yet, which Android allows and Robolectric's toast does not. */
    @Implements(Toast.class)
    public static class NullTextToast extends ShadowToast {
        /**
         * Builds a toast with its duration only, so a null text never reaches Robolectric's own
         * makeText.
         */
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = new Toast(context);
            toast.setDuration(duration);
            return toast;
        }
    }

    @Test
    public void pageLoadsAndToolbarActionsWork() throws Exception {
        // Called for its side effect, starting the shared test server before the activity makes
        // requests.
        TestSupport.server();
        // The ResolveInfo gives ACTION_SEND with text/plain a handler, so the share action has a
        // target to resolve.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Compose";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
        // As WebviewFallback opens an article.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("title", "Chip maker to open a new plant in the north")
                .putExtra("uri", "https://techledger.example/2026/chip-plant-north")
                .putExtra("associatedSource", "Tech Ledger")
                .putExtra("bundle_rel_item_id", 50021L);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("Chip maker to open a new plant in the north", activity.getSupportActionBar().getTitle());
        assertEquals("Tech Ledger", activity.getSupportActionBar().getSubtitle());
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.webView));
        assertEquals("https://techledger.example/2026/chip-plant-north", web.getLastLoadedUrl());
        assertEquals(Collections.singletonMap("Referer", "http://www.portal.example/"), web.getLastAdditionalHttpHeaders());

        // Only going back is allowed; going forward stays false. Previous therefore calls goBack
        // once and Next calls nothing, which gives the counts 1 and 0.
        web.setCanGoBack(true);
        shadowOf(activity).clickMenuItem(R.id.actionPrevious);
        shadowOf(activity).clickMenuItem(R.id.actionNext);
        shadowOf(activity).clickMenuItem(R.id.actionRefresh);
        assertEquals(1, web.getGoBackInvocations());
        assertEquals(0, web.getGoForwardInvocations());
        assertEquals(1, web.getReloadInvocations());
        // the pressed icon is dimmed, and lit again on the main thread 300 ms later
        Drawable icon = shadowOf(activity).getOptionsMenu().findItem(R.id.actionRefresh).getIcon();
        // Real time passes and the icon stays dimmed, because restoring it waits on the main
        // looper's clock. idleFor then moves that clock 300 ms forward and runs the restore.
        Thread.sleep(400);
        assertEquals(100, icon.getAlpha());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(255, icon.getAlpha());

        // The item's ping count is taken before sharing, so the wait below needs a new ping.
        final int pings = TestSupport.server().requests("/elnovik/item/50021").size();
        shadowOf(activity).clickMenuItem(R.id.actionShare);
        // The started activity is a chooser, and the send intent itself is carried as its
        // EXTRA_INTENT.
        Intent toMail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Chip maker to open a new plant in the north", toMail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Shared from ElnoVik\nhttp://go.example/elnovik/item/50021", toMail.getStringExtra(Intent.EXTRA_TEXT));
        // The share ping reaches the server asynchronously, so the test polls for a count above
        // the earlier one.
        TestSupport.waitUntil(() -> TestSupport.server().requests("/elnovik/item/50021").size() > pings);
    }
}
