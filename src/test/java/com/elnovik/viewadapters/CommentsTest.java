package com.elnovik.viewadapters;

import static com.elnovik.TestSupport.server;
import static com.elnovik.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.elnovik.ItemViewActivity;
import com.elnovik.R;
import com.elnovik.fragments.CommentLoginDialog;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.viewadapters.ItemViewAdapter.CommentViewHolder;
import com.twitter.sdk.android.core.TwitterCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Job 8: an article's comments load from the server, and a reply, a vote, a delete and a report reach it and show. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    private ActivityController<ItemViewActivity> controller;
    private ItemViewActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        server();
        for (Class<?> c : new Class<?>[]{CommentsManager.class, SocialManager.class, UserProfileManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        TwitterCore.getInstance().logOut();
    }

    /** Signs in with a nickname on a device of its own, as the comment login dialog does. */
    static void signIn(String androidId, String nickname) throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        SharedPreference.writeBoolean("comments_tos", true);
        CommentsManager manager = CommentsManager.getInstance(RuntimeEnvironment.getApplication());
        if (!CommentsManager.isLoggedIn()) {
            waitUntil(CommentsManager::isLoggedInSilently);
        }
        manager.login("AndroidDevice", nickname, androidId);
        waitUntil(() -> nickname.equals(CommentsManager.getCurrentDisplayName()) && CommentsManager.isLoggedIn());
    }

    private void open(long itemId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemViewActivity.class)
                .putExtra("bundle_key_id", new long[]{itemId}).putExtra("bundle_index", 0)
                .putExtra("bundle_showing_cluster", true);
        controller = Robolectric.buildActivity(ItemViewActivity.class, intent).setup();
        activity = controller.get();
        list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        waitUntil(() -> list.getAdapter().getItemCount() > ItemViewAdapter.HEADER_ITEMS_COUNT);
    }

    /** The comment rows as the adapter binds them, from the first comment row on. */
    private List<CommentViewHolder> rows() {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<CommentViewHolder> rows = new ArrayList<>();
        for (int i = ItemViewAdapter.HEADER_ITEMS_COUNT; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add((CommentViewHolder) holder);
        }
        return rows;
    }

    private List<String> bodies() {
        List<String> bodies = new ArrayList<>();
        for (CommentViewHolder row : rows()) {
            bodies.add(row.comment.getText().toString());
        }
        return bodies;
    }

    private CommentViewHolder row(String body) {
        return rows().get(bodies().indexOf(body));
    }

    /** Lets the page's 30 s poll fetch the cluster's comments again. */
    private void refresh(long clusterId) throws Exception {
        CommentsManager manager = CommentsManager.getInstance(activity);
        Object before = manager.getClusterComments(clusterId);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        waitUntil(() -> manager.getClusterComments(clusterId) != before);
    }

    @Test
    public void commentsLoadAndReplyAndVoteReachTheServer() throws Exception {
        signIn("dev-comments-1", "harbourfan");
        open(50011);
        // the cluster's threads, newest first, each followed by its replies
        assertEquals(List.of("About time the cities worked together on this.", "Agreed, but who pays for the walls?",
                "The shared fund, according to the article.", "Good explainer for the small towns."), bodies().subList(0, 4));

        replyTo("Good explainer for the small towns.", "Useful for our town too.");
        waitUntil(() -> bodies().contains("Useful for our town too."));
        assertEquals(bodies().indexOf("Good explainer for the small towns.") + 1, bodies().indexOf("Useful for our town too."));
        assertTrue(server().requests("reply_comment").stream().anyMatch(r -> r.get("body").contains("\"parentId\":7004")));

        int ups = Integer.parseInt(row("Good explainer for the small towns.").upVote.getText().toString());
        row("Good explainer for the small towns.").upVote.performClick();
        waitUntil(() -> !server().requests("vote_comment").isEmpty());
        refresh(1001);
        waitUntil(() -> String.valueOf(ups + 1).equals(row("Good explainer for the small towns.").upVote.getText().toString()));
        // the refreshed comments hold the reply once, from the server
        assertEquals(1, bodies().stream().filter("Useful for our town too."::equals).count());
    }

    @Test
    public void ownCommentIsDeletedAndOthersReported() throws Exception {
        signIn("dev-comments-2", "rocketwatcher");
        open(50051);
        replyTo("First try, impressive.", "Next launch is in May.");
        waitUntil(() -> bodies().contains("Next launch is in May."));
        controller.pause().stop().destroy();

        // another reader sees that reply with Report, and her own with Delete
        signIn("dev-comments-3", "satellitegirl");
        open(50051);
        replyTo("Next launch is in May.", "Which pad?");
        waitUntil(() -> bodies().contains("Which pad?"));

        assertEquals("Delete", row("Which pad?").action.getText().toString());
        row("Which pad?").action.performClick();
        confirm();
        assertTrue(!bodies().contains("Which pad?"));
        assertEquals("Report", row("Next launch is in May.").action.getText().toString());
        row("Next launch is in May.").action.performClick();
        confirm();
        assertTrue(!bodies().contains("Next launch is in May."));
        waitUntil(() -> !server().requests("delete_comment").isEmpty() && !server().requests("report_comment").isEmpty());
        refresh(1005);
        assertTrue(!bodies().contains("Which pad?") && !bodies().contains("Next launch is in May."));
        assertTrue(bodies().contains("First try, impressive."));
    }

    @Test
    public void replyingFirstSignsInAfterTheTermsAreAccepted() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev-comments-4");
        open(50031);
        waitUntil(CommentsManager::isLoggedInSilently);
        int logins = server().requests("comments/login").size();
        replyTo("What a final leg!", "Best relay in years.");
        // not signed in: the login dialog; a nickname without the terms: the terms dialog
        CommentLoginDialog login = (CommentLoginDialog) activity.getSupportFragmentManager().findFragmentByTag(CommentLoginDialog.TAG);
        login.getDialog().findViewById(R.id.radio_anonymous).performClick();
        ((EditText) login.getDialog().findViewById(R.id.change_nickname)).setText("trackside");
        ((AlertDialog) login.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("tos") != null);
        assertTrue(!CommentsManager.isLoggedIn());
        assertTrue(server().requests("reply_comment").stream().noneMatch(r -> r.get("body").contains("Best relay in years.")));
        DialogFragment terms = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tos");
        ((AlertDialog) terms.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        replyTo("What a final leg!", "Best relay in years.");
        login = (CommentLoginDialog) activity.getSupportFragmentManager().findFragmentByTag(CommentLoginDialog.TAG);
        login.getDialog().findViewById(R.id.radio_anonymous).performClick();
        ((EditText) login.getDialog().findViewById(R.id.change_nickname)).setText("trackside");
        ((AlertDialog) login.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "trackside".equals(CommentsManager.getCurrentDisplayName()) && CommentsManager.isLoggedIn());
        assertEquals(logins + 2, server().requests("comments/login").size());
        replyTo("What a final leg!", "Best relay in years.");
        waitUntil(() -> bodies().contains("Best relay in years."));
    }

    private void replyTo(String body, String text) {
        row(body).reply.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment reply = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("reply");
        ((EditText) reply.getDialog().findViewById(R.id.enter_comment)).setText(text);
        reply.getDialog().findViewById(R.id.send_comment).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
