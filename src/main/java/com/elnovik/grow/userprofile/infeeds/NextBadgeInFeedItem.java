/*
 * Card that points the user at one badge, which the caller passes in. It shows the badge's current
 * points and name, and renders the badge image on a background task. Visibility adds a non-null
 * badge check to the base timing rule, and the analytics event reports the points still needed.
 */
package com.elnovik.grow.userprofile.infeeds;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.Badge;
import com.elnovik.model.InFeed;
import com.elnovik.model.UserProfile;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.CreateBadgeTask;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

public class NextBadgeInFeedItem extends InFeedItem {

    public NextBadgeInFeedItem(UserProfile userProfile, InFeed inFeed, Badge badge) {
        super(userProfile, inFeed);
        this.badge = badge;
    }

    @Override
    String getTitle(Context context) {
        return context.getString(R.string.infeed_next_upgrade_title);
    }

    @Override
    String getDescription(Context context) {
        // Needs a non-null badge; canBeShown rejects a null one.
        return context.getString(R.string.infeed_next_upgrade_desc,
                badge.getCurrentPoints(userProfile),
                UserProfileManager.getInstance(context).getBadgeName(badge));
    }

    @Override
    public void onBindViewHolder(Context context, RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(context, holder, position);

        BaseInFeedViewHolder vh = (BaseInFeedViewHolder) holder;

        // The badge is rendered no larger than the image's smaller side; for example, a 120 by 96
        // view gives 96.
        int sizeLimit = Math.min(vh.image.getWidth(), vh.image.getHeight());

        CreateBadgeTask task = new CreateBadgeTask();
        task.init(vh.image, userProfile, badge);
        // Runs on a thread pool so drawing the badge stays off the main thread; the task gets the
        // image view to fill.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{sizeLimit});
    }

    @Override
    public boolean canBeShown() {
        return super.canBeShown() && badge != null;
    }

    @Override
    public int getType() {
        return INFEED_NEXT_BADGE;
    }

    @Override
    protected void logAnalyticEvent() {
        AnalyticsManager.log("In-feed DE shown",
                EventParameter.from("Type", inFeed.infeedType),
                EventParameter.from("Total points for next level", badge.getTotalPointsLeft(userProfile))
        );
    }
}
