package com.elnovik.utilities.strings;

import android.text.Spanned;

import com.elnovik.model.Badge;
import com.elnovik.model.UserEngagement;

/**
 * Contract for building engagement and badge texts about one profile; the implementations shown
 * rely on init being called before the text methods.
 */
public interface IStringHelper {

	void init(String userDisplayName, boolean isCurrentUser);

	Spanned getCommentRepliesText(UserEngagement eng);

	Spanned getItemTaggedText(UserEngagement eng);

	Spanned getCommentVotesText(UserEngagement eng, int votes, String msg);

	String getBadgeObtainedString(Badge badge);

}
