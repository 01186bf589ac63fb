/*
 * Shows a swipeable introduction to user profiles: a toolbar whose up button acts as back, a
 * transparent status bar on Lollipop and above, a tinted header background, and a ViewPager whose
 * pages come from the inner adapter. The login state is read once in onCreate and fixes the page
 * count: three tutorial pages when logged in, or three plus a LoginFragment when not. Activity
 * results are forwarded to the Twitter, Facebook and Google social handlers, and onStop notifies
 * SocialManager. In right-to-left layouts the adapter reverses page order and the pager starts on
 * its last index.
 */
package com.elnovik;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elnovik.fragments.LoginFragment;
import com.elnovik.fragments.ProfileTutorialFragment;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.UIUtils;
import com.viewpagerindicator.CirclePageIndicator;

/*
 * This is where User Profile is first showed. It shows:
 * - Screen with 3-4 Fragment describing User Profile and features
 * - If User is NOT logged in, the 4th Screen is the LoginFragment (used for login)
 * - If user is logged in, the final Screen offers a button that takes him to the User Profile
 *
 * */
public class CreateUserProfileActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private ImageView mAvatar;
    private ImageView mProfileBackground;
    private ViewPager mPager;
    /**
     * Set once in onCreate and read by the adapter's getCount and getItem, so it must be assigned
     * before the adapter is attached.
     */
    private boolean isLoggedIn;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_profile);
        mToolbar = getToolbar();
        setSupportActionBar(mToolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);//this line shows back button
        if (UIUtils.isLollipopAndAbove()) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        // Must run before the adapter is created at the setAdapter call, because getCount depends
        // on this value.
        isLoggedIn = CommentsManager.isLoggedIn();

        mAvatar = (ImageView) findViewById(R.id.avatar);
        mProfileBackground = (ImageView) findViewById(R.id.profile_bg);
        // OVERLAY blends the primary color over the background image instead of replacing it.
        mProfileBackground.setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.OVERLAY);
        LinearLayout ll = (LinearLayout) findViewById(R.id.main_content);
        // These flags let content lay out under the transparent status bar; they need API 16.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            ll.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(new CreateProfileAdapter(getSupportFragmentManager(), isLoggedIn));
        // The adapter mirrors indices, so logical page 0 sits at the last index; for example, when
        // not logged in the count is 4 and the pager opens on index 3, which shows the first intro
        // page.
        if (CommonUtilities.isRTL()) {
            mPager.setCurrentItem(mPager.getAdapter().getCount() - 1);
        }
        CirclePageIndicator titleIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        titleIndicator.setViewPager(mPager);

    }

    /**
     * Looks the toolbar up lazily and caches it; returns null if the layout has none.
     */
    protected Toolbar getToolbar() {
        if (mToolbar == null) {
            mToolbar = (Toolbar) findViewById(R.id.toolbar);
            if (mToolbar != null) {
                setSupportActionBar(mToolbar);
            }
        }
        return mToolbar;
    }

    /*
    * The home (up) button acts as back
    *
    * */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is reported as handled; other items go to the superclass.
        boolean retVal = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

    /**
     * mAvatar is only assigned in onCreate, so this must be called after it; each call builds a
     * new ImageLoader.
     */
    public void loadAvatar() {
        ImageLoader mImageLoader = new ImageLoader(this);
        mImageLoader.loadUserAvatar(mAvatar);
    }

    /**
     * Pass activity results on to the social login providers
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // All three providers receive every result, whatever its requestCode.
        super.onActivityResult(requestCode, resultCode, data);
        SocialManager.getInstance().getTwitterSocial().onActivityResult(requestCode, resultCode, data);
        SocialManager.getInstance().getFacebookSocial().onActivityResult(requestCode, resultCode, data);
        SocialManager.getInstance().getGoogleSocial().onActivityResult(requestCode, resultCode, data);
    }

    /*
    * Start full User Profile and close this screen
    *
    * */
    public void onActionClicked(View view) {
        // finish() removes this screen so going back from the profile does not return here.
        startActivity(CommonUtilities.generateUserProfileIntent(this));
        overridePendingTransition(R.anim.slide_in_from_right_animation, R.anim.slide_out_to_right_animation);
        finish();
    }

    private class CreateProfileAdapter extends FragmentPagerAdapter {
        public CreateProfileAdapter(FragmentManager fm, boolean stateIsLoggedIn) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment = null;
            // In RTL the index is mirrored: with count 3, index 0 maps to pos 2 and index 2 to pos
            // 0.
            int pos = i;
            if (CommonUtilities.isRTL()) {
                pos = getCount() - 1 - i;
            }
            switch (pos) {
                // User Profile introduction
                case 0:
                    fragment = ProfileTutorialFragment.newInstance(getString(R.string.create_profile_tut1_title), getString(R.string.create_profile_tut1_desc),
                            new int[]{R.drawable.notification_empty_state_icon});
                    break;
                // Reputation system introduction
                case 1:
                    fragment = ProfileTutorialFragment.newInstance(getString(R.string.create_profile_tut2_title), getString(R.string.create_profile_tut2_desc, CommonUtilities.getShortAppName(getApplicationContext())),
                            new int[]{R.drawable.reputation_activation_icon});
                    break;
                // Badges system introduction
                // If the user is already logged in method with button (take me to profile) will be used
                case 2:
                    // The logged-in variant passes an extra take-me-to-profile label, making this
                    // last page lead to the full profile.
                    fragment = (isLoggedIn) ? ProfileTutorialFragment.newInstance(getString(R.string.create_profile_tut3_title), getString(R.string.create_profile_tut3_desc), getString(R.string.take_me_to_user_profile),
                            new int[]{R.drawable.badges_activation_icon}) : ProfileTutorialFragment.newInstance(getString(R.string.create_profile_tut3_title), getString(R.string.create_profile_tut3_desc),
                            new int[]{R.drawable.badges_activation_icon});
                    break;
                // Reachable only when not logged in, since the count is then 4.
                case 3:
                    // Login fragment for login/create user profile
                    fragment = new LoginFragment();
                    break;

                // No index within getCount reaches this; it falls back to the badges page.
                default:
                    fragment = ProfileTutorialFragment.newInstance(getString(R.string.create_profile_tut3_title), getString(R.string.create_profile_tut3_desc),
                            new int[]{R.drawable.badges_activation_icon});
                    break;
            }
            return fragment;
        }


        /**
         * Three pages when logged in, four otherwise; the extra page is the login page.
         */
        @Override
        public int getCount() {
            // Loggedin = 3 fragments, not loggedin = 4 fragments
            return (isLoggedIn) ? 3 : 4;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Lets SocialManager react to this activity stopping.
        SocialManager.getInstance().onStop(this);
    }


}
