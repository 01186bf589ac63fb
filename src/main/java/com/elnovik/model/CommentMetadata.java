/*
 * Holds one comment's local vote and report flags as an ORMLite table row, looked up by the
 * comment's id.
 */
package com.elnovik.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The user's local state of one comment: voted up or down, reported (CommentDBAdapter).
 */
@DatabaseTable
public class CommentMetadata {

    /**
     * The comment id is the primary key itself rather than a generated one, so each comment has at
     * most one row.
     */
    @DatabaseField(id = true)
    private long commentId;
    @DatabaseField
    private boolean upVoted;
    @DatabaseField
    private boolean downVoted;
    @DatabaseField
    private boolean reported;

    /**
     * ORMLite needs this no-argument constructor to build objects from rows it reads.
     */
    public CommentMetadata() {
    }

    public CommentMetadata(long commentId, boolean upVoted, boolean downVoted, boolean reported) {
        this.commentId = commentId;
        this.upVoted = upVoted;
        this.downVoted = downVoted;
        this.reported = reported;
    }

    public long getCommentId() {
        return commentId;
    }

    public boolean isUpVoted() {
        return upVoted;
    }

    public boolean isDownVoted() {
        return downVoted;
    }

    public boolean isReported() {
        return reported;
    }
}
