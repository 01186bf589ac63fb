/*
 * Drives an article page under Robolectric against the test server and checks its comment list:
 * loading, replying, voting, deleting, reporting and the sign-in path a first reply takes. open
 * builds the activity and waits for comment rows, rows binds a fresh view holder for each comment
 * position, and bodies and row read and find rows by their text on top of that. replyTo, confirm
 * and loginWithNickname press the dialogs' buttons, and refresh lets the page's poll fetch again.
 * The last test builds adapters directly from parsed JSON to check the row positions with and
 * without an ad consumer.
 */
package com.elnovik.viewadapters;

import static com.elnovik.TestSupport.server;
import static com.elnovik.TestSupport.waitUntil;
import static com.elnovik.social.CommentsManagerTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import com.elnovik.model.ClusterComments;
import com.elnovik.nfa.CommentsAdConsumer;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.CommentsManagerTest;
import com.elnovik.viewadapters.ItemViewAdapter.CommentViewHolder;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** An article's comments load from the server; a reply, a vote, a delete and a report reach it and show. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    /**
     * Kept so that a test can drive the page's lifecycle (pause, stop, resume, destroy); open sets
     * it along with activity and list, and every other helper needs open to have run first.
     */
    private ActivityController<ItemViewActivity> controller;
    private ItemViewActivity activity;
    private RecyclerView list;

    /**
     * Carrying both annotations, clean runs before and after every test, so each test starts from
     * CommentsManagerTest.reset and leaves nothing behind for the next.
     */
    @Before
    @After
    public void clean() throws Exception {
        CommentsManagerTest.reset();
    }

    /**
     * The id goes in as a one-element array with the cluster flag set, and setup takes the
     * activity through create, start and resume before the list is looked up.
     */
    private void open(long itemId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemViewActivity.class)
                .putExtra("bundle_key_id", new long[]{itemId}).putExtra("bundle_showing_cluster", true);
        controller = Robolectric.buildActivity(ItemViewActivity.class, intent).setup();
        activity = controller.get();
        list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // Comments arrive asynchronously, so this waits until the adapter has at least one row
        // past the header rows.
        waitUntil(() -> list.getAdapter().getItemCount() > ItemViewAdapter.HEADER_ITEMS_COUNT);
    }

    /** The comment rows as the adapter binds them, after the header rows. */
    private List<CommentViewHolder> rows() {
        // Binding a new holder for each position reads every comment, including those scrolled off
        // screen, rather than only the views currently attached.
        RecyclerView.Adapter adapter = list.getAdapter();
        List<CommentViewHolder> rows = new ArrayList<>();
        for (int i = ItemViewAdapter.HEADER_ITEMS_COUNT; i < adapter.getItemCount(); i++) {
            // The cast below requires every row after the header to be a comment row; any other
            // view type would throw.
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
        // indexOf gives the first row with that text; if no row has it, get(-1) throws rather than
        // returning null.
        return rows().get(bodies().indexOf(body));
    }

    /**
     * Each idle lets the fragment transaction commit and the click take effect, so that the tagged
     * reply dialog exists before its views are used.
     */
    private void replyTo(String body, String text) {
        row(body).reply.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment reply = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("reply");
        ((EditText) reply.getDialog().findViewById(R.id.enter_comment)).setText(text);
        reply.getDialog().findViewById(R.id.send_comment).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the page's 30 s poll fetch the cluster's comments again. */
    private void refresh(long clusterId) throws Exception {
        // Only the reference is kept, so the wait ends when the manager holds a new comments
        // object, even if its content is the same.
        CommentsManager manager = CommentsManager.getInstance(activity);
        Object before = manager.getClusterComments(clusterId);
        // Thirty-one seconds of main-looper time is one more than the thirty-second poll, so the
        // poll fires at least once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        waitUntil(() -> manager.getClusterComments(clusterId) != before);
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void commentsLoadAndReplyAndVoteReachTheServer() throws Exception {
        // Each test signs in with its own device id and nickname, so the server tells the users
        // apart.
        signIn("AndroidDevice", "harbourfan", "dev-comments-1");
        open(50011);
        // the cluster's threads, newest first, each followed by its replies
        assertEquals(List.of("About time the cities worked together on this.", "Agreed, but who pays for the walls?",
                "The shared fund, according to the article.", "Good explainer for the small towns."), bodies().subList(0, 4));

        String parent = "Good explainer for the small towns.";
        replyTo(parent, "Useful for our town too.");
        waitUntil(() -> bodies().contains("Useful for our town too."));
        // The reply is placed directly after its parent, for example at index 4 when the parent is
        // at index 3.
        assertEquals(bodies().indexOf(parent) + 1, bodies().indexOf("Useful for our town too."));
        // The server must receive the reply with the parent's id, 7004, in the request body.
        assertTrue(server().requests("reply_comment").stream().anyMatch(r -> r.get("body").contains("\"parentId\":7004")));
        replyTo(parent, "And for the ferry piers.");
        // A second reply straight after the first must raise the toast with the
        // frequent_login_error text.
        waitUntil(() -> activity.getString(R.string.frequent_login_error).equals(ShadowToast.getTextOfLatestToast()));

        // The count is read before the click so that the check after the refresh can expect
        // exactly one more.
        int ups = Integer.parseInt(row(parent).upVote.getText().toString());
        row(parent).upVote.performClick();
        waitUntil(() -> !server().requests("vote_comment").isEmpty());
        // away from the article and back: the comments still refresh, count the vote and hold the reply once
        controller.pause().stop().start().resume();
        refresh(1001);
        assertEquals(String.valueOf(ups + 1), row(parent).upVote.getText().toString());
        assertEquals(1, bodies().stream().filter("Useful for our town too."::equals).count());
    }

    @Test
    public void ownCommentIsDeletedAndOthersReported() throws Exception {
        signIn("AndroidDevice", "rocketwatcher", "dev-comments-2");
        open(50051);
        replyTo("First try, impressive.", "Next launch is in May.");
        waitUntil(() -> bodies().contains("Next launch is in May."));
        // The first user's page is destroyed before the second user signs in and opens the same
        // article.
        controller.pause().stop().destroy();

        // another reader gets Report on that reply and Delete on her own
        signIn("AndroidDevice", "satellitegirl", "dev-comments-3");
        open(50051);
        replyTo("Next launch is in May.", "Which pad?");
        waitUntil(() -> bodies().contains("Which pad?"));
        // The second user's own reply is labelled Delete, and confirming removes it from the list
        // at once, before the server requests are checked.
        assertEquals("Delete", row("Which pad?").action.getText().toString());
        row("Which pad?").action.performClick();
        confirm();
        assertFalse(bodies().contains("Which pad?"));
        assertEquals("Report", row("Next launch is in May.").action.getText().toString());
        row("Next launch is in May.").action.performClick();
        confirm();
        // The reported reply also leaves the list as soon as the report is confirmed.
        assertFalse(bodies().contains("Next launch is in May."));
        waitUntil(() -> !server().requests("delete_comment").isEmpty() && !server().requests("report_comment").isEmpty());
        refresh(1005);
        // After the refresh, only the original comment comes back from the server, so neither
        // reply is restored.
        assertEquals(List.of("First try, impressive."), bodies());
    }

    @Test
    public void replyingFirstSignsInAfterTheTermsAreAccepted() throws Exception {
        // A fresh device id and no signIn call, so the user starts out signed out.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev-comments-4");
        open(50031);
        waitUntil(CommentsManager::isLoggedInSilently);
        // Counted after the silent login, so the difference checked later holds only the logins
        // made through the dialog.
        int logins = server().requests("comments/login").size();
        // not signed in: the login dialog; a nickname without the terms: the terms dialog
        replyTo("What a final leg!", "Best relay in years.");
        loginWithNickname("trackside");
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("tos") != null);
        // A nickname without the terms accepted leaves the user signed out.
        assertFalse(CommentsManager.isLoggedIn());
        DialogFragment terms = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tos");
        ((AlertDialog) terms.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        replyTo("What a final leg!", "Best relay in years.");
        loginWithNickname("trackside");
        waitUntil(() -> "trackside".equals(CommentsManager.getCurrentDisplayName()) && CommentsManager.isLoggedIn());
        // Two logins are counted, one for each nickname submitted, including the one that stopped
        // at the terms dialog.
        assertEquals(logins + 2, server().requests("comments/login").size());
        // No sign-in step sends the pending reply; it is posted only by the next replyTo.
        assertTrue(server().requests("reply_comment").stream().noneMatch(r -> r.get("body").contains("Best relay in years.")));
        replyTo("What a final leg!", "Best relay in years.");
        waitUntil(() -> bodies().contains("Best relay in years."));
    }

    @Test
    public void commentRowsWithAndWithoutAdConsumers() {
        StringBuilder threads = new StringBuilder();
        // Ten threads with ids 1 to 10, each with its time equal to its id, under one item of
        // cluster 9.
        for (int id = 1; id <= 10; id++) {
            threads.append(id > 1 ? "," : "").append("{\"id\":").append(id).append(",\"time\":").append(id).append("}");
        }
        ClusterComments comments = new Gson().fromJson("{\"clusterID\":9,\"items\":[{\"itemID\":1,\"comments\":["
                + threads + "]}]}", ClusterComments.class);
        // no ad consumers: the ad row stays empty and every row past the header is a comment
        ItemViewAdapter plain = new ItemViewAdapter(RuntimeEnvironment.getApplication(), null, null, null);
        plain.setComments(comments);
        plain.notifyDataSetChanged();
        // Thirteen rows: the ten comments plus three rows in front of them, including the ad row
        // at position 1, whose view type is -1.
        assertEquals(13, plain.getItemCount());
        assertEquals(-1, plain.getItemViewType(1));
        // Position 3 and the last position, 12, have the same comment view type.
        assertEquals(plain.getItemViewType(12), plain.getItemViewType(3));
        // 10 threads put an ad after the 7th: the last comment's row is the last row, 13
        CommentsAdConsumer consumer = new CommentsAdConsumer(null);
        ItemViewAdapter withAds = new ItemViewAdapter(RuntimeEnvironment.getApplication(), null, consumer, null);
        consumer.setAdapter(withAds);
        withAds.setComments(comments);
        withAds.notifyDataSetChanged();
        // The ad adds one row, so the count goes from 13 to 14.
        assertEquals(14, withAds.getItemCount());
        // positionOfComment maps a comment's id to its row: the comment at index 9 sits in the
        // last row, 13, past the ad, and the one at index 1 sits in row 4.
        assertEquals(13, withAds.positionOfComment(comments.getComment(9).getId()));
        assertEquals(4, withAds.positionOfComment(comments.getComment(1).getId()));
    }

    /**
     * Chooses the anonymous option, enters the nickname and presses the positive button, without
     * idling the looper; callers wait for the result themselves.
     */
    private void loginWithNickname(String nickname) {
        CommentLoginDialog login = (CommentLoginDialog) activity.getSupportFragmentManager().findFragmentByTag(CommentLoginDialog.TAG);
        login.getDialog().findViewById(R.id.radio_anonymous).performClick();
        ((EditText) login.getDialog().findViewById(R.id.change_nickname)).setText(nickname);
        ((AlertDialog) login.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
