/*
 * Builds the in-feed card that shows the user's total points. The title is the point count with
 * thousands grouping, the description is a fixed string, and the image is a fixed drawable set
 * after the base binding. The card adds a points threshold on top of the base visibility rule. Its
 * analytics event carries the feed type and the total.
 */
package com.elnovik.grow.userprofile.infeeds;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.InFeed;
import com.elnovik.model.UserProfile;

import java.text.DecimalFormat;

public class TotalPointInFeedItem extends InFeedItem {

    public TotalPointInFeedItem(UserProfile userProfile, InFeed inFeed) {
        super(userProfile, inFeed);
    }

    @Override
    String getTitle(Context context) {
        // The pattern "#,###" groups digits in threes using the default locale's separator, so
        // 12345 becomes "12,345" in English locales and 999 stays "999".
        DecimalFormat formatter = new DecimalFormat("#,###");
        return formatter.format(userProfile.totalPoints);
    }

    @Override
    String getDescription(Context context) {
        return context.getString(R.string.infeed_total_points_desc);
    }

    @Override
    public void onBindViewHolder(Context context, RecyclerView.ViewHolder viewHolder, int position) {
        super.onBindViewHolder(context, viewHolder, position);
        BaseInFeedViewHolder baseViewHolder = (BaseInFeedViewHolder) viewHolder;
        baseViewHolder.image.setImageResource(R.drawable.tagging_activation_icon);
    }

    @Override
    public boolean canBeShown() {
        // The check is strictly greater than 50, so a total of 51 passes and 50 does not. The base
        // check must also pass.
        return super.canBeShown() && userProfile.totalPoints > 50;
    }

    @Override
    public int getType() {
        return INFEED_TOTAL_POINTS;
    }

    @Override
    protected void logAnalyticEvent() {
        AnalyticsManager.log("In-feed DE shown",
                EventParameter.from("Type", inFeed.infeedType),
                EventParameter.from("Total points", userProfile.totalPoints)
        );
    }
}
