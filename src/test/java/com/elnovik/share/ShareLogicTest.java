package com.elnovik.share;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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

import java.util.LinkedHashMap;
import java.util.Map;

/** Job 16: the share chooser offers the sharing apps, each with its text; an article's share is reported. */
@RunWith(RobolectricTestRunner.class)
public class ShareLogicTest {

    @Before
    public void installSharingApps() {
        for (String app : new String[]{"com.example.mail", "com.twitter.android", "com.whatsapp"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = app;
            info.activityInfo.name = app + ".Share";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
        }
    }

    /** The chooser's targets in its order (package to text), all with the given subject. */
    private static Map<String, String> targets(Intent chooser, String subject) {
        Map<String, String> texts = new LinkedHashMap<>();
        Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        texts.put(first.getPackage(), first.getStringExtra(Intent.EXTRA_TEXT));
        for (Parcelable p : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            texts.put(((Intent) p).getPackage(), ((Intent) p).getStringExtra(Intent.EXTRA_TEXT));
            assertEquals(subject, ((Intent) p).getStringExtra(Intent.EXTRA_SUBJECT));
        }
        assertEquals(subject, first.getStringExtra(Intent.EXTRA_SUBJECT));
        return texts;
    }

    @Test
    public void appIsSharedFromTheMainMenu() throws Exception {
        TestSupport.server();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_share_app);
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("com.whatsapp", "I read the news with ElnoVik, try it: http://www.elnovik.example/app");
        expected.put("com.twitter.android", "Reading the news with ElnoVik\n \n http://www.elnovik.example/app");
        expected.put("com.example.mail", "I read the news with ElnoVik, try it: http://www.elnovik.example/app");
        assertEquals(expected, targets(shadowOf(main).getNextStartedActivity(), "ElnoVik"));
    }

    @Test
    public void articleShareTextsPerAppAndReport() throws Exception {
        TestSupport.server();
        final int pings = TestSupport.server().requests("/elnovik/item/50031").size();
        final int reports = TestSupport.server().requests("report_item_shared").size();
        Application app = RuntimeEnvironment.getApplication();
        new ShareLogic(app, "https://www.sportswire.example/athletics/relay-record",
                "City runners take the relay title in record time", 50031)
                .share(EventParameter.from("Shared from", "Summary"));
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("com.whatsapp", "Shared from ElnoVik\nhttp://go.example/elnovik/item/50031");
        expected.put("com.twitter.android", "City runners take the relay title in record time via @ElnoVik\nhttp://go.example/elnovik/item/50031");
        expected.put("com.example.mail", "Shared from ElnoVik\nhttp://go.example/elnovik/item/50031");
        assertEquals(expected, targets(shadowOf(app).getNextStartedActivity(), "City runners take the relay title in record time"));
        TestSupport.waitUntil(() -> TestSupport.server().requests("/elnovik/item/50031").size() > pings
                && TestSupport.server().requests("report_item_shared").stream().skip(reports)
                .anyMatch(r -> r.get("body").contains("https://www.sportswire.example/athletics/relay-record")));
    }
}
