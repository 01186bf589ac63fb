/*
 * Builds the localized sentences shown for user engagement events and badges, filling string
 * resources with the engagement's first user, counts and headline and turning the HTML-formatted
 * results into Spanned text. init must be called before any text method, since it sets referName
 * and owner; until then both are null and are still passed as format arguments. The static create
 * factory reads the application's preview locale and returns the Hebrew subclass for "he",
 * otherwise this default implementation. Both getString overloads and quantityOfCount go through
 * the stored Context, so subclasses reuse them.
 */
package com.elnovik.utilities.strings;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.model.Badge;
import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserEngagementsDetails;
import com.elnovik.social.UserProfileManager;

public class DefaultStringsHelper implements IStringHelper {

	protected final Context context;
	protected final UserProfileManager upm;
	protected boolean isCurrentUser;
	protected String userDisplayName;
	/**
	 * Subject of a sentence, set by init: the R.string.you text for the current user, otherwise
	 * the display name.
	 */
	protected String referName;
	/**
	 * Possessive placed before the headline, set by init: the R.string.your text for the current
	 * user, otherwise the display name.
	 */
	protected String owner;

	public DefaultStringsHelper(Context context) {
		this.context = context;
		this.upm = UserProfileManager.getInstance(context);
	}

	@Override
	public void init(String userDisplayName, boolean isCurrentUser) {
		this.userDisplayName = userDisplayName;
		this.isCurrentUser = isCurrentUser;
		referName = isCurrentUser ? getString(R.string.you) : userDisplayName;
		owner = isCurrentUser ? getString(R.string.your) : userDisplayName;
	}

	@Override
	public Spanned getCommentRepliesText(UserEngagement eng) {
		Spanned ret;
		UserEngagementsDetails.FirstUser firstUser = eng.getDetails().firstUser;
		// numReplies includes the first user, so 3 replies name the first user and pass 2 to the
		// plural others text.
		if (eng.getDetails().numReplies > 1) {
			String others = quantityOfCount(eng.getDetails().numReplies - 1);
			ret = Html.fromHtml(getString(R.string.engagement_replies_on_comments_multi,
					firstUser.getDisplayName(), others, owner, eng.getDetails().headline));
		} else {
			ret = Html.fromHtml(getString(R.string.engagement_replies_on_comments,
					firstUser.getDisplayName(), owner, eng.getDetails().headline));
		}
		return ret;
	}

	@Override
	public Spanned getItemTaggedText(UserEngagement eng) {
		Spanned ret;
		// Unlike replies, upvotesAfterMe is passed to the plural without subtracting one, and 0
		// picks the single form.
		if (eng.getDetails().upvotesAfterMe >= 1) {
			String others = quantityOfCount(eng.getDetails().upvotesAfterMe);
			ret = Html.fromHtml(getString(R.string.engagement_tag_multi, referName, others,
					eng.getDetails().headline));
		} else {
			ret = Html.fromHtml(getString(R.string.engagement_tag, referName,
					eng.getDetails().headline));
		}
		return ret;
	}

	@Override
	public Spanned getCommentVotesText(UserEngagement eng, int votes, String msg) {
		Spanned ret;
		UserEngagementsDetails.FirstUser firstUser = eng.getDetails().firstUser;
		// votes includes the first user, so 4 votes render as the first user plus 3 others.
		if (votes > 1) {
			ret = Html.fromHtml(getString(R.string.engagement_votes_on_comments_multi,
					firstUser.getDisplayName(), quantityOfCount(votes - 1), msg, owner,
					eng.getDetails().headline));
		} else {
			ret = Html.fromHtml(getString(R.string.engagement_votes_on_comments,
					firstUser.getDisplayName(), msg, owner, eng.getDetails().headline));
		}
		return ret;
	}

	/**
	 * Picks the plural form of R.plurals.others for the count and also substitutes the count as
	 * its format argument.
	 */
	protected String quantityOfCount(int numberOfOtherReplies) {
		return context.getResources().getQuantityString(R.plurals.others, numberOfOtherReplies,
				numberOfOtherReplies);
	}

	@Override
	public String getBadgeObtainedString(Badge badge) {
		return getString(R.string.badge_obtained, owner, upm.getBadgeNameAndLevel(badge));
	}

	protected String getString(int resId) {
		return context.getString(resId);
	}

	protected String getString(int resId, String... params) {
		return context.getString(resId, params);
	}

	public static IStringHelper create(Context context) {
		IStringHelper ret;
		String previewLocale = ((ElnoVikApplication) context.getApplicationContext())
				.getPreviewLocale();
		// equals is called on the preview locale itself, so getPreviewLocale must not return null
		// here.
		if (previewLocale.equals("he")) {
			ret = new HebrewStringsHelper(context);
		} else {
			ret = new DefaultStringsHelper(context);
		}
		return ret;
	}

}
