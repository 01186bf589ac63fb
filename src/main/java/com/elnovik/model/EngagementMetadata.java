/*
 * Stores one user engagement as an ORMLite table row, with the clicked and seen flags that the
 * engagement itself does not carry. The second constructor copies item id, comment id, type and
 * time out of a UserEngagement and its details. The flags start false, and id is left for the
 * database to assign. equals decides whether two rows describe the same engagement: first by type
 * and item, then by comment id or time depending on the type.
 */
package com.elnovik.model;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class EngagementMetadata {
    @DatabaseField
    private long itemId;

    /**
     * Set by ORMLite on insert. It stays 0 on an object that has not been stored, and equals
     * ignores it.
     */
    @DatabaseField(generatedId = true)
    int id;

    @DatabaseField
    private String type;

    @DatabaseField
    private long time;

    @DatabaseField
    private long commentId;

    @DatabaseField
    private boolean isClicked;

    @DatabaseField
    private boolean isSeen;

    /**
     * ORMLite needs this no-argument constructor to build objects when it reads rows from the
     * table.
     */
    public EngagementMetadata() {
    }

    /**
     * Needs engagement.getDetails() to be non-null, because item and comment ids come from it. A
     * UserEngagement made with its two-argument constructor has null details and would throw a
     * NullPointerException here.
     */
    public EngagementMetadata(UserEngagement engagement) {
        this.itemId = engagement.getDetails().itemId;
        this.type = engagement.getEngagementType();
        this.commentId = engagement.getDetails().commentId;
        this.time = engagement.getTime();
    }

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getCommentId() {
        return commentId;
    }

    public void setCommentId(long commentId) {
        this.commentId = commentId;
    }

    public boolean isSeen() {
        return isSeen;
    }

    public void setSeen(boolean seen) {
        isSeen = seen;
    }

    public boolean isClicked() {
        return isClicked;
    }

    public void setClicked(boolean clicked) {
        isClicked = clicked;
    }

    /**
     * Two rows match only when they have the same non-empty type and the same itemId. Comment
     * types also need the same commentId. The tagging type and the three badge types also need the
     * same time. Any other type never matches, not even itself. id, isClicked and isSeen play no
     * part.
     */
    @Override
    public boolean equals(Object o) {

        if (o == null) return false;
        if (!(o instanceof EngagementMetadata)) return false;

        // A null or empty type makes this return false, so such a row is not even equal to itself.
        if (!TextUtils.isEmpty(this.type)) {
            EngagementMetadata objToCompare = (EngagementMetadata) o;
            if (this.type.equals(objToCompare.type)) {
                if (this.itemId == objToCompare.itemId) {
                    // Example: two GOT-VOTES-ON-COMMENT rows for item 5 with commentIds 7 and 8
                    // are different, whatever their times.
                    if (this.getType().equals(UserEngagement.TYPE_REPLIES_ON_COMMENT) ||
                            this.getType().equals(UserEngagement.TYPE_VOTES_ON_COMMENT)) {
                        if (this.commentId == objToCompare.commentId) {
                            return true;
                        } else {
                            return false;
                        }
                    } else if (type.equals(UserEngagement.TYPE_TAGGED_ITEM)) {
                        //Tagging engagements for the same item are told apart by their time
                        if (this.getTime() == objToCompare.getTime()) {
                            return true;
                        } else {
                            return false;
                        }
                    } else if (type.equals(UserEngagement.TYPE_OBTAINED_BADGE)) {
                        // Badge types follow the same time rule as tagging: the same item and type
                        // at a different time count as a separate row.
                        if (this.getTime() == objToCompare.getTime()) {
                            return true;
                        } else {
                            return false;
                        }
                    } else if (type.equals(UserEngagement.TYPE_DUSTY_BADGE)) {
                        if (this.getTime() == objToCompare.getTime()) {
                            return true;
                        } else {
                            return false;
                        }
                    } else if (type.equals(UserEngagement.TYPE_CLEANED_AGAIN_BADGE)) {
                        if (this.getTime() == objToCompare.getTime()) {
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Produces one comma-separated line ending in a newline, with commentId left out, e.g.
     * "0,BADGE-OBTAINED,5,1000,false,false\n".
     */
    @Override
    public String toString() {
        return String.valueOf(id) + "," + type + "," + itemId + "," + time + "," + isClicked
                + "," + isSeen + "\n";
    }
}
