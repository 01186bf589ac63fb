/*
 * Supplies the three user profile tabs: notifications, reputation and badges, mirrored in
 * right-to-left layouts so that badges is first and notifications last. Titles and fragments
 * follow the same mirrored order, and the middle tab always holds a new PointsBreakDownFragment.
 * Each fragment is created in getItem, with the display name and current-user flag passed to the
 * notifications and badges tabs.
 */
package com.elnovik.grow.userprofile;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.elnovik.R;
import com.elnovik.utilities.CommonUtilities;

/**
 * Pager for User Profile view
 */
public class UserProfilePagerAdapter extends FragmentPagerAdapter {
    private final CharSequence[] titles;
    private String displayName;
    private boolean isCurrentUser;

    public UserProfilePagerAdapter(Context context, FragmentManager fm, String displayName, boolean isCurrentUser) {
        super(fm);
        // The array length sets getCount, so adding a tab means growing this array and extending
        // getItem in the same order.
        titles = new String[3];
        titles[0] = context.getResources().getString(R.string.notifications);
        titles[1] = context.getResources().getString(R.string.reputation);
        titles[2] = context.getResources().getString(R.string.badges);
        // Reversing the titles keeps them matched with getItem, which swaps the fragments at
        // positions 0 and 2 under the same check.
        if (CommonUtilities.isRTL()) {
            CommonUtilities.reverse(titles);
        }
        this.isCurrentUser = isCurrentUser;
        this.displayName = displayName;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public Fragment getItem(int position) {
        Fragment badgesOrNotificationsFragment;
        if (position == 0) {
            if (CommonUtilities.isRTL()) {
                // show badges in 0
                badgesOrNotificationsFragment = new BadgesFragment().newInstance(displayName, isCurrentUser);
            } else {
                badgesOrNotificationsFragment = new UserProfileNotificationsFragment().newInstance(displayName, isCurrentUser);
            }
        } else if (position == 1) {
            // center
            badgesOrNotificationsFragment = new PointsBreakDownFragment();
        } else {
            if (CommonUtilities.isRTL()) {
                badgesOrNotificationsFragment = new UserProfileNotificationsFragment().newInstance(displayName, isCurrentUser);
            } else {
                badgesOrNotificationsFragment = new BadgesFragment().newInstance(displayName, isCurrentUser);
            }
        }
        return badgesOrNotificationsFragment;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

}
