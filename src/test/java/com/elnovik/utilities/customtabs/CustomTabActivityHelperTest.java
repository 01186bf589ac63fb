/*
 * Registers a browser that answers both view intents and the custom tabs service, plus a mail app
 * for plain-text sends. It then checks that "Read on site" on a feed card launches a custom tab in
 * that browser and that the tab's action button shares the article. install adds one resolve entry
 * per intent to the shadow package manager. shareFromTab clicks the icon, reads the tab intent,
 * fires the action button's pending intent with the page URI as data, and returns the share intent
 * that follows. The test runs once for the first card and once after scrolling to the second.
 */
package com.elnovik.utilities.customtabs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsService;
import android.support.v7.widget.RecyclerView;

import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** "Read on site" opens the article in a custom tab, whose share button shares it. */
@RunWith(RobolectricTestRunner.class)
public class CustomTabActivityHelperTest {

    private static void install(Intent intent, String pkg, boolean service) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        // A service entry fills serviceInfo and keeps an empty activityInfo; the package and class
        // names go on whichever info the flag selects.
        info.serviceInfo = service ? new ServiceInfo() : null;
        (service ? info.serviceInfo : info.activityInfo).packageName = pkg;
        (service ? info.serviceInfo : info.activityInfo).name = pkg + ".Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** "Read on site" on the first card shown, then the tab's share button pressed on the page. */
    private static Intent shareFromTab(MainActivity feed, String page) throws Exception {
        feed.findViewById(R.id.imageViewWebviewIcon).performClick();
        Intent tab = shadowOf(feed).getNextStartedActivity();
        assertEquals("com.example.browser", tab.getPackage());
        // The tab opens a redirect page with the real page after "#url=", not the article URL
        // itself.
        assertEquals("https://out.redirect.example/redirect.html#url=" + page, tab.getDataString());
        Bundle button = tab.getBundleExtra(CustomTabsIntent.EXTRA_ACTION_BUTTON_BUNDLE);
        ((PendingIntent) button.getParcelable(CustomTabsIntent.KEY_PENDING_INTENT))
                .send(RuntimeEnvironment.getApplication(), 0, new Intent().setData(Uri.parse(page)));
        TestSupport.waitUntil(() -> true);
        // The activity started from the application carries the share intent as its EXTRA_INTENT,
        // which is what gets returned.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void articleOpensInCustomTabAndItsShareButtonSharesIt() throws Exception {
        TestSupport.server();
        final MainActivity feed = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitUntil(() -> feed.findViewById(R.id.imageViewWebviewIcon) != null);
        // The ACTION_VIEW entry lets the browser be found, the connection-service entry marks it
        // as supporting custom tabs, and the mail entry gives the share a target.
        install(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com")), "com.example.browser", false);
        install(new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage("com.example.browser"), "com.example.browser", true);
        install(new Intent(Intent.ACTION_SEND).setType("text/plain"), "com.example.mail", false);

        Intent toMail = shareFromTab(feed, "https://www.dailyplanet.example/world/harbour-flood-pact");
        assertEquals("Harbour cities sign a shared flood defence pact", toMail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text carries the app's item link for 50011 rather than the publisher's URL.
        assertEquals("Shared from ElnoVik\nhttp://go.example/elnovik/item/50011", toMail.getStringExtra(Intent.EXTRA_TEXT));

        ((RecyclerView) feed.findViewById(R.id.recycler_view)).scrollToPosition(1);
        TestSupport.waitUntil(() -> true);
        toMail = shareFromTab(feed, "https://techledger.example/2026/chip-plant-north");
        assertEquals("Chip maker to open a new plant in the north", toMail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Shared from ElnoVik\nhttp://go.example/elnovik/item/50021", toMail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
