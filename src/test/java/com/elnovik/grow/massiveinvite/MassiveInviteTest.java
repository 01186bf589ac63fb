/*
 * Robolectric tests of the invite-friends challenge. An end-to-end run has the inviter's promoter
 * card open the invite flow and report three invitation ids to the stub server. Three simulated
 * friend installs then report those ids, and the inviter's next session shows the won dialog.
 * Other tests feed JSON straight into the MassiveInviteManager singleton to check when the
 * promoter and progress cards may show. That instance lives for the whole process, so its status
 * is reset after each test; the config and status helpers build the JSON it parses.
 */
package com.elnovik.grow.massiveinvite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.elnovik.*;
import com.elnovik.fragments.MassiveInviteCompletedDialog;
import com.elnovik.fragments.MassiveInviteDialog;
import com.elnovik.social.CommentsManager;
import com.elnovik.stubserver.StubServer;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.viewadapters.v2.SummaryViewAdapter;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.appinvite.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MassiveInviteTest {

    private static final long DAY = 86400000L;

    @After
    public void forgetStatus() {
        // the manager keeps the status for the process: no other test starts with it
        MassiveInviteManager.getInstance(RuntimeEnvironment.getApplication()).parseInviteFriendsResponse("null");
        FlurryAgent.LOGGED_EVENTS.clear();
    }

    @Test
    public void invitedFriendsInstallAndTheChallengeIsWon() throws Exception {
        StubServer server = TestSupport.server();
        // ANDROID_ID is set before the first start, so the inviter's session and login use this
        // device id.
        device("inviter-device");
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        // Waiting for feed clusters lets the first session's startup requests finish before the
        // login.
        TestSupport.waitUntil(() -> !feed(first.get()).getClusters().isEmpty());
        SharedPreference.writeBoolean("comments_tos", true);
        CommentsManager.getInstance(RuntimeEnvironment.getApplication()).login("AndroidDevice", "Inviter", "inviter-device");
        // The login completes asynchronously; waitUntil polls isLoggedIn until it reports true.
        TestSupport.waitUntil(CommentsManager::isLoggedIn);

        // second session: the promoter card, with the server's message, opens the invite popup
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = second.get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        // The promoter card is expected at adapter position 0, so the wait scrolls there, idles
        // the looper and retries until that holder is a promoter holder.
        TestSupport.waitUntil(() -> {
            list.scrollToPosition(0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return list.findViewHolderForAdapterPosition(0) instanceof MassiveInvitePromoter.ViewHolder;
        });
        MassiveInvitePromoter.ViewHolder promoter = (MassiveInvitePromoter.ViewHolder) list.findViewHolderForAdapterPosition(0);
        assertEquals("Invite 3 friends and read without ads", promoter.desc.getText().toString());
        promoter.action.performClick();
        // Idling commits the popup's fragment transaction, so the lookup by the "invite_promoter"
        // tag finds the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("invite_promoter")).getDialog()
                .findViewById(R.id.action).performClick();

        // three invitations sent
        ShadowActivity.IntentForResult invite = shadowOf(main).getNextStartedActivityForResult();
        // The popup started the invite screen for a result; receiveResult returns RESULT_OK with
        // three ids, as if the user had invited three friends.
        shadowOf(main).receiveResult(invite.intent, Activity.RESULT_OK, new Intent()
                .putExtra(AppInviteInvitation.EXTRA_INVITATION_IDS, new String[]{"t-inv-1", "t-inv-2", "t-inv-3"}));
        // Seeing the last id in an /invite_friends.json body shows the whole batch reached the
        // server.
        TestSupport.waitUntil(() -> server.requests("/invite_friends.json").stream().anyMatch(r -> r.get("body").contains("t-inv-3")));
        assertTrue(FlurryAgent.LOGGED_EVENTS.stream().anyMatch(e -> e.name.equals("Invite sent")
                && "3".equals(e.parameters.get("Number of friends"))));

        // each friend's first start comes from the Play Store with the invitation
        Uri link = invite.intent.getParcelableExtra(AppInviteInvitation.EXTRA_DEEP_LINK);
        // Destroying the inviter's activities leaves only the friend's activity alive during each
        // install report.
        first.destroy();
        second.destroy();
        for (int i = 1; i <= 3; i++) {
            // Each friend gets its own ANDROID_ID, so every install reaches the server from a
            // different device.
            device("friend-device-" + i);
            ActivityController<MainActivity> friend = Robolectric.buildActivity(MainActivity.class, new Intent()
                    .putExtra(AppInviteReferral.EXTRA_DEEP_LINK, link.toString())
                    .putExtra(AppInviteReferral.EXTRA_INVITATION_ID, "t-inv-" + i)
                    .putExtra(AppInviteReferral.EXTRA_OPENED_FROM_PLAY_STORE, true)).create();
            // installs copies the loop counter into an effectively final local for the lambda.
            // Requests pile up across iterations, so the count must reach i: 1 after the first
            // friend, 3 after the last.
            long installs = i;
            TestSupport.waitUntil(() -> server.requests("/installed_from_invite.json").stream()
                    .filter(r -> r.get("body").contains("\"t-inv-")).count() == installs);
            friend.destroy();
        }

        // the inviter's next session shows the won dialog (the friends' phones were this device,
        // so the mark of a shown end dialog is the inviter's own again)
        device("inviter-device");
        // Clearing this flag lets the completed dialog appear in the inviter's next session.
        SharedPreference.writeBoolean("mi_seen_over", false);
        MainActivity won = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The dialog fragment is added asynchronously after startup, so the wait polls for its
        // tag.
        TestSupport.waitUntil(() -> won.getSupportFragmentManager().findFragmentByTag(MassiveInviteCompletedDialog.TAG) != null);
        DialogFragment dialog = (DialogFragment) won.getSupportFragmentManager().findFragmentByTag(MassiveInviteCompletedDialog.TAG);
        assertEquals("3 friends installed ElnoVik. Enjoy it with no ads!",
                ((TextView) dialog.getDialog().findViewById(R.id.header_subtitle)).getText().toString());
    }

    @Test
    public void promoterAndProgressShowByTheirRules() {
        long now = System.currentTimeMillis();
        MassiveInviteManager mgr = MassiveInviteManager.getInstance(RuntimeEnvironment.getApplication());
        // A join deadline one day ahead makes the challenge count as going.
        config(mgr, now + DAY);
        assertTrue(mgr.isChallengeGoing());
        MassiveInvitePromoter promoter = new MassiveInvitePromoter();
        // Session count 1 is refused and 2 allowed for the promoter.
        SharedPreference.writeInteger("session_count", 1);
        assertFalse(promoter.canBeShown());
        SharedPreference.writeInteger("session_count", 2);
        assertTrue(promoter.canBeShown());
        // "not interested" hides it until the join deadline it was said for; a new challenge offers it again
        SharedPreference.writeLong("mi_not_interested", now + DAY);
        assertFalse(promoter.canBeShown());
        // A deadline 1 ms in the past no longer hides the card; the engagement recorded next hides
        // it instead.
        SharedPreference.writeLong("mi_not_interested", now - 1);
        promoter.recordEngagement();
        assertFalse(promoter.canBeShown());
        // mi_last_jd is set to the current deadline; the config with a later deadline then counts
        // as a new challenge and offers the card again.
        SharedPreference.writeLong("mi_last_jd", now + DAY);
        config(mgr, now + 2 * DAY);
        assertTrue(promoter.canBeShown());

        // progress: joined, neither won nor past the days given
        MassiveInviteProgress progress = new MassiveInviteProgress(RuntimeEnvironment.getApplication());
        // No pending invites and entry date 0 mean the user has not joined, so progress is hidden.
        assertFalse(status(mgr, 0, 0, progress));
        // Two pending invites, entered 6 days ago, still within the 7 days given, so progress
        // shows.
        assertTrue(status(mgr, 2, now - 6 * DAY, progress));
        // 8 days is past the 7 days given. assertFalse(a || !b) requires both that progress is
        // hidden and that hasTimeExpired is true.
        assertFalse(status(mgr, 2, now - 8 * DAY, progress) || !mgr.hasTimeExpired());
        mgr.parseInviteFriendsResponse("{\"numInstallsObtained\":3,\"entryDate\":" + now + ",\"achievedWinState\":true}");
        // Once the win state is parsed, progress hides and hasWonChallenge is true; the assertion
        // uses the same a || !b form.
        assertFalse(progress.canBeShown() || !mgr.hasWonChallenge());
    }

    @Test
    public void aNewChallengeOffersThePromoterAgainWithoutATap() {
        long now = System.currentTimeMillis();
        MassiveInviteManager mgr = MassiveInviteManager.getInstance(RuntimeEnvironment.getApplication());
        SharedPreference.writeInteger("session_count", 2);
        // Unlike the previous test, mi_last_jd is never written; raising the join deadline alone
        // still re-offers the card after an engagement.
        config(mgr, now + DAY);
        MassiveInvitePromoter promoter = new MassiveInvitePromoter();
        promoter.recordEngagement();
        config(mgr, now + 2 * DAY);
        assertTrue(promoter.canBeShown());
    }

    @Test
    public void invitePopupClosedBeforeItsFetchEnds() throws Exception {
        // nothing cached: the signed-in user's popup fetches when made and again on resume, and closes before either ends
        com.elnovik.social.CommentsManagerTest.reset();
        com.elnovik.social.CommentsManagerTest.signIn("AndroidDevice", "Popup", "popup-device");
        // A plain AppCompatActivity hosts the dialog, keeping the main screen's own startup
        // requests out of this test.
        android.support.v7.app.AppCompatActivity host = Robolectric.buildActivity(android.support.v7.app.AppCompatActivity.class).setup().get();
        MassiveInviteDialog popup = new MassiveInviteDialog();
        popup.show(host.getSupportFragmentManager(), "mi");
        // executePendingTransactions runs show() at once, so the dialog is created and its fetch
        // begins before dismiss.
        host.getSupportFragmentManager().executePendingTransactions();
        popup.dismiss();
        host.getSupportFragmentManager().executePendingTransactions();
        // For 3 seconds of real time the main looper is idled every 30 ms, so fetch results that
        // arrive after the dismissal are delivered. The test passes if none of them throws.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(30)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void config(MassiveInviteManager mgr, long joinBy) {
        // requiredInstalls 3 and daysGivenToComplete 7 are the values behind the 6-day and 8-day
        // cases above.
        mgr.parseMassiveInviteResponse("{\"success\":true,\"inviteChallengeConfig\":{\"allowedToJoinBy\":" + joinBy
                + ",\"requiredInstalls\":3,\"daysGivenToComplete\":7}}");
    }

    private static boolean status(MassiveInviteManager mgr, int pending, long entryDate, MassiveInviteProgress progress) {
        // The status JSON carries only pending invites and entry date, with no win flag.
        mgr.parseInviteFriendsResponse("{\"numPendingInvites\":" + pending + ",\"entryDate\":" + entryDate + "}");
        return progress.canBeShown();
    }

    private static void device(String androidId) {
        // Robolectric allows writing Settings.Secure directly, so each call switches the device id
        // that the app reads.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
    }

    private static SummaryViewAdapter feed(MainActivity main) {
        return (SummaryViewAdapter) ((RecyclerView) main.findViewById(R.id.recycler_view)).getAdapter();
    }
}
