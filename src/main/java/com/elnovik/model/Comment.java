/*
 * Represents one comment and its replies as a tree, with vote counts, the author's network and the
 * ids of the item and cluster it was shown under. count and flatten walk the tree depth-first, and
 * flatten also sets each reply's parent link, which isReply reads. Equality and hashing use only
 * the id, and natural ordering puts newer comments first; ClusterComments relies on both when it
 * builds and edits its flat list.
 */
package com.elnovik.model;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Comment implements Comparable<Comment>{
    long id;
    long time;
    String body;
    String authorNetworkID;
    String displayName;
    public List<Badge> badges;
    List<Comment> replies;
    /**
     * Holds the result of the last flatten call, rebuilt on every call.
     */
    List<Comment> flatten;
    int upVotes;
    int downVotes;
    String authorNetwork;
    long articleId;
    long clusterId;
    private Comment parent;


    public String getBody() {
        return body;
    }

    public long getId() {
        return id;
    }

    public long getTime() {
        return time;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getUpVotes() {
        return upVotes;
    }

    public int getDownVotes() {
        return downVotes;
    }

    public String getAuthorNetwork() {
        return authorNetwork;
    }

    public String getAuthorNetworkID() {
        return authorNetworkID;
    }

    public List<Comment> getReplies() {
        return replies;
    }

    /**
     * Counts this comment plus all descendants: a comment whose one reply has one reply of its own
     * gives 3.
     */
    public int count() {
        if (replies == null || replies.isEmpty()) {
            return 1;
        }
        int i = 0;

        for (Comment reply : replies) {
            i = i + reply.count();
        }
        return i + 1;
    }

    /**
     * Positions above count() throw. Position 0 returns this without walking the tree, and any
     * other position indexes the depth-first list from flatten.
     */
    public Comment getComment(int pos)  {
        if (pos > count()) {
            throw new RuntimeException("Size was " + count() + " but pos " + pos);
        }
        if (pos == 0) {
            return this;
        }
        return flatten().get(pos);
    }

    /**
     * Builds the list in pre-order: this, then each reply's whole thread in list order, so A with
     * replies B (which has reply C) and D yields A, B, C, D. It also sets parent on every reply,
     * so getParent and isReply reflect the tree only after this runs on an ancestor or
     * addUserReply sets the link.
     */
    public List<Comment> flatten() {
        this.flatten = new ArrayList<>();
        flatten.add(this);
        if (replies != null) {
            for (Comment reply : replies) {
                reply.setParent(this);
                this.flatten.addAll(reply.flatten());
            }
        }
        return this.flatten;
    }

    /**
     * Matches case-insensitively; a null or empty network gives false.
     */
    public boolean isFacebook() {
        return !TextUtils.isEmpty(authorNetwork) && authorNetwork.equalsIgnoreCase("Facebook");
    }

    public boolean isTwitter() {
        return !TextUtils.isEmpty(authorNetwork) && authorNetwork.equalsIgnoreCase("Twitter");
    }


    public boolean isGoogle() {
        return !TextUtils.isEmpty(authorNetwork) && authorNetwork.equalsIgnoreCase("Google");
    }

    public void incUpvote() {
        upVotes++;
    }

    public void incDownvote() {
        downVotes++;
    }

    public void decUpvote() {
        upVotes--;
    }

    public void decDownvote() {
        downVotes--;
    }

    public void setUpVotes(int upVotes) {
        this.upVotes = upVotes;
    }

    public void setDownVotes(int downVotes) {
        this.downVotes = downVotes;
    }

    public void setClusterId(long clusterId) {
        this.clusterId = clusterId;
    }

    public long getClusterId() {
        return clusterId;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setAuthorNetworkID(String authorNetworkID) {
        this.authorNetworkID = authorNetworkID;
    }

    public void setAuthorNetwork(String authorNetwork) {
        this.authorNetwork = authorNetwork;
    }


    @Override
    public boolean equals(Object o) {
        // Equality uses the id alone, and so does hashCode.
        return o instanceof Comment && ((Comment) o).getId() == getId();
    }

    /**
     * Folds the id the same way as Long.hashCode, consistent with the id-only equals.
     */
    @Override
    public int hashCode() {
        return (int) (getId() ^ (getId() >>> 32));
    }

    public void setParent(Comment parent) {
        this.parent = parent;
    }

    public Comment getParent() {
        return parent;
    }

    public boolean isReply() {
        return parent != null;
    }

    public long getArticleId() {
        return articleId;
    }

    public void setArticleId(long articleId) {
        this.articleId = articleId;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Sorts newer first: at times 200 and 100 the 200 comment gets -1. Only the sign of the long
     * difference is used, so it is never cast to int.
     */
    @Override
    public int compareTo(Comment another) {
        long i = getTime() - another.getTime();
        return i > 0l? -1 : i < 0l ? 1 : 0;
    }

    /**
     * Returns the first badge of reader type, or null when there is none or no badges at all.
     */
    @Nullable
    public Badge getReaderBadge() {
        if (badges == null || badges.isEmpty()) {
            return null;
        }
        for (Badge badge : badges) {
            if (Badge.TYPE_READER.equals(badge.badgeType)) {
                return badge;
            }
        }
        return null;
    }
}
