/*
 * Base for promotional feed cards: each subclass supplies a key, a type code, a view type and a
 * canBeShown rule, while this class stores impression times and engagement flags in shared
 * preferences under keys built from getKey. Cards sort by priority, lower first, and carry a feed
 * position.
 */
package com.elnovik.grow;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

import com.elnovik.utilities.SharedPreference;

public abstract class GrowItem implements Comparable<GrowItem> {

    public static final int RATE_US = 3001;

    public static final int G_PLUS = 3002;

    public static final int INFEED_NEXT_BADGE = 3003;

    public static final int INFEED_TOTAL_POINTS = 3004;

    public static final int INFEED_TAGGING = 3005;

    public static final int INFEED_UPVOTES_STREAK = 3006;

    public static final int INFEED_READING_STREAK = 3007;

    public static final int INFEED_READING_STREAK_COMP = 3008;

    public static final int MASSIVE_INVITE_PROMOTER = 3009;

    public static final int MASSIVE_INVITE_PROGRESS = 3010;

    String TAG = "GrowItem";

    private int feedPosition;

    int priority;

    public abstract void onBindViewHolder(Context context, RecyclerView.ViewHolder holder, int position);

    public abstract int getViewType(int listMode);

    public abstract boolean canBeShown();

    protected abstract void logAnalyticEvent();

    public abstract int getType();

    public abstract String getKey();

    public abstract void init(Context context);

    @Override
    public int compareTo(@NonNull GrowItem another) {
        // Lower priority sorts first; for example priorities 2 and 5 give -3, putting the first
        // card ahead.
        return priority - another.priority;
    }

    public void recordEngagement() {
        // Stores the flag before the subclass's analytics event, so a card's canBeShown can see it
        // straight away.
        SharedPreference.writeBoolean(engKey(), true);
        logAnalyticEvent();
    }

    public void recordImpression() {
        SharedPreference.writeLong(impKey(), System.currentTimeMillis());
    }

    /**
     * For example, the key "grow_gplus" gives "grow_gplusimp" here and "grow_gpluseng" from
     * engKey.
     */
    public String impKey() {
        return getKey().concat("imp");
    }

    public String engKey() {
        return getKey().concat("eng");
    }

    @Override
    public String toString() {
        // Calls canBeShown, so building the string reads shared preferences.
        return String.format("{%s,%b,%d}", getClass().getCanonicalName(), canBeShown(), getType());
    }

    public void setFeedPosition(int feedPosition) {
        this.feedPosition = feedPosition;
    }

    public int getFeedPosition() {
        return feedPosition;
    }

    /**
     * Subclasses may override this; the base class always answers true.
     */
    public boolean hasFlexiblePosition() {
        return true;
    }
}
