/*
 * Shows a profile's points split into tagging, comment-upvote and reading counts, filled in
 * whenever the base class delivers user profile data. For the current user while logged in
 * anonymously, it also shows a migration panel with Facebook, Twitter and Google buttons. A tap
 * either starts that network's login, with this fragment as the listener, or migrates straight
 * away when already logged in. A successful login reaches onLoggedIn, which starts the migration.
 * CommentsManager then reports success, which hides the panel, or failure, which offers a retry.
 * Both listeners are added in onCreateView and removed in onDestroyView.
 */
package com.elnovik.grow.userprofile;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.social.SocialNetwork;
import com.elnovik.utilities.UIUtils;

/**
 * this fragment shows user's points break down depending on user profile data
 */
public class PointsBreakDownFragment extends BaseUserProfileFragment
        implements SocialManager.SocialListener, View.OnClickListener {

    private SocialManager socialManager;
    private CommentsManager commentsManager;
    private TextView taggingText;
    private TextView readingText;
    private TextView upvotesText;
    private View migrationContainer;
    private CommentsManager.BaseCommentListener loginListener;
    /**
     * Read from the arguments in onCreate; stays false when the fragment is created without
     * arguments, which keeps the migration panel hidden.
     */
    private boolean isCurrentUser;

    private TextView title;
    private TextView warningText;
    private TextView signInText;

    /**
     * Stores only the "isCurrentUser" flag; onCreate reads it back under the same key.
     */
    public PointsBreakDownFragment newInstance(boolean isCurrentUser) {
        PointsBreakDownFragment pointsBreakDownFragment = new PointsBreakDownFragment();
        Bundle args = new Bundle();
        args.putBoolean("isCurrentUser", isCurrentUser);
        pointsBreakDownFragment.setArguments(args);
        return pointsBreakDownFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isCurrentUser = getArguments().getBoolean("isCurrentUser");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        commentsManager = CommentsManager.getInstance(getContext());
        socialManager = SocialManager.getInstance();
        // Listeners are added per view creation and removed in onDestroyView, so each view has
        // its own pair.
        socialManager.addSocialListener(this);

        View v = inflater.inflate(R.layout.fragment_user_porfile_points, container, false);
        // Holds the view v, so a snackbar always attaches to the view this listener was created
        // with.
        loginListener = new CommentsManager.BaseCommentListener() {
            @Override
            public void onError(int errorCode, Object... obj) {
                // Only a failed migration gets a snackbar; other error codes are ignored here.
                if (errorCode == CommentsManager.ERROR_MIGRATION_FAILED) {
                    Snackbar.make(v, R.string.unknown_error, Snackbar.LENGTH_LONG)
                            .setAction(R.string.retry, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The retry uses the first extra argument and does nothing
                                    // unless it is a SocialNetwork; an error with no extra
                                    // arguments would throw at obj[0].
                                    if (obj[0] instanceof SocialNetwork) {
                                        commentsManager.migrate((SocialNetwork) obj[0]);
                                    }
                                }
                            }).show();
                }
            }

            @Override
            public void onMigrate(SocialNetwork migratedNetwork) {
                Snackbar.make(v,
                        getString(R.string.migration_succeeded, migratedNetwork.getNetworkName()),
                        Snackbar.LENGTH_LONG).show();
                migrationContainer.setVisibility(View.GONE);
            }
        };
        commentsManager.addListener(loginListener);
        taggingText = (TextView) v.findViewById(R.id.tags_pts);
        readingText = (TextView) v.findViewById(R.id.comments_pts);
        upvotesText = (TextView) v.findViewById(R.id.upvotes_pts);

        migrationContainer = v.findViewById(R.id.migrate_container);
        title = (TextView) v.findViewById(R.id.migrate_title);
        warningText = (TextView) v.findViewById(R.id.warning_text);
        signInText = (TextView) v.findViewById(R.id.sign_in_text);
        // Text is filled in for every user, but the visibility check below decides whether the
        // panel is shown at all.
        title.setText(getString(R.string.migrate_title, CommentsManager.getCurrentDisplayName()));
        title.setVisibility(View.VISIBLE);
        warningText.setText(R.string.migrate_warning);
        signInText.setText(R.string.migrate_sign_in);

        // Both conditions are needed: an anonymous session on someone else's profile keeps the
        // panel hidden.
        if (commentsManager.isLoggedInAnonymously() && isCurrentUser) {
            migrationContainer.setVisibility(View.VISIBLE);
        } else {
            migrationContainer.setVisibility(View.GONE);
        }

        initSocialNetworksUI(v);
        return v;
    }

    @Override
    void onUserProfileDataReady() {
        super.onUserProfileDataReady();
        // Skipped while no profile has arrived, which leaves the point texts as the layout defines
        // them.
        if (userProfile != null) {
            String forTagging = getString(R.string.popular_tags);
            String forUpvotes = getString(R.string.comment_upvotes);
            String forReading = getString(R.string.reading_articles);

            taggingText.setText(
                    UIUtils.getCountAndTextSpannable(userProfile.editingPoints, forTagging, true, 1.5f));
            upvotesText.setText(
                    UIUtils.getCountAndTextSpannable(userProfile.commentingPoints, forUpvotes, true, 1.5f));
            readingText.setText(
                    UIUtils.getCountAndTextSpannable(userProfile.readingPoints, forReading, true, 1.5f));
        }
    }

    /**
     * All three buttons share this fragment's onClick, which tells them apart by view id.
     */
    private void initSocialNetworksUI(View v) {
        View loginFacebook = v.findViewById(R.id.login_facebook_container);
        View loginTwitter = v.findViewById(R.id.login_twitter_container);
        View loginGoogle = v.findViewById(R.id.login_google_container);

        // register login/signup/logout events
        loginFacebook.setOnClickListener(this);
        loginTwitter.setOnClickListener(this);
        loginGoogle.setOnClickListener(this);
    }

    @Override
    public void onLoggedIn(SocialNetwork network) {
        // Completes the path that onClick starts for a network that is not yet logged in.
        commentsManager.migrate(network);
    }

    @Override
    public void onLoggedOut(SocialNetwork network) {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.login_facebook_container) {
            if (!socialManager.isFacebookLoggedIn()) {
                socialManager.getFacebookSocial().login(PointsBreakDownFragment.this);
            } else {
                commentsManager.migrate(socialManager.getFacebookSocial());
            }
        } else if (v.getId() == R.id.login_twitter_container) {
            if (!socialManager.isTwitterLoggedIn()) {
                socialManager.getTwitterSocial().login(PointsBreakDownFragment.this);
            } else {
                commentsManager.migrate(socialManager.getTwitterSocial());
            }
        } else if (v.getId() == R.id.login_google_container) {
            if (!socialManager.isGoogleLoggedIn()) {
                socialManager.getGoogleSocial().login(PointsBreakDownFragment.this);
            } else {
                commentsManager.migrate(socialManager.getGoogleSocial());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        socialManager.getFacebookSocial().onActivityResult(requestCode, resultCode, data);
        socialManager.getTwitterSocial().onActivityResult(requestCode, resultCode, data);
        socialManager.getGoogleSocial().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the additions in onCreateView, so no listener outlives the view it updates.
        socialManager.removeSocialListener(this);
        commentsManager.removeListener(loginListener);
    }
}
