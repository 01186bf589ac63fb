/*
 * Card for a reading streak in progress, adding a seven-day table to the general card. Each bind
 * disables all weekday icons, numbers the streak's days, and labels the columns with the locale's
 * short weekday names. The numbered icons are kept in rotateAnimViews, which the overridden
 * animation hooks flip and fade in after the text and table slide up. Visibility follows its own
 * rule based on the weekday instead of the base 12-hour gap.
 */
package com.elnovik.grow.userprofile.infeeds;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.InFeed;
import com.elnovik.model.UserProfile;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.SharedPreference;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ReadingStreakInFeed extends InFeedItem {

    /**
     * Index 0 is Sunday through index 6 Saturday, matching Calendar.DAY_OF_WEEK minus one.
     */
    private static final int[] textsResourceIds = {
            R.id.sundayTxt, R.id.mondayTxt, R.id.tuesdayTxt,
            R.id.wednesdayTxt, R.id.thursdayTxt, R.id.fridayTxt,
            R.id.saturdayTxt
    };

    private static final int[] iconsResourceIds = {
            R.id.sunday, R.id.monday, R.id.tuesday,
            R.id.wednesday, R.id.thursday, R.id.friday,
            R.id.saturday
    };

    public ReadingStreakInFeed(UserProfile userProfile, InFeed inFeed) {
        super(userProfile, inFeed);
    }

    public static class ViewHolder extends BaseInFeedViewHolder {

        /**
         * Same Sunday-first order as the id tables.
         */
        TextView icons[] = new TextView[7];
        TextView texts[] = new TextView[7];

        public ViewHolder(View v) {
            super(v);

            for (int i = 0; i < 7; i++) {
                icons[i] = (TextView) v.findViewById(iconsResourceIds[i]);
                texts[i] = (TextView) v.findViewById(textsResourceIds[i]);
            }
        }
    }

    private void initIcons(ViewHolder holder) {
        final int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

        // Wraps into Calendar's 1 to 7 range, where Sunday is 1. Example: today Monday (2) with
        // daysSoFar 4 gives -2, then 5, which is Thursday.
        int startDay = today - inFeed.details.daysSoFar;
        while (startDay <= 0) {
            startDay += 7;
        }

        // Zero-based index of that start day in the icon arrays.
        int firstInStreak = startDay - 1;

        // Clears every icon first so a recycled holder keeps nothing from a previous bind.
        for (int i = 0; i < textsResourceIds.length; i++) {
            holder.icons[i].setEnabled(false);
            holder.icons[i].setText("");
        }

        rotateAnimViews = new ArrayList<>();

        // Numbers daysSoFar consecutive icons from firstInStreak, wrapping past Saturday with % 7;
        // j caps the run at seven. Continuing the example, i = 4 to 7 maps to Thursday, Friday,
        // Saturday and Sunday, numbered 1 to 4; the last is the day before today. A daysSoFar of 0
        // numbers none.
        for (int i = firstInStreak, j = 1; i < (inFeed.details.daysSoFar + firstInStreak) && j <= 7; i++, j++) {
            int k = i % 7;
            TextView icon = holder.icons[k];
            icon.setEnabled(true);
            rotateAnimViews.add(icon);
            icon.setText(String.valueOf(j));
        }
    }

    private void initDaysTexts(ViewHolder vh) {
        Locale locale = LocaleManager.getInstance().getAppLocale();
        DateFormatSymbols symbols = new DateFormatSymbols(locale);
        // This array is indexed by Calendar day constants starting at 1, hence i + 1.
        String daysText[] = symbols.getShortWeekdays();

        for (int i = 0; i < textsResourceIds.length; i++) {
            vh.texts[i].setText(daysText[i + 1]);
        }
    }

    @Override
    String getTitle(Context context) {
        return context.getString(R.string.infeed_reading_title, inFeed.details.daysSoFar);
    }

    @Override
    String getDescription(Context context) {
        return context.getString(
                R.string.infeed_reading_desc,
                inFeed.details.totalDaysToCompleteStreak,
                inFeed.details.streakBonusPoints
        );
    }

    @Override
    public int getType() {
        return INFEED_READING_STREAK;
    }

    @Override
    protected void logAnalyticEvent() {
        AnalyticsManager.log("In-feed DE shown",
                EventParameter.from("Type", inFeed.infeedType),
                EventParameter.from("Days so far", inFeed.details.daysSoFar),
                EventParameter.from("Items read today", inFeed.details.itemsReadToday),
                EventParameter.from("Days so far", inFeed.details.daysSoFar),
                EventParameter.from("Items per day required for streak", inFeed.details.itemsPerDayRequiredForStreak),
                EventParameter.from("Total days to complete streak", inFeed.details.totalDaysToCompleteStreak)
        );
    }

    /**
     * Icons numbered by initIcons and rebuilt on each bind. The animation hooks run at the next
     * pre-draw, after onBindViewHolder has filled this list.
     */
    private List<View> rotateAnimViews;

    @Override
    public int getViewType(int listMode) {
        return Constants.ViewTypes.IN_FEED_GENERAL_READING_STREAK;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.list_infeed_reading_streak;
    }

    /**
     * Replaces the base widget list with the text and the day table, both pushed down by the card
     * height. Each numbered icon is flipped away with a transparent number so both can be revealed
     * later.
     */
    @Override
    protected void onBackgroundAnimationAboutToStart(View v) {
        animatedViews = new ArrayList<>();
        animatedViews.add(v.findViewById(R.id.text));
        animatedViews.add(v.findViewById(R.id.table));

        for (View view : animatedViews) {
            if (view != null) {
                ViewCompat.setTranslationY(view, v.getHeight());
            }
        }

        for (View rv : rotateAnimViews) {
            if (rv != null) {
                ViewCompat.setRotationY(rv, -180.0f);
                if (rv instanceof TextView) {
                    ((TextView) rv).setTextColor(Color.TRANSPARENT);
                }
            }
        }
    }

    /**
     * anim1 is the builder anchor, so the table slide and every icon animation start when the 500
     * ms text slide ends. From that point the table slides over 0 to 500 ms, the icons rotate over
     * 500 to 1300 ms, and the numbers fade from transparent to black over 800 to 1600 ms.
     */
    @Override
    protected void onBackgroundAnimationEnd(View v) {
        AnimatorSet set = new AnimatorSet();
        Animator anim1 = ObjectAnimator.ofFloat(animatedViews.get(0), "translationY", 0f).setDuration(500);
        Animator anim2 = ObjectAnimator.ofFloat(animatedViews.get(1), "translationY", 0f).setDuration(500);

        AnimatorSet.Builder builder = set.play(anim1).before(anim2);

        for (View rv : rotateAnimViews) {
            if (rv != null) {
                ObjectAnimator rotation = ObjectAnimator.ofFloat(rv, "RotationY", -180f, 0f).setDuration(800);
                rotation.setStartDelay(500);

                ValueAnimator textAnimation = ObjectAnimator.ofObject(
                        rv, "textColor",
                        new ArgbEvaluator(), Color.TRANSPARENT, Color.BLACK
                );
                textAnimation.setDuration(800);
                textAnimation.setStartDelay(800);

                builder.before(textAnimation).before(rotation);
            }
        }

        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        set.start();
    }

    @Override
    public void onBindViewHolder(Context context, RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(context, holder, position);

        initIcons((ViewHolder) holder);
        initDaysTexts((ViewHolder) holder);
    }

    @Override
    public boolean canBeShown() {
        long lastImpression = SharedPreference.readLong(impKey(), 0);

        boolean canShow;
        // A card never recorded as seen is shown.
        if (lastImpression == 0) {
            canShow = true;
        } else {
            long now = System.currentTimeMillis();
            double minsFromLastImp = (now - lastImpression) / (1000 * 60.0d);
            if (minsFromLastImp <= 5) {
                canShow = true;
            } else {
                // Past the 5-minute window, only the weekday is compared. An impression on Monday
                // at 9:00 hides the card for the rest of Monday, for example at 20:00, and lets it
                // show again from Tuesday.
                Date lastImpDate = new Date(lastImpression);
                Date nowDate = new Date(now);
                Calendar cal = Calendar.getInstance();

                cal.setTime(lastImpDate);
                int dayLastImp = cal.get(Calendar.DAY_OF_WEEK);

                cal.setTime(nowDate);
                int dayNow = cal.get(Calendar.DAY_OF_WEEK);

                canShow = dayLastImp != dayNow;
            }
        }

        return canShow;
    }

}
