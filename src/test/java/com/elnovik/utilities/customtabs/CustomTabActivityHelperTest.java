package com.elnovik.utilities.customtabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsCallback;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsService;
import android.support.customtabs.ICustomTabsCallback;
import android.support.customtabs.ICustomTabsService;
import android.support.v7.widget.RecyclerView;

import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.TestSupport;
import com.elnovik.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Job 15: "read on site" opens the article in a custom tab, whose share button shares it; no such browser, the in-app browser. */
@RunWith(RobolectricTestRunner.class)
public class CustomTabActivityHelperTest {

    private static final String BROWSER = "com.example.browser";
    private static final Intent VIEW = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
    private final ICustomTabsCallback[] session = new ICustomTabsCallback[1];

    /** The browser's side of the custom tabs connection. */
    private final ICustomTabsService.Stub browserService = new ICustomTabsService.Stub() {
        public boolean warmup(long flags) { return true; }
        public boolean newSession(ICustomTabsCallback callback) { session[0] = callback; return true; }
        public boolean mayLaunchUrl(ICustomTabsCallback callback, Uri url, Bundle extras, List<Bundle> others) { return false; }
        public Bundle extraCommand(String command, Bundle args) { return null; }
        public boolean updateVisuals(ICustomTabsCallback callback, Bundle bundle) { return false; }
        public boolean requestPostMessageChannel(ICustomTabsCallback callback, Uri origin) { return false; }
        public int postMessage(ICustomTabsCallback callback, String message, Bundle extras) { return 0; }
    };

    private void installBrowser() {
        ResolveInfo activity = new ResolveInfo();
        activity.activityInfo = new ActivityInfo();
        activity.activityInfo.packageName = BROWSER;
        activity.activityInfo.name = BROWSER + ".Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(VIEW, activity);
        Intent tabs = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(BROWSER);
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = BROWSER;
        service.serviceInfo.name = BROWSER + ".Tabs";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(tabs, service);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                tabs, new ComponentName(BROWSER, BROWSER + ".Tabs"), browserService);
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Compose";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
    }

    /** Taps "read on site" on the first card shown and returns the tab the browser is asked for. */
    private static Intent readOnSite(MainActivity feed) {
        feed.findViewById(R.id.imageViewWebviewIcon).performClick();
        return shadowOf(feed).getNextStartedActivity();
    }

    /** The tab's share button, pressed on the given page: the mail app's share intent. */
    private static Intent shareFromTab(Intent tab, String page) throws Exception {
        Bundle button = tab.getBundleExtra(CustomTabsIntent.EXTRA_ACTION_BUTTON_BUNDLE);
        ((PendingIntent) button.getParcelable(CustomTabsIntent.KEY_PENDING_INTENT))
                .send(RuntimeEnvironment.getApplication(), 0, new Intent().setData(Uri.parse(page)));
        TestSupport.waitUntil(() -> true);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void articleOpensInCustomTabAndItsShareButtonSharesIt() throws Exception {
        TestSupport.server();
        installBrowser();
        final MainActivity feed = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitUntil(() -> feed.findViewById(R.id.imageViewWebviewIcon) != null);
        assertNotNull(feed.mCustomTabActivityHelper.getSession());

        Intent tab = readOnSite(feed);
        assertEquals(BROWSER, tab.getPackage());
        assertEquals("https://out.redirect.example/redirect.html#url=https://www.dailyplanet.example/world/harbour-flood-pact",
                tab.getDataString());
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        // The page failed to load: the next redirect host is tried.
        session[0].onNavigationEvent(CustomTabsCallback.NAVIGATION_FAILED, null);
        TestSupport.waitUntil(() -> true);
        assertTrue(shadowOf(feed).getNextStartedActivity().getDataString().startsWith("https://out2.redirect.example/"));

        Intent toMail = shareFromTab(tab, "https://www.dailyplanet.example/world/harbour-flood-pact");
        assertEquals("Harbour cities sign a shared flood defence pact", toMail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Shared from ElnoVik\nhttp://go.example/elnovik/item/50011", toMail.getStringExtra(Intent.EXTRA_TEXT));

        ((RecyclerView) feed.findViewById(R.id.recycler_view)).scrollToPosition(1);
        TestSupport.waitUntil(() -> true);
        toMail = shareFromTab(readOnSite(feed), "https://techledger.example/2026/chip-plant-north");
        assertEquals("Chip maker to open a new plant in the north", toMail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Shared from ElnoVik\nhttp://go.example/elnovik/item/50021", toMail.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(feed.getPackageManager()).removeResolveInfosForIntent(VIEW, BROWSER);
        Intent fallback = readOnSite(feed);
        assertEquals(WebViewActivity.class.getName(), fallback.getComponent().getClassName());
        assertEquals("https://techledger.example/2026/chip-plant-north", fallback.getStringExtra("uri"));
        assertEquals(50021, fallback.getLongExtra("bundle_rel_item_id", 0));
    }
}
