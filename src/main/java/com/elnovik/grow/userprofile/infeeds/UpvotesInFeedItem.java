/*
 * Builds the in-feed card about upvotes received today. It has a fixed title, a description
 * formatted with the day's vote count from the feed details, and a fixed image set after the base
 * binding. Visibility is left to the base rule. The analytics event logs the feed type and today's
 * count.
 */
package com.elnovik.grow.userprofile.infeeds;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.InFeed;
import com.elnovik.model.UserProfile;

public class UpvotesInFeedItem extends InFeedItem {

    UpvotesInFeedItem(UserProfile userProfile, InFeed inFeed) {
        super(userProfile, inFeed);
    }

    @Override
    String getTitle(Context context) {
        return context.getString(R.string.infeed_upvotes_title);
    }

    @Override
    String getDescription(Context context) {
        // The vote count is passed as a format argument to the string resource, so the resource's
        // placeholder decides how the number appears in the text.
        return context.getString(R.string.infeed_upvotes_desc, inFeed.details.votesReceivedToday);
    }

    @Override
    public void onBindViewHolder(Context context, RecyclerView.ViewHolder viewHolder, int position) {
        super.onBindViewHolder(context, viewHolder, position);
        BaseInFeedViewHolder baseViewHolder = (BaseInFeedViewHolder) viewHolder;
        baseViewHolder.image.setImageResource(R.drawable.ic_de_upvotes);
    }

    @Override
    public int getType() {
        return INFEED_UPVOTES_STREAK;
    }

    @Override
    protected void logAnalyticEvent() {
        AnalyticsManager.log("In-feed DE shown",
                EventParameter.from("Type", inFeed.infeedType),
                EventParameter.from("UpVotes today", inFeed.details.votesReceivedToday)
        );
    }
}
