/*
 * Registers fake apps that answer a plain-text ACTION_SEND, then opens the share chooser from the
 * main menu and from ShareLogic for one article, reading each target's package, subject and text.
 * The chooser's first target is its EXTRA_INTENT and the others are in EXTRA_INITIAL_INTENTS,
 * which targets() walks in that order. The article test also waits until the server has seen a
 * request on the item's path and a share report whose body holds the article URI.
 */
package com.elnovik.share;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;

import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.TestSupport;
import com.elnovik.grow.EventParameter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The share chooser offers the sharing apps, each with its text; an article's share is reported. */
@RunWith(RobolectricTestRunner.class)
public class ShareLogicTest {

    /**
     * Registered before each test; the last test removes all of them again.
     */
    private static final String[] APPS = {"com.example.mail", "com.twitter.android", "com.whatsapp"};

    @Before
    public void installSharingApps() {
        for (String app : APPS) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = app;
            // Each package gets its own activity name, so the package manager lists it as a
            // separate target for the text/plain send intent.
            info.activityInfo.name = app + ".Share";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
        }
    }

    /** The chooser's targets in its order, one "package: subject | text" line each. */
    private static String targets(Intent chooser) {
        StringBuilder out = new StringBuilder();
        Parcelable[] rest = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // Starting i at -1 reads the EXTRA_INTENT target first, then each initial intent from
        // index 0.
        for (int i = -1; i < rest.length; i++) {
            Intent target = i < 0 ? (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT) : (Intent) rest[i];
            out.append(target.getPackage()).append(": ").append(target.getStringExtra(Intent.EXTRA_SUBJECT))
                    .append(" | ").append(target.getStringExtra(Intent.EXTRA_TEXT)).append('\n');
        }
        return out.toString();
    }

    @Test
    public void appIsSharedFromTheMainMenu() throws Exception {
        TestSupport.server();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_share_app);
        // The asserted order runs opposite to APPS, and one package gets a text with line breaks
        // instead of the sentence the other two share.
        assertEquals("com.whatsapp: ElnoVik | I read the news with ElnoVik, try it: http://www.elnovik.example/app\n"
                + "com.twitter.android: ElnoVik | Reading the news with ElnoVik\n \n http://www.elnovik.example/app\n"
                + "com.example.mail: ElnoVik | I read the news with ElnoVik, try it: http://www.elnovik.example/app\n",
                targets(shadowOf(main).getNextStartedActivity()));
    }

    @Test
    public void articleShareTextsPerAppAndReport() throws Exception {
        final String uri = "https://www.sportswire.example/athletics/relay-record";
        // Counts are read before sharing, because the server's request lists can already hold
        // entries from earlier tests.
        final int pings = TestSupport.server().requests("/elnovik/item/50031").size();
        final int reports = TestSupport.server().requests("report_item_shared").size();
        new ShareLogic(RuntimeEnvironment.getApplication(), uri, "Relay record", 50031)
                .share(EventParameter.from("Shared from", "Summary"));
        // Every target's text ends in a short link built from the item ID 50031, not the article
        // URI.
        assertEquals("com.whatsapp: Relay record | Shared from ElnoVik\nhttp://go.example/elnovik/item/50031\n"
                + "com.twitter.android: Relay record | Relay record via @ElnoVik\nhttp://go.example/elnovik/item/50031\n"
                + "com.example.mail: Relay record | Shared from ElnoVik\nhttp://go.example/elnovik/item/50031\n",
                targets(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()));
        // The test polls because the requests are checked after share() returns: a new request on
        // the item path, and, among the share reports after the earlier count, one whose body
        // contains the URI.
        TestSupport.waitUntil(() -> TestSupport.server().requests("/elnovik/item/50031").size() > pings
                && TestSupport.server().requests("report_item_shared").stream().skip(reports)
                .anyMatch(r -> r.get("body").contains(uri)));
    }

    @Test
    public void withoutSharingAppsTheChooserStillOpens() {
        // With every registered package removed there are no send targets, yet showShareAppList
        // still starts an ACTION_CHOOSER.
        for (String app : APPS) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .removeResolveInfosForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), app);
        }
        new ShareLogic(RuntimeEnvironment.getApplication()).showShareAppList();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }
}
