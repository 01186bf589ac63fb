package com.elnovik.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.util.LongSparseArray;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The comment tree of a cluster: the order the article screen lists it in, and local replies, deletes and reports. */
@RunWith(RobolectricTestRunner.class)
public class ClusterCommentsTest {

    // item 1: thread 1 (time 10) with reply 11 and its reply 111; item 2: thread 2 (time 30) with reply 21, thread 3 (time 5)
    private static final String JSON = "{\"clusterID\":9,\"maxCommentsInCluster\":6,\"items\":["
            + "{\"itemID\":100,\"comments\":[{\"id\":1,\"time\":10,\"replies\":[{\"id\":11,\"time\":12,"
            + "\"replies\":[{\"id\":111,\"time\":13,\"replies\":[]}]}]}]},"
            + "{\"itemID\":200,\"comments\":[{\"id\":3,\"time\":5,\"replies\":[]},{\"id\":2,\"time\":30,"
            + "\"replies\":[{\"id\":21,\"time\":31,\"replies\":[]}]}]}]}";

    /**
     * Ids in the order getAllComments lists them.
     */
    private static List<Long> ids(ClusterComments comments) {
        List<Long> ids = new ArrayList<>();
        for (Comment c : comments.getAllComments()) {
            ids.add(c.getId());
        }
        return ids;
    }

    @Test
    public void threadOrderAndLocalRepliesDeletesAndReports() {
        ClusterComments comments = new Gson().fromJson(JSON, ClusterComments.class);
        // threads newest first whatever their item, each followed by its replies
        assertEquals(List.of(2L, 21L, 1L, 11L, 111L, 3L), ids(comments));
        Comment nested = comments.getComment(111L);
        assertTrue(nested.isReply() && !comments.getComment(1L).isReply());
        assertEquals(11L, nested.getParent().getId());
        // A nested reply takes its article id from the item holding its thread (100) and its
        // cluster id from the root (9).
        assertEquals(100L, nested.getArticleId());
        assertEquals(9L, nested.getClusterId());

        // the user's reply shows right under its parent, at the returned position
        Comment reply = new Gson().fromJson("{\"id\":50,\"time\":40}", Comment.class);
        // Parent 1 sits at index 2, so the reply goes to 3, ahead of the older reply 11. The
        // maximum grows from 6 to 7.
        assertEquals(3, comments.addUserReply(reply, comments.getComment(1L), 100));
        assertEquals(List.of(2L, 21L, 1L, 50L, 11L, 111L, 3L), ids(comments));
        assertTrue(reply.isReply());
        assertEquals(7, comments.getMaxCommentsInCluster());

        // a deleted thread leaves with its replies; a reported comment is hidden
        assertEquals(2, comments.remove(comments.getComment(2L)));
        LongSparseArray<CommentMetadata> reported = new LongSparseArray<>();
        reported.put(3L, new CommentMetadata(3L, false, false, true));
        comments.removeReportedComments(reported);
        assertEquals(List.of(1L, 50L, 11L, 111L), ids(comments));
        // Both removals lower the maximum: 7 - 2 - 1 = 4.
        assertEquals(4, comments.getMaxCommentsInCluster());
    }

    @Test
    public void replyIsHeldOnceUnderItsParentWhereverItStands() {
        ClusterComments comments = new Gson().fromJson(JSON, ClusterComments.class);
        // thread 2 is second in its item's list
        comments.addUserReply(new Gson().fromJson("{\"id\":60,\"time\":40}", Comment.class), comments.getComment(2L), 200);
        // Thread 2 with reply 21 and the new reply 60: the reply is counted once.
        assertEquals(3, comments.getComment(2L).count());
        // the parent comes from the fetch before: the refreshed thread 1, head of its item, gets the reply too
        ClusterComments refreshed = new Gson().fromJson(JSON, ClusterComments.class);
        // The parent is taken from the earlier fetch, yet the reply still lands in the refreshed
        // item 100: 1, 11, 111 and 61.
        refreshed.addUserReply(new Gson().fromJson("{\"id\":61,\"time\":41}", Comment.class), comments.getComment(1L), 100);
        assertEquals(4, refreshed.getItemComments(100).flatten().size());
    }
}
