/*
 * Offers comment sign-in through Facebook, Twitter, Google or anonymously, with every button gated
 * on the terms-of-service checkbox or an earlier acceptance. A social button either starts that
 * network's login with this fragment as listener, whose onLoggedIn then hands the network to
 * CommentsManager.login, or calls CommentsManager.login directly when the network is already
 * signed in. CommentsManager reports back through onLogin, which refreshes the host's avatar and
 * after a short delay swaps the host activity for the user profile, or through onError, which maps
 * error codes to dialogs and messages. Both manager listeners and the handler are set up in
 * onCreate and released in onDestroy.
 */
package com.elnovik.fragments;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.elnovik.CreateUserProfileActivity;
import com.elnovik.R;
import com.elnovik.model.Comment;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.social.SocialNetwork;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.SharedPreference;

public class LoginFragment extends Fragment implements View.OnClickListener,
        SocialManager.SocialListener, CommentsManager.CommentsListener, CommentTOSDialog.TOSDialogListener {
    private SocialManager mSocialManager;
    private CommentsManager mCommentManager;
    private TextView descriptionText;
    private View loginFacebook, loginTwitter, loginGoogle;
    private TextView loginAnonymous;
    private CheckBox TOSCheckBox;
    private TextView TOSText;
    private Handler handler;
    /**
     * Read from CommentsManager in onCreateView; it picks the anonymous button's wording and
     * whether tapping that button opens the profile or the anonymous login dialog.
     */
    private boolean isLoggedInAnonymously;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCommentManager = CommentsManager.getInstance(getActivity());
        // Both listeners added here are removed in onDestroy, and the handler created below is
        // cleared there too.
        mCommentManager.addListener(this);
        mSocialManager = SocialManager.getInstance();
        mSocialManager.addSocialListener(this);
        handler = new Handler();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login, container, false);
        descriptionText = (TextView) v.findViewById(R.id.desc);
        loginAnonymous = (TextView) v.findViewById(R.id.login_anonymous);
        TOSCheckBox = (CheckBox) v.findViewById(R.id.checkbox);
        TOSCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is saved at once under comments_tos, so unchecking writes false.
                SharedPreference.writeBoolean("comments_tos", isChecked);
            }
        });
        TOSText = (TextView) v.findViewById(R.id.tos_text);
        TOSText.setPaintFlags(TOSText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        TOSText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommentTOSDialog dialog = new CommentTOSDialog();
                // This fragment becomes the dialog's target and implements
                // CommentTOSDialog.TOSDialogListener, whose onDismissed re-syncs the checkbox.
                dialog.setTargetFragment(LoginFragment.this, 0);
                dialog.show(getActivity().getSupportFragmentManager(), "tos");
            }
        });
        loginFacebook = v.findViewById(R.id.login_facebook_container);
        loginTwitter = v.findViewById(R.id.login_twitter_container);
        loginGoogle = v.findViewById(R.id.login_google_container);
        loginFacebook.setOnClickListener(this);
        loginAnonymous.setOnClickListener(this);
        loginTwitter.setOnClickListener(this);
        loginGoogle.setOnClickListener(this);

        isLoggedInAnonymously = mCommentManager.isLoggedInAnonymously();

        String anonymousAction;
        if (isLoggedInAnonymously) {
            anonymousAction = getString(R.string.remain_anonymous);
        } else {
            anonymousAction = getString(R.string.sign_in_anonymous);
        }

        // The chosen action is the format argument of anonymous_login, so one label reads as
        // remain-anonymous or sign-in-anonymous depending on the current state.
        loginAnonymous.setText(getString(R.string.anonymous_login, anonymousAction));

        descriptionText.setText(isLoggedInAnonymously ?
                getString(R.string.login_fragment_desc_signed_in) :
                getString(R.string.login_fragment_desc));
        return v;
    }

    @Override
    public void onClick(View v) {
        // Either the checkbox or an acceptance already held by CommentsManager is enough; when
        // both are missing, no button starts a login and only the warning shows.
        if (!TOSCheckBox.isChecked() && !mCommentManager.isTOSAccepted()) {
            // Show snackbar warning here
            Snackbar.make(TOSCheckBox, R.string.please_agree_tos, Snackbar.LENGTH_LONG).show();
        } else if (v.getId() == R.id.login_facebook_container) {
            // Two-step login, repeated for each network: a missing network session is started with
            // login(this) and finishes in onLoggedIn, while an existing one goes straight to the
            // comment login.
            if (!mSocialManager.isFacebookLoggedIn()) {
                mSocialManager.getFacebookSocial().login(this);
            } else {
                mCommentManager.login(mSocialManager.getFacebookSocial());
            }
        } else if (v.getId() == R.id.login_twitter_container) {
            if (!mSocialManager.isTwitterLoggedIn()) {
                mSocialManager.getTwitterSocial().login(this);
            } else {
                mCommentManager.login(mSocialManager.getTwitterSocial());
            }
        } else if (v.getId() == R.id.login_google_container) {
            if (!mSocialManager.isGoogleLoggedIn()) {
                mSocialManager.getGoogleSocial().login(this);
            } else {
                mCommentManager.login(mSocialManager.getGoogleSocial());
            }
        } else if (v.getId() == R.id.login_anonymous) {
            // Already anonymous means there is nothing to sign in to, so the tap goes straight to
            // the profile.
            if (isLoggedInAnonymously) {
                startUserProfileActivity();
            } else {
                CommentLoginDialog.newInstance(CommentLoginDialog.STATE_ANONYMOUS)
                        .show(getFragmentManager(), "CommentLogin");
            }
        }
    }

    @Override
    public void onLoggedIn(SocialNetwork network) {
        // Second step of a social login started in onClick: the new network session is handed to
        // the comment login.
        mCommentManager.login(network);
    }

    @Override
    public void onLoggedOut(SocialNetwork network) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mSocialManager.removeSocialListener(this);
        mCommentManager.removeListener(this);
        // Drops any startUserProfileActivity run still pending from onLogin, so it cannot fire
        // after this fragment is gone.
        handler.removeCallbacksAndMessages(null);
    }

    private void startUserProfileActivity() {
        getActivity().overridePendingTransition(R.anim.slide_in_from_right_animation, R.anim.slide_out_to_right_animation);
        getActivity().finish();
        startActivity(CommonUtilities.generateUserProfileIntent(getActivity()));
    }

    @Override
    public void onLogin(boolean isSilentLogin) {
        Snackbar.make(loginAnonymous, R.string.logged_in, Snackbar.LENGTH_LONG).show();
        // Refresh the avatar shown by the hosting activity
        ((CreateUserProfileActivity) getActivity()).loadAvatar();
        // The 500 ms delay keeps the logged-in snackbar visible briefly before the host is
        // finished and the profile opens.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startUserProfileActivity();
            }
        }, 500);
    }

    @Override
    public void onLogout() {

    }

    @Override
    public void onReplied(Comment comment, int position, long itemId) {

    }

    @Override
    public void onPosted(Comment comment, int position, long itemId) {

    }

    @Override
    public void onDisplayNameChanged(String name) {

    }

    @Override
    public void onError(int errorCode, Object... obj) {
        if (errorCode == CommentsManager.ERROR_TOS_NOT_ACCEPTED) {
            // Terms of service not accepted
            new CommentTOSDialog().show(getFragmentManager(), "tos");
        } else if (errorCode == CommentsManager.ERROR_LOGIN_REQUIRED) {
            // Login required
            new CommentLoginDialog().show(getFragmentManager(), "CommentLogin");
        } else if (errorCode == CommentsManager.ERROR_BANNED) {
            // Banned; obj[0] holds the ban time
            if (obj[0] != null && obj[0] instanceof Long) {
                // The ban message is shown only when the first extra is a Long; otherwise this
                // branch shows nothing.
                Long val = (Long) obj[0];
                String time = DateTimeUtil.getBanTime(val);
                Snackbar.make(descriptionText, getString(R.string.banned, time),
                        Snackbar.LENGTH_LONG).show();
            }
        } else if (errorCode == CommentsManager.ERROR_TOO_FREQUENT) {
            // Too frequent login attempts
            Toast.makeText(getActivity(), R.string.frequent_login_error, Toast.LENGTH_LONG).show();
        } else {
            // Any other code, including ones not listed above, gets the generic message.
            Snackbar.make(descriptionText, R.string.unknown_error, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onMigrate(SocialNetwork migratedNetwork) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to all three networks whatever its request code; no filtering happens
        // here.
        mSocialManager.getFacebookSocial().onActivityResult(requestCode, resultCode, data);
        mSocialManager.getTwitterSocial().onActivityResult(requestCode, resultCode, data);
        mSocialManager.getGoogleSocial().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDismissed() {
        // Resets the checkbox to CommentsManager's acceptance; when this changes the box, the
        // listener above also rewrites comments_tos.
        TOSCheckBox.setChecked(mCommentManager.isTOSAccepted());
    }
}
