package com.elnovik;

import com.elnovik.model.Comment;

/**
 * Callbacks from the article screen to the activity hosting its pager.
 */
public interface ItemViewActionListener {

    /**
     * Index of the pager page the user is on.
     */
    int currentPagerIndex();

    /**
     * The user wants to reply to a comment.
     */
    void onCommentReplyPressed(Comment comment);

    /**
     * The user wants to read the current article on its site.
     */
    void readOnWeb();
}
