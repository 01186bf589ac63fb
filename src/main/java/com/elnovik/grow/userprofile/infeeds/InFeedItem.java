/*
 * Base for the profile cards shown inside a feed list. Each subclass supplies a title,
 * description, type and analytics event; this class decides visibility, binds the shared text and
 * runs a one-time entrance animation. The create factory maps an InFeed type string to a subclass.
 * On each bind an impression is recorded and broadcast. The first bind of a type then calls
 * animate, which waits for the next pre-draw, lets the subclass hide its widgets, plays a
 * colour-wipe background and finally slides the widgets back through onBackgroundAnimationEnd. The
 * colour array set by init and the record of animated types are static, so every instance shares
 * them.
 */
package com.elnovik.grow.userprofile.infeeds;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.grow.GrowItem;
import com.elnovik.model.Badge;
import com.elnovik.model.InFeed;
import com.elnovik.model.UserProfile;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public abstract class InFeedItem extends GrowItem {

    private static final String TAG = InFeedItem.class.getCanonicalName();

    private LayoutInflater inflater;

    /**
     * Filled by init with three colours: two wipe colours, then the resting card colour in the
     * last slot. Both the unanimated bind path and the end of the wipe rely on that last slot.
     * Because the array is static, the latest init call sets the colours for every item.
     */
    private static int[] animationColors;

    /**
     * Keyed by getType(). Any entry, whatever its value, means that type has already played its
     * entrance animation, so later binds and new instances of the same type skip it.
     */
    private static SparseArray<Boolean> animatedTypes = new SparseArray<>();
    /**
     * Position reached in animationColors during the wipe; reset to 0 when the wipe starts and
     * again after its last pass.
     */
    private int colorIndex;
    boolean shouldAnimate;

    final InFeed inFeed;
    UserProfile userProfile;
    /**
     * Keeps animate from starting twice. It is set when the sequence starts and cleared only when
     * the final slide-in set ends or either animation is cancelled.
     */
    boolean animating;
    /**
     * Widgets hidden by onBackgroundAnimationAboutToStart and slid back by
     * onBackgroundAnimationEnd. The two hooks must agree on order and size, because the end hook
     * reads fixed indices.
     */
    ArrayList<View> animatedViews;
    /**
     * Set by subclasses that show a badge; otherwise it stays null.
     */
    Badge badge;

    InFeedItem(UserProfile userProfile, InFeed inFeed) {
        this.userProfile = userProfile;
        this.inFeed = inFeed;
    }

    /**
     * Calls the inherited no-argument recordImpression, then tells local listeners that a card of
     * this type was seen, through an event_infeed_seen broadcast that carries the type.
     */
    private void recordImpression(Context context) {
        recordImpression();
        Intent intent = new Intent("event_infeed_seen");
        intent.putExtra("type", getType());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    protected int getLayoutResourceId() {
        return R.layout.list_infeed_general;
    }


    @Override
    public String getKey() {
        return inFeed.infeedType;
    }

    /**
     * Hidden when the profile feature is unsupported. Otherwise the card shows within 5 minutes of
     * the last stored impression, is hidden from then until 12 hours have passed, and shows again
     * after that. Example: 3 min shows it, 2 h hides it, 13 h shows it. With no stored impression
     * the default 0 makes the gap huge, so the card is shown.
     */
    @Override
    public boolean canBeShown() {
        boolean canShow = true;
        if (!UserProfileManager.isSupported()) {
            canShow = false;
        } else {
            long lastImpression = SharedPreference.readLong(impKey(), 0);
            long now = System.currentTimeMillis();

            double minsFromLastImp = (now - lastImpression) / (1000 * 60.0d);
            double hoursFromLastImp = (now - lastImpression) / (1000 * 60.0d * 60.0d);

            if (!(minsFromLastImp <= 5 || hoursFromLastImp >= 12)) {
                canShow = false;
            }
        }

        return canShow;
    }

    @Override
    public void init(Context context) {
        // Must run before binding, because onBindViewHolder and the wipe animator both index
        // animationColors.
        inflater = LayoutInflater.from(context);

        animationColors = new int[3];
        animationColors[0] = ContextCompat.getColor(context, R.color.infeed_background_anim1);
        animationColors[1] = ContextCompat.getColor(context, R.color.infeed_background_anim2);
        animationColors[2] = ContextCompat.getColor(context, R.color.infeed_default);
    }

    /**
     * Holds the common views of the general card. root is the item view itself, so the layout root
     * must be a ViewGroup. Views missing from a layout come back null.
     */
    public static class BaseInFeedViewHolder extends RecyclerView.ViewHolder {

        public ViewGroup root;
        public ViewGroup container;
        public TextView action;
        public TextView text;
        public ImageView image;

        public BaseInFeedViewHolder(View v) {
            super(v);

            root = (ViewGroup) v;
            container = (ViewGroup) v.findViewById(R.id.container);
            action = (TextView) v.findViewById(R.id.action);
            text = (TextView) v.findViewById(R.id.text);
            image = (ImageView) v.findViewById(R.id.image);
        }
    }

    /**
     * Defers the work to the next pre-draw so the view has been measured and v.getHeight() gives
     * the real offset for hiding widgets. The listener removes itself so it runs only once, and
     * returning true lets that frame draw.
     */
    protected void animate(final View v) {
        if (!animating) {
            animating = true;

            final View back = v;
            final View front = v.findViewById(R.id.container);

            v.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    v.getViewTreeObserver().removeOnPreDrawListener(this);

                    colorIndex = 0;
                    // Collapse the front container so the first wipe pass grows it from nothing.
                    front.setScaleY(0);

                    // notify everybody :)
                    onBackgroundAnimationAboutToStart(back);

                    ValueAnimator backgroundAnimation = getBackgroundAnimator(back, front);
                    backgroundAnimation.start();

                    return true;
                }
            });
        }
    }

    /**
     * The front scales vertically from 0 to 1 in 500 ms after a 500 ms delay. It repeats length -
     * 1 times, giving three passes for three colours.
     */
    @NonNull
    private ValueAnimator getBackgroundAnimator(final View back, final View front) {
        ValueAnimator backgroundAnimation = ObjectAnimator.ofFloat(front, "scaleY", 0f, 1f).setDuration(500);
        backgroundAnimation.setStartDelay(500);
        backgroundAnimation.setRepeatCount(animationColors.length - 1);
        backgroundAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the pass that ends on the last colour clears the back, leaving the front
                // showing the resting colour, and brings the widgets back. animating stays true
                // until that follow-up set finishes.
                if (colorIndex == animationColors.length - 1) {
                    colorIndex = 0;
                    back.setBackgroundDrawable(null);
                    onBackgroundAnimationEnd(back);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // Before each new pass, the back takes the colour the front just finished with and
                // the front moves to the next colour, so the front seems to grow over the previous
                // one. Trace: first repeat gives back 0 and front 1; second repeat gives back 1
                // and front 2. The clamp keeps the index on the last colour.
                ColorDrawable backDrawable = new ColorDrawable();
                backDrawable.setColor(animationColors[colorIndex]);
                back.setBackgroundDrawable(backDrawable);

                colorIndex++;
                if (colorIndex >= animationColors.length) {
                    colorIndex = animationColors.length - 1;
                }

                ColorDrawable newFront = new ColorDrawable();
                newFront.setColor(animationColors[colorIndex]);
                front.setBackgroundDrawable(newFront);
            }
        });

        return backgroundAnimation;
    }

    /**
     * Callback before background animation starts.
     * Is a good moment to animate one by one different widgets
     * at the right time
     */
    protected void onBackgroundAnimationAboutToStart(View v) {
        // Order matters: onBackgroundAnimationEnd reads indices 0, 1 and 2 as image, text and
        // action.
        animatedViews = new ArrayList<>();
        animatedViews.add(v.findViewById(R.id.image));
        animatedViews.add(v.findViewById(R.id.text));
        animatedViews.add(v.findViewById(R.id.action));


        // Pushes each widget down by the card height so it stays below the visible area until slid
        // back; missing views are skipped.
        for (View view : animatedViews) {
            if (view != null) {
                ViewCompat.setTranslationY(view, v.getHeight());
            }
        }
    }

    /**
     * Slides each hidden widget back to translationY 0 in 300 ms.
     */
    protected void onBackgroundAnimationEnd(View v) {
        AnimatorSet set = new AnimatorSet();
        Animator anim1 = ObjectAnimator.ofFloat(animatedViews.get(0), "translationY", 0f).setDuration(300);
        Animator anim2 = ObjectAnimator.ofFloat(animatedViews.get(1), "translationY", 0f).setDuration(300);
        Animator anim3 = ObjectAnimator.ofFloat(animatedViews.get(2), "translationY", 0f).setDuration(300);

        // Builder.before stays anchored on anim1, so the image slides first, and text and action
        // both start when it ends.
        set.play(anim1).before(anim2).before(anim3);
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

        // Applies to every child animation in the set.
        set.setInterpolator(new FastOutSlowInInterpolator());
        set.start();
    }


    /**
     * Works on a copy of the profile's badges and drops those whose points can't be shown. It
     * returns the badge with the lowest getProgress for this profile, or null when there are no
     * badges or none qualify. Ties keep list order because Collections.sort is stable.
     */
    public static Badge getNextUpdateBadge(final UserProfile userProfile) {
        Badge badge = null;
        if (userProfile.badges != null && !userProfile.badges.isEmpty()) {
            ArrayList<Badge> badgesSorted = new ArrayList<Badge>(userProfile.badges);

            Iterator<Badge> badgeIterator = badgesSorted.iterator();
            while (badgeIterator.hasNext()) {
                Badge candidate = badgeIterator.next();
                if (!candidate.canShowPoints()) {
                    badgeIterator.remove();
                }
            }

            if (!badgesSorted.isEmpty()) {
                Collections.sort(badgesSorted, new Comparator<Badge>() {
                    @Override
                    public int compare(Badge lhs, Badge rhs) {
                        // Compares by sign rather than casting the float difference, which would
                        // turn a gap such as 0.3 into 0 and treat the badges as equal.
                        float diff = lhs.getProgress(userProfile) - rhs.getProgress(userProfile);
                        return diff == 0 ? 0 : (diff < 0 ? -1 : 1);
                    }
                });

                badge = badgesSorted.get(0);
            }

        }

        return badge;
    }

    @Override
    public void onBindViewHolder(Context context, RecyclerView.ViewHolder holder, int position) {
        BaseInFeedViewHolder vh = (BaseInFeedViewHolder) holder;
        // Runs on every bind, not only the first, so each rebind refreshes the stored impression
        // time.
        recordImpression(context);

        // animate only the first time an item of this type is bound
        shouldAnimate = animatedTypes.get(getType()) == null;

        // Marking the type before animating stops a rebind of the same type from starting the
        // sequence again. Later binds go straight to the resting colour.
        if (shouldAnimate) {
            animatedTypes.put(getType(), false);
            animate(vh.root);
        } else {
            vh.container.setBackgroundColor(animationColors[animationColors.length - 1]);
        }

        logAnalyticEvent();

        // Title and description come from the subclass and are merged into one spannable on the
        // shared text view.
        vh.text.setText(UIUtils.getTitleSubtitleSpannable(getTitle(context), getDescription(context), true, 1.5f));
    }

    @Override
    public int getViewType(int listMode) {
        return Constants.ViewTypes.IN_FEED_GENERAL;
    }

    @Nullable
    public static InFeedItem create(UserProfile userProfile, InFeed inFeed) {
        return InFeed.TYPE_TOTAL_POINTS.equals(inFeed.infeedType) ? new TotalPointInFeedItem(userProfile, inFeed)
                : InFeed.TYPE_TAGGING.equals(inFeed.infeedType) ? new TaggingInFeedItem(userProfile, inFeed)
                : InFeed.TYPE_READING_IN_PROGRESS.equals(inFeed.infeedType) ? new ReadingStreakInFeed(userProfile, inFeed)
                : InFeed.TYPE_UPVOTES.equals(inFeed.infeedType) ? new UpvotesInFeedItem(userProfile, inFeed)
                : InFeed.TYPE_READING_COMPLETE.equals(inFeed.infeedType) ? new ReadingStreakCompleteFeedItem(userProfile, inFeed)
                : null;
    }

    abstract String getDescription(Context context);

    abstract String getTitle(Context context);

}
