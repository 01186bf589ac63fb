/*
 * Card announcing a finished reading streak. The title and description quote the streak bonus
 * points and the total days the streak took, the image is a fixed reading icon, and the analytics
 * event logs those same two numbers. Showing and animation follow the base class.
 */
package com.elnovik.grow.userprofile.infeeds;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.InFeed;
import com.elnovik.model.UserProfile;

public class ReadingStreakCompleteFeedItem extends InFeedItem {

    ReadingStreakCompleteFeedItem(UserProfile userProfile, InFeed inFeed) {
        super(userProfile, inFeed);
    }

    @Override
    String getTitle(Context context) {
        return context.getString(R.string.infeed_reading_comp_title);
    }

    @Override
    String getDescription(Context context) {
        return context.getString(
                R.string.infeed_reading_comp_desc,
                inFeed.details.streakBonusPoints,
                inFeed.details.totalDaysToCompleteStreak
        );
    }

    @Override
    public void onBindViewHolder(Context context, RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(context, holder, position);

        BaseInFeedViewHolder vh = (BaseInFeedViewHolder) holder;
        // Set on every bind because general-card holders are reused across card types and may
        // still hold another picture.
        vh.image.setImageResource(R.drawable.reading_activation_icon);
    }

    @Override
    public int getType() {
        return INFEED_READING_STREAK_COMP;
    }

    @Override
    protected void logAnalyticEvent() {
        AnalyticsManager.log("In-feed DE shown",
                EventParameter.from("Type", inFeed.infeedType),
                EventParameter.from("Streak bonus", inFeed.details.streakBonusPoints),
                EventParameter.from("Total days for streak", inFeed.details.totalDaysToCompleteStreak)
        );
    }
}
