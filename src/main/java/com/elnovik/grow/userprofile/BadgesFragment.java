/*
 * Shows a profile's badges as a vertical list of rows, redrawn each time the base class reports
 * user profile data through onUserProfileDataReady. Each pass first prunes userProfile.badges in
 * place, then either shows the empty view or sorts the badges, groups them by type and adds one
 * row per type: a single badge layout, or a swipeable pager when a type holds several badges. The
 * isCurrentUser argument decides which badges survive filtering, whether dusty flags are kept, and
 * whether descriptions and points-to-next-level texts appear. Badge images are drawn by
 * CreateBadgeTask instances run on the shared thread pool.
 */
package com.elnovik.grow.userprofile;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.model.Badge;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.CreateBadgeTask;
import com.elnovik.utilities.CommonUtilities;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * this fragment shows all user's badges depending on user profile data
 */
public class BadgesFragment extends BaseUserProfileFragment {

    /**
     * Read from the arguments in onCreate; false when the fragment was created without arguments,
     * which makes it behave as another user's profile.
     */
    private boolean isCurrentUser;
    private String displayName;
    private LinearLayout badgesContainer;
    private View emptyView;
    private TextView subtitleTextView;

    /**
     * Builds a new fragment and stores the values under "displayName" and "isCurrentUser", the
     * keys onCreate reads back.
     */
    public BadgesFragment newInstance(String displayName, boolean isCurrentUser) {
        BadgesFragment badgesFragment = new BadgesFragment();
        Bundle args = new Bundle();
        args.putString("displayName", displayName);
        args.putBoolean("isCurrentUser", isCurrentUser);
        badgesFragment.setArguments(args);
        return badgesFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            displayName = getArguments().getString("displayName");
            isCurrentUser = getArguments().getBoolean("isCurrentUser");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views looked up here must exist before onUserProfileDataReady runs, since it writes
        // to all three without null checks.
        View v = inflater.inflate(R.layout.fragment_user_porfile_badges, container, false);
        emptyView = v.findViewById(R.id.empty_view);
        subtitleTextView = (TextView) v.findViewById(R.id.subtitle);
        if (!isCurrentUser) {
            // hide the subtitle in case it's not the current user
            subtitleTextView.setVisibility(View.GONE);
        }
        badgesContainer = (LinearLayout) v.findViewById(R.id.badge_container);
        return v;
    }

    /**
     * Can run more than once, on every broadcast and on state restore; each call filters the same
     * list and draws badgesContainer anew.
     */
    @Override
    void onUserProfileDataReady() {
        super.onUserProfileDataReady();
        if (userProfile != null) {
            filterBadges();
            // Clearing first keeps repeated calls from stacking a second copy of every row under
            // the first.
            badgesContainer.removeAllViews();
            // Checked after filtering, so a profile whose badges were all pruned also gets the
            // empty view.
            if (userProfile.badges.isEmpty()) {
                showEmptyView();
            } else {
                showBadges();
            }
        }
    }

    /**
     * removes empty and dusty badges in case we show someone else's profile,
     * and superfan badges that may not be shown
     */
    private void filterBadges() {
        if (!isCurrentUser) {
            // The Iterator is used so items can be removed during the walk without a
            // ConcurrentModificationException.
            for (Iterator<Badge> iterator = userProfile.badges.iterator(); iterator.hasNext(); ) {
                Badge badge = iterator.next();
                if (badge.ownedLevel != 0 && !badge.dusty) { // not empty badge AND not dusty
                    // keep such badges
                    continue;
                }
                iterator.remove();
            }
        }

        // hide superfan badges that may not be shown
        UserProfileManager upm = UserProfileManager.getInstance(getContext());
        // Runs for both own and other profiles, after the first pass.
        for (Iterator<Badge> iterator = userProfile.badges.iterator(); iterator.hasNext(); ) {
            Badge badge = iterator.next();
            if (badge.isSuperFan() && !upm.canShowSuperfanBadge(badge.getSubsystem())) {
                iterator.remove();
            }
        }
    }

    /**
     * Dusty flags are adjusted before the subtitle count, so that count sees the adjusted values.
     */
    private void showBadges() {
        emptyView.setVisibility(View.GONE);
        UserProfileManager.sortBadgesByLevel(userProfile);
        List<String> types = new ArrayList<>();
        for (Badge badge : userProfile.badges) {
            if (!isCurrentUser) {
                // all badges are permanent
                badge.dusty = false;
            } else if (Badge.TYPE_SUPERFAN.equals(badge.badgeType)) {
                // set whether superfan badge is dusty in order to display the inactive image
                badge.dusty = countDusty(userProfile.badges) > 0 && badge.ownedLevel > 0;
            }
            if (!types.contains(badge.badgeType)) {
                // collect distinct types in order to group the badges
                types.add(badge.badgeType);
            }
        }

        // Types keep the order of their first appearance in the sorted list, so the rows follow
        // that sort order.
        for (String type : types) {
            List<Badge> groupedByType = UserProfileManager.groupBadgesByType(type, userProfile.badges);
            addBadgesToContainer(groupedByType);
        }

        // set header depending on whether there are dusty badges or not
        int dustyCount = countDusty(userProfile.badges);
        // For other users every flag was cleared above, so the count is 0 here. The all-dusty
        // branch needs every badge to be counted, which a list holding a superfan badge or another
        // app's reader badge never allows.
        if (dustyCount == 0) {
            // standard message
            subtitleTextView.setText(getString(R.string.badges_fragment_title, getString(R.string.app_name)));
        } else if (dustyCount == userProfile.badges.size()) {
            // all badges dusty - special message
            subtitleTextView.setText(R.string.badges_fragment_title_dusty_all);
        } else {
            // special case, some dusty
            subtitleTextView.setText(R.string.badges_fragment_title_dusty);
        }
    }

    private void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Counts dusty non-superfan badges
     *
     * @return the number of dusty badges that are neither superfan badges nor reader badges of other apps
     */
    private int countDusty(List<Badge> badges)
    {
        // Example: a dusty editor badge, a dusty reader badge of this app, a dusty reader badge of
        // another app and a dusty superfan badge give 2.
        int count = 0;
        for (Badge badge: badges) {
            // exclude Superfan because it is always dusty
            // exclude out of app reader badges because they are always shown as dusty (missing notif)
            if (Badge.TYPE_SUPERFAN.equals(badge.badgeType) == false) {
                if (badge.dusty) {
                    if (Badge.TYPE_READER.equals(badge.badgeType)) {
                        if (UserProfileManager.isBadgeOfThisApp(badge)) {
                            count++;
                        }
                    } else {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * add a single badge or a group of same fusion badges
     */
    private void addBadgesToContainer(List<Badge> badges) {
        // A type with no matching badges adds no row.
        if (badges == null || badges.isEmpty()) {
            return;
        }

        if (badges.size() == 1) {
            // show a single badge
            Badge badge = badges.get(0);
            addSingleBadge(badge);
        } else {
            // show a group of badges
            addBadgeGroup(badges);
        }

    }

    /**
     * add a group of same fusion badges
     */
    private void addBadgeGroup(final List<Badge> badges) {
        // Inflated with badgesContainer as parent but not attached, so layout params apply; the
        // view is attached at the end, after the pager and texts are set up.
        ViewGroup v = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.badges_view, badgesContainer, false);

        ViewPager viewPager = (ViewPager) v.findViewById(R.id.pager);
        PagerAdapter adapter = new PagerAdapter() {
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // In right-to-left layouts the pager order is mirrored. Example: with 3 badges,
                // pager page 0 shows badges[2] and page 2 shows badges[0].
                if (CommonUtilities.isRTL()) {
                    position = getCount() - 1 - position;
                }
                ImageView imgView = new ImageView(getContext());
                FrameLayout frameLayout = new FrameLayout(getContext());
                Badge badge = badges.get(position);
                FrameLayout.LayoutParams lp;
                // Dusty badges take the full width of the page; others wrap their image. Either
                // way the image is centered in its frame.
                if (badge.dusty) {
                    lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                } else {
                    lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                imgView.setLayoutParams(lp);
                lp.gravity = Gravity.CENTER;
                frameLayout.addView(imgView);

                container.addView(frameLayout);
                CreateBadgeTask task = new CreateBadgeTask();
                task.init(imgView, userProfile, badges.get(position), isCurrentUser);
                // THREAD_POOL_EXECUTOR lets the image tasks of all pages and rows run in parallel
                // instead of one after another.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // The returned frame is the key object, which isViewFromObject compares by
                // identity and destroyItem removes.
                return frameLayout;
            }

            @Override
            public int getCount() {
                return badges.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        };

        // A limit equal to the badge count keeps every page alive, so each page's image task runs
        // once instead of again after being scrolled away.
        viewPager.setOffscreenPageLimit(badges.size());
        viewPager.setAdapter(adapter);
        // Starting on the last pager page in right-to-left layouts puts badges[0] on screen,
        // matching the texts set from badges.get(0) below.
        if (CommonUtilities.isRTL()) {
            // sets the current page as last item
            viewPager.setCurrentItem(adapter.getCount() - 1);
        }
        CirclePageIndicator indicator = (CirclePageIndicator) v.findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (CommonUtilities.isRTL()) {
                    // Same mirroring as in instantiateItem, so the texts match the badge on
                    // screen.
                    position = adapter.getCount() - 1 - position;
                }
                initTexts(badges.get(position), v);
            }
        });

        initTexts(badges.get(0), v);
        badgesContainer.addView(v);
    }

    /**
     * add a single fusion badge
     */
    private void addSingleBadge(Badge badge) {
        // Unlike the group path, the texts are set before the image task starts.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.badge_view, badgesContainer, false);
        ImageView badgeImage = (ImageView) v.findViewById(R.id.badge_image);
        initTexts(badge, v);
        CreateBadgeTask task = new CreateBadgeTask();
        task.init(badgeImage, userProfile, badge, isCurrentUser);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        badgesContainer.addView(v);
    }

    /**
     * v is either a single badge row or a group row; both layouts supply the three text ids looked
     * up here.
     */
    private void initTexts(Badge badge, View v) {
        TextView badgeTitle = (TextView) v.findViewById(R.id.badge_text1);
        TextView badgeDesc = (TextView) v.findViewById(R.id.badge_text2);
        TextView badgeUpgrade = (TextView) v.findViewById(R.id.badge_text3);
        badgeTitle.setText(getBadgeTitle(badge));

        if (isCurrentUser) {
            badgeDesc.setText(UserProfileManager.getBadgeDescription(getActivity(), badge));
            if (badge.canShowPoints()) {
                badgeUpgrade.setVisibility(View.VISIBLE);
                // The text gets the points still needed for the next level, as computed by the
                // badge from the whole profile.
                badgeUpgrade.setText(getString(R.string.next_update_in, badge.getTotalPointsLeft(userProfile)));
            } else {
                badgeUpgrade.setVisibility(View.GONE);
            }
        } else {
            badgeDesc.setVisibility(View.GONE);
            badgeUpgrade.setVisibility(View.GONE);
        }
    }

    private String getBadgeTitle(Badge badge) {
        UserProfileManager upm = UserProfileManager.getInstance(getActivity());
        String name = upm.getBadgeName(badge);
        // Superfan badges show their name alone; other types get a space and the level text for
        // ownedLevel appended.
        if (!Badge.TYPE_SUPERFAN.equals(badge.badgeType)) {
            String level = upm.getBadgeLevel(badge.ownedLevel);
            name = name.concat(" ").concat(level);
        }

        return name;
    }
}
