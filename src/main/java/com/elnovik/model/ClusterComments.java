/*
 * Keeps one cluster's comments, grouped per item in ItemComments, and lazily builds a single flat
 * display list from them. Every method that reads the flat list first calls assureFlatten, which
 * builds it once: top-level comments of all items sorted newest first, each expanded depth-first
 * with its replies and stamped with item and cluster ids. Locally posted comments and replies go
 * into both the item lists and the flat list and are remembered in userComments. remove and
 * removeReportedComments shrink only the flat list and adjust maxCommentsInCluster. ItemComments
 * also keeps per-item tag vote counts.
 */
package com.elnovik.model;

import android.support.annotation.Nullable;
import android.support.v4.util.LongSparseArray;

import com.elnovik.extras.TagsManager;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ClusterComments {
    long clusterID;
    List<ItemComments> items;
    /**
     * Null until assureFlatten first runs; after that it is edited in place and never rebuilt, so
     * later changes to item lists show up only through the add and remove methods here.
     */
    List<Comment> flatted;
    List<Comment> userComments;
    /**
     * Displayed comment total: incremented on each local post or reply, reduced by remove, and
     * reset to the flat size by removeReportedComments.
     */
    int maxCommentsInCluster;


    public long getClusterID() {
        return clusterID;
    }

    public List<ItemComments> getItems() {
        return items;
    }


    public int getMaxCommentsInCluster() {
        return maxCommentsInCluster;
    }


    public List<Comment> getAllComments() {
        assureFlatten();
        return flatted;
    }


    public Comment getComment(int pos) {
        assureFlatten();
        return flatted.get(pos);
    }

    /**
     * Top-level comments are sorted with Comment.compareTo, newest first, before expansion. Each
     * thread is expanded by Comment.flatten into parent-then-replies order and takes its root's
     * item id. At the end every entry gets this cluster's id. Every item must have a non-null
     * comments list.
     */
    private List<Comment> flatten() {
        flatted = new ArrayList<>();
        ArrayList<Comment> firstDepthOnly = new ArrayList<>();
        LogUtils.LOGD("Comment", " flatting " + clusterID);
        for (ItemComments item : items) {
            for (Comment cmt : item.comments) {
                cmt.setArticleId(item.itemID);
            }
            firstDepthOnly.addAll(item.comments);
        }
        Collections.sort(firstDepthOnly);
        for (Comment cmt : firstDepthOnly) {
            List<Comment> flat = cmt.flatten();
            for (Comment threadComment : flat) {
                threadComment.setArticleId(cmt.getArticleId());
            }
            flatted.addAll(flat);
            LogUtils.LOGD("Comment", " added  " + flat.size() + " current size = " + flatted.size());
        }
        LogUtils.LOGD("Comment", " finished  " + clusterID + " " + flatted.size());
        for (int i = 0; i < flatted.size(); i++) {
            flatted.get(i).setClusterId(clusterID);
        }
        return flatted;
    }

    /**
     * Linear scan of the flat list by id; returns null when nothing matches.
     */
    @Nullable
    public Comment getComment(long id) {
        assureFlatten();
        for (int i = 0; i < flatted.size(); i++) {
            final Comment comment = flatted.get(i);
            if (comment.getId() == id) {
                return comment;
            }
        }
        return null;
    }

    public ItemComments getItemComments(long itemId) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getItemID() == itemId) {
                return items.get(i);
            }
        }
        return null;
    }

    /**
     * Add the posted {@link Comment} to the cluster's comments
     * (also adds it to the item's comments list).
     *
     * @param comment the comment object created locally
     * @param itemId  the item id under which the comment was posted
     */
    public int addUserComment(Comment comment, long itemId) {
        // The flat list must exist before the add(0, ...) below.
        assureFlatten();
        if (userComments == null) {
            userComments = new ArrayList<>();
        }

        // If no item has this id, the comment still enters the flat list and userComments, just
        // not an item's comments.
        ItemComments itemComments = findItemComments(itemId);
        if (itemComments != null) {
            itemComments.addComment(comment);
        }
        comment.setClusterId(clusterID);
        comment.setArticleId(itemId);
        maxCommentsInCluster++;
        // The comment goes on top, and indexOf finds this same comment first, so the returned
        // index is 0.
        flatted.add(0, comment);
        userComments.add(comment);
        return flatted.indexOf(comment);
    }

    /**
     * Returns the user comments added locally.
     */
    public List<Comment> getUserComments() {
        return userComments;
    }

    /**
     * Adds cached user comments to the flattened comments; those already present
     * are removed from the given list instead.
     */
    public void addCachedUserComments(List<Comment> userComments) {
        // "Already present" means a comment with an equal id in the flat list. Such entries are
        // removed from the caller's list in place, with i stepped back so the next element is not
        // skipped. New ones are appended at the end, not sorted in.
        if (userComments != null && !userComments.isEmpty()) {
            assureFlatten();
            for (int i = 0; i < userComments.size(); i++) {
                if (!flatted.contains(userComments.get(i))) {
                    flatted.add(userComments.get(i));
                    LogUtils.LOGD(CommentsManager.TAG, "Added a cached user comments");
                } else {
                    userComments.remove(i);
                    i--;
                    LogUtils.LOGD(CommentsManager.TAG, "User comment existed, will be removed from cache");
                }
            }
        }
    }

    public void assureFlatten() {
        if (flatted == null) {
            flatten();
        }
    }

    /**
     * Add the posted reply under its parent in the cluster's comments
     * (also adds it to the item's comments list).
     *
     * @param reply  the comment object created locally
     * @param parent the comment being replied to
     * @param itemId the item id under which the comment was posted
     */
    public int addUserReply(Comment reply, Comment parent, long itemId) {
        // The reply is linked into parent.replies before the item lookup, so ItemComments.addReply
        // sees it already there when it holds this same parent object.
        assureFlatten();
        reply.setParent(parent);
        if (parent.replies == null) {
            parent.replies = new ArrayList<>();
        }
        parent.replies.add(reply);
        if (userComments == null) {
            userComments = new ArrayList<>();
        }
        userComments.add(reply);
        ItemComments itemComments = findItemComments(itemId);
        if (itemComments != null) {
            itemComments.addReply(reply, parent);
        }
        reply.setClusterId(clusterID);
        reply.setArticleId(itemId);
        maxCommentsInCluster++;
        // The reply lands right after its parent, ahead of the parent's older replies. If the
        // parent is not in the flat list, indexOf gives -1 and the reply goes to position 0.
        flatted.add(findReplyPosition(parent), reply);
        return flatted.indexOf(reply);
    }

    private ItemComments findItemComments(long articleId) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getItemID() == articleId) {
                return items.get(i);
            }
        }
        return null;
    }

    private int findReplyPosition(Comment parent) {
        return flatted.indexOf(parent) + 1;
    }


    /**
     * Acts only when the comment's article id matches an item; otherwise nothing changes and 0 is
     * returned. The count removed covers the comment and all its descendants, e.g. 3 for a comment
     * with two childless replies. Every flat entry whose id matches one in that thread is dropped,
     * while the item list and the parent's replies are left as they are.
     */
    public int remove(Comment comment) {
        ItemComments itemComments = findItemComments(comment.getArticleId());
        int removed = 0;
        if (itemComments != null) {
            removed = comment.count();
            if (userComments == null) {
                userComments = new ArrayList<>();
            }
            userComments.remove(comment);
            maxCommentsInCluster = maxCommentsInCluster - removed;
            assureFlatten();
            flatted.removeAll(comment.flatten());
        }
        return removed;
    }

    /**
     * Metadata is keyed by comment id. A reported comment's replies stay unless they are reported
     * themselves, and the total becomes the remaining flat size.
     */
    public void removeReportedComments(LongSparseArray<CommentMetadata> metadata) {
        assureFlatten();
        Iterator<Comment> it = flatted.iterator();
        while (it.hasNext()) {
            Comment next = it.next();
            final CommentMetadata meta = metadata.get(next.getId());
            if (meta!= null && meta.isReported()) {
                it.remove();
            }
        }
        maxCommentsInCluster = flatted.size();
    }

    /**
     * Holds one item's top-level comments and tag counts. Items are ordered by their first
     * comment, oldest first, with items that have no comments last.
     */
    public static class ItemComments implements Comparable<ItemComments>{
        long itemID;
        List<Comment> comments;
        List<Tag> tags;

        public long getItemID() {
            return itemID;
        }

        /**
         * Sums each thread's size, so two top-level comments with one reply each count 4; a null
         * list counts 0.
         */
        public int count() {
            if (comments == null) {
                return 0;
            }
            int i = 0;

            for (Comment comment : comments) {
                i = i + comment.count();
            }
            return i;
        }

        public List<Comment> flatten() {
            ArrayList<Comment> flatted = new ArrayList<>();
            for (Comment comment : comments) {
                flatted.addAll(comment.flatten());
            }
            for (int i = 0; i < flatted.size(); i++) {
                flatted.get(i).setArticleId(itemID);
            }
            return flatted;
        }

        public void addReply(Comment reply, Comment parent) {
            int indexOf = comments.indexOf(parent);
            // The parent may be this list's own comment, which addUserReply already gave the reply,
            // or an equal one from an earlier fetch, whose reply is added here.
            if (indexOf >= 0 && !comments.get(indexOf).replies.contains(reply)) {
                comments.get(indexOf).replies.add(reply);
            }
        }

        public void addComment(Comment comment) {
            comments.add(comment);
        }

        /**
         * Compares the two first comments in reverse, so with first comments at times 100 and 200
         * the item at 100 sorts first. An empty list sorts after a non-empty one.
         */
        @Override
        public int compareTo(ItemComments another) {
            if (another.comments.isEmpty() && comments.isEmpty()) {
                return 0;
            }
            else if (comments.isEmpty()) {
                return 1;
            }
            else if (another.comments.isEmpty()) {
                return -1;
            }
            else {
                return another.comments.get(0).compareTo(comments.get(0));
            }
        }

        public List<Tag> getTags() {
            return tags;
        }

        /**
         * Matching relies on Tag equality: an unknown tag leaves the list unchanged, and the count
         * is decremented with no lower bound.
         */
        public void cancelVote(Tag tag) {
            if (tags == null) {
                tags = new ArrayList<>();
            }
            if (tags.contains(tag)) {
                LogUtils.LOGI(TagsManager.TAG, "dec " + tag.getName());
                tags.get(tags.indexOf(tag)).count -= 1;
            }
        }

        /**
         * Moves one vote from oldTag to tag. The old tag is decremented if present; the new one is
         * incremented if present, otherwise the passed object itself is incremented and appended.
         */
        public void voteTag(Tag tag, Tag oldTag) {
            if (tags == null) {
                tags = new ArrayList<>();
            }
            if (tags.contains(oldTag)) {
                LogUtils.LOGI(TagsManager.TAG, "dec " + oldTag.getName());
                tags.get(tags.indexOf(oldTag)).count -= 1;
            }
            if (tags.contains(tag)) {
                LogUtils.LOGI(TagsManager.TAG, "inc " + tag.getName());
                tags.get(tags.indexOf(tag)).count += 1;
            }
            else {
                tag.count++;
                tags.add(tag);
            }
        }

        public void setTags(List<Tag> tags) {
            this.tags = tags;
        }
    }
}
