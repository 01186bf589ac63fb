package com.elnovik;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.elnovik.grow.userprofile.PointsBreakDownFragment;
import com.elnovik.grow.userprofile.UserProfilePagerAdapter;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserProfile;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.TaskListener;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.viewadapters.UserProfileEngagementsAdapter;

import java.util.ArrayList;

/**
 * User profile screen: notifications, reputation and badges pages in a tabbed pager. The profile
 * and the engagements of the user in the extras are loaded through UserProfileManager and handed
 * to the pages with the local broadcast "EVENT_UP_DATA".
 */
public class UserProfileActivity extends AppCompatActivity
        implements UserProfileEngagementsAdapter.OnEngagementClickListener {

    private ViewPager mPager;
    private String displayName;
    private String userName;
    private String networkName;
    private String serverKey;
    private boolean isCurrentUser;
    private UserProfile userProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        displayName = getIntent().getStringExtra("bundle_display_name");
        userName = getIntent().getStringExtra("bundle_username");
        networkName = getIntent().getStringExtra("bundle_network_name");
        // Absent when the profile is opened from someone else's comment.
        serverKey = getIntent().getStringExtra("bundle_server_key");
        isCurrentUser = CommentsManager.isCurrentUser(userName);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(displayName);

        mPager = (ViewPager) findViewById(R.id.pager);
        // All three pages are kept alive, so each one is registered for the profile broadcast.
        mPager.setOffscreenPageLimit(2);
        mPager.setAdapter(new UserProfilePagerAdapter(this, getSupportFragmentManager(), displayName, isCurrentUser) {
            @Override
            public Fragment getItem(int position) {
                // The points page needs to know whether this is the current user, so an anonymous
                // user is offered the move to a social network there.
                if (position == 1) {
                    return new PointsBreakDownFragment().newInstance(isCurrentUser);
                }
                return super.getItem(position);
            }
        });
        if (CommonUtilities.isRTL()) {
            // The pages are reversed for right-to-left, so the notifications page is the last one.
            mPager.setCurrentItem(mPager.getAdapter().getCount() - 1);
        }
        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.setupWithViewPager(mPager);

        // After a recreation the pages restore their data themselves.
        if (savedInstanceState == null) {
            // Posted so the request starts after the first layout, when the pager's pages exist
            // and listen for the broadcast.
            mPager.post(new Runnable() {
                @Override
                public void run() {
                    loadUserProfile();
                }
            });
        }
    }

    /**
     * Loads the profile, then the engagements, and broadcasts both; a failed part is sent as
     * null.
     */
    private void loadUserProfile() {
        final UserProfileManager upm = UserProfileManager.getInstance(this);
        upm.getUserProfile(networkName, serverKey, userName, new TaskListener<UserProfile>() {
            @Override
            public void onSuccess(UserProfile result) {
                userProfile = result;
                loadUserEngagements(upm);
            }

            @Override
            public void onError() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(UserProfileActivity.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
                    }
                });
                loadUserEngagements(upm);
            }
        });
    }

    private void loadUserEngagements(final UserProfileManager upm) {
        upm.getUserEngagements(networkName, serverKey, userName, new TaskListener<ArrayList<UserEngagement>>() {
            @Override
            public void onSuccess(ArrayList<UserEngagement> result) {
                broadcastUserProfileData(result);
                // The user has now seen their notifications, so they stop counting as new. Run on
                // the main thread, where the engagements adapter reads the same seen/clicked list.
                if (isCurrentUser && result != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            upm.markEngagementsAsSeen();
                        }
                    });
                }
            }

            @Override
            public void onError() {
                broadcastUserProfileData(null);
            }
        });
    }

    private void broadcastUserProfileData(ArrayList<UserEngagement> engagements) {
        Intent intent = new Intent("EVENT_UP_DATA");
        intent.putExtra("bundle_up", userProfile);
        intent.putParcelableArrayListExtra("bundle_engagements", engagements);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * A tapped engagement about an article opens that article (at the comment, for comment
     * engagements); a badge engagement shows the badges page.
     */
    @Override
    public void onClick(UserEngagement engagement) {
        String type = engagement.getEngagementType();
        if (UserEngagement.TYPE_REPLIES_ON_COMMENT.equals(type)
                || UserEngagement.TYPE_VOTES_ON_COMMENT.equals(type)
                || UserEngagement.TYPE_TAGGED_ITEM.equals(type)) {
            RelatedItems item = new RelatedItems();
            item.itemID = engagement.getDetails().itemId;
            long commentId = UserEngagement.TYPE_TAGGED_ITEM.equals(type) ? -1 : engagement.getDetails().commentId;
            CommonUtilities.startItemViewActivity(this, item, commentId, new long[]{item.itemID}, true);
        } else {
            // Badges are the last page, or the first one for right-to-left.
            mPager.setCurrentItem(CommonUtilities.isRTL() ? 0 : mPager.getAdapter().getCount() - 1);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pass activity results on to the social login providers (sign-in from the points page).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SocialManager.getInstance().getTwitterSocial().onActivityResult(requestCode, resultCode, data);
        SocialManager.getInstance().getFacebookSocial().onActivityResult(requestCode, resultCode, data);
        SocialManager.getInstance().getGoogleSocial().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStop() {
        super.onStop();
        SocialManager.getInstance().onStop(this);
    }
}
