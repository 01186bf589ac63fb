/*
 * Hebrew variant of the engagement and badge text builder, reusing the parent's init state,
 * context and helpers but passing different format arguments. Its reply and vote texts leave out
 * owner. Its badge and tag texts switch to self-specific strings, looked up by name, when the
 * current user is the subject. Those names are resolved with getIdentifier on every call, and a
 * result of 0 means no such resource exists in the package, in which case the parent-style strings
 * are used.
 */
package com.elnovik.utilities.strings;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import com.elnovik.R;
import com.elnovik.model.Badge;
import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserEngagementsDetails;

public class HebrewStringsHelper extends DefaultStringsHelper {

	public HebrewStringsHelper(Context context) {
		super(context);
	}

	@Override
	public String getBadgeObtainedString(Badge badge) {
		// getIdentifier returns 0 when no string named badge_obtained_self exists, which sends the
		// call down the default branch.
		int resId = context.getResources().getIdentifier("badge_obtained_self", "string",
				context.getPackageName());
		String ret;
		if (isCurrentUser && resId != 0) {
			ret = getString(resId, upm.getBadgeNameAndLevel(badge));
		} else {
			// default
			ret = getString(R.string.badge_obtained, owner, upm.getBadgeNameAndLevel(badge));
		}
		return ret;
	}

	@Override
	public Spanned getCommentRepliesText(UserEngagement eng) {
		Spanned ret;
		UserEngagementsDetails.FirstUser firstUser = eng.getDetails().firstUser;
		if (eng.getDetails().numReplies > 1) {
			String others = quantityOfCount(eng.getDetails().numReplies - 1);
			// Counts as the parent does, so 3 replies give 2 others, but this format takes no
			// owner argument.
			ret = Html.fromHtml(getString(R.string.engagement_replies_on_comments_multi,
					firstUser.getDisplayName(), others, eng.getDetails().headline));
		} else {
			ret = Html.fromHtml(getString(R.string.engagement_replies_on_comments,
					firstUser.getDisplayName(), eng.getDetails().headline));
		}
		return ret;
	}

	@Override
	public Spanned getItemTaggedText(UserEngagement eng) {
		Spanned ret;
		int resId = context.getResources().getIdentifier("engagement_tag_self", "string",
				context.getPackageName());
		// For the current user the self string gets only the headline, and no counts are shown.
		if (isCurrentUser && resId != 0) {
			ret = Html.fromHtml(getString(resId, eng.getDetails().headline));
		} else {
			String others = quantityOfCount(eng.getDetails().upvotesAfterMe);
			if (eng.getDetails().upvotesAfterMe >= 1) {
				// This multi form omits referName and takes only the others count and the
				// headline.
				ret = Html.fromHtml(getString(R.string.engagement_tag_multi, others,
						eng.getDetails().headline));
			} else {
				ret = Html.fromHtml(getString(R.string.engagement_tag, referName,
						eng.getDetails().headline));
			}
		}
		return ret;
	}

	@Override
	public Spanned getCommentVotesText(UserEngagement eng, int votes, String msg) {
		Spanned ret;
		UserEngagementsDetails.FirstUser firstUser = eng.getDetails().firstUser;
		if (votes > 1) {
			ret = Html.fromHtml(getString(R.string.engagement_votes_on_comments_multi,
					firstUser.getDisplayName(), quantityOfCount(votes - 1), msg,
					eng.getDetails().headline));
		} else {
			ret = Html.fromHtml(getString(R.string.engagement_votes_on_comments,
					firstUser.getDisplayName(), msg, eng.getDetails().headline));
		}
		return ret;
	}

}
