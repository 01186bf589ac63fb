/*
 * Card inviting the user to tag content, with fixed title and description strings and a tags icon.
 * Its analytics event adds the popular tags reported for today to the type. Timing, impression
 * recording and animation come from the base class.
 */
package com.elnovik.grow.userprofile.infeeds;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.InFeed;
import com.elnovik.model.UserProfile;

public class TaggingInFeedItem extends InFeedItem {

    TaggingInFeedItem(UserProfile userProfile, InFeed inFeed) {
        super(userProfile, inFeed);
    }

    @Override
    String getTitle(Context context) {
        return context.getString(R.string.infeed_tagging_title);
    }

    @Override
    String getDescription(Context context) {
        return context.getString(R.string.infeed_tagging_desc);
    }

    @Override
    public void onBindViewHolder(Context context, RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(context, holder, position);

        BaseInFeedViewHolder vh = (BaseInFeedViewHolder) holder;
        // Set on every bind because general-card holders are reused across card types.
        vh.image.setImageResource(R.drawable.ic_de_tags);
    }

    @Override
    public int getType() {
        return INFEED_TAGGING;
    }

    @Override
    protected void logAnalyticEvent() {
        AnalyticsManager.log("In-feed DE shown",
                EventParameter.from("Type", inFeed.infeedType),
                EventParameter.from("Popular tags today", inFeed.details.popularTagsToday)
        );
    }
}
