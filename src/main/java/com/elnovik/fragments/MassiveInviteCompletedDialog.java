/*
 * Congratulates the user on a completed invite challenge, showing their display name and the
 * install count passed through newInstance. When the user is signed in only anonymously or
 * silently, it also shows Facebook, Twitter and Google buttons that move the account to a social
 * network. A click either logs into that network first, with onLoggedIn then calling
 * CommentsManager.migrate, or migrates straight away when that network is already logged in.
 * Migration outcomes arrive through loginListener, which shows a success snackbar or a failure
 * snackbar with a retry action. The listener is built in onCreateDialog, registered in
 * onActivityCreated and removed, along with the social listener, in onDestroy.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.social.SocialNetwork;
import com.elnovik.utilities.UIUtils;

public class MassiveInviteCompletedDialog extends DialogFragment implements SocialManager.SocialListener, View.OnClickListener {
    CommentsManager commentsManager;
    SocialManager socialManager;

    /**
     * Built in onCreateDialog so it can capture the dialog's view for its snackbars; null until
     * that method runs.
     */
    private CommentsManager.BaseCommentListener loginListener;

    public static final String TAG = MassiveInviteCompletedDialog.class.getCanonicalName();

    /**
     * Stores the count under installs_obtained, which onCreateDialog reads back from the
     * arguments, so the dialog has to be created through this method rather than the constructor.
     */
    public static MassiveInviteCompletedDialog newInstance(long installsObtained) {
        MassiveInviteCompletedDialog fragment = new MassiveInviteCompletedDialog();

        Bundle bundle = new Bundle();
        bundle.putLong("installs_obtained", installsObtained);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        socialManager = SocialManager.getInstance();
        socialManager.addSocialListener(this);

        commentsManager = CommentsManager.getInstance(getContext());
        // Registers the listener created in onCreateDialog, so this relies on onCreateDialog
        // having run before this callback.
        commentsManager.addListener(loginListener);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View v = inflater.inflate(R.layout.dialog_massive_invite_completed, null);

        TextView headerTop = (TextView) v.findViewById(R.id.header_title);
        TextView headerBottom = (TextView) v.findViewById(R.id.header_subtitle);

        View migrateContainer = v.findViewById(R.id.migrate_container);
        TextView warningText = (TextView) v.findViewById(R.id.warning_text);
        TextView signInText = (TextView) v.findViewById(R.id.sign_in_text);

        View close = v.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        warningText.setText(R.string.massive_invite_migrate_warning);
        signInText.setText(R.string.massive_invite_migrate_sign_in);

        // If user has logged in anonymously or silently
        boolean anyLogin = CommentsManager.getInstance(getContext()).isLoggedInAnonymously() || CommentsManager.isLoggedInSilently();
        // Neither anonymous nor silent login means there is no account to migrate, so the migrate
        // section is hidden and the header instead gets a top and bottom padding of 24 through
        // UIUtils.
        if (!anyLogin) {
            // Hide the sign in required stuff about
            // and make title/subtitle align with the header text
            View header = (View) headerBottom.getParent();
            UIUtils.setPaddingTop(header, 24);
            UIUtils.setPaddingBottom(header, 24);
            migrateContainer.setVisibility(View.GONE);
        } else {
            migrateContainer.setVisibility(View.VISIBLE);

            initSocialNetworksUI(v);
        }

        // Stays empty unless CommentsManager reports a login, in which case the title is formatted
        // with an empty name.
        String displayName = "";
        if (CommentsManager.isLoggedIn()) {
            displayName = CommentsManager.getCurrentDisplayName();
        }

        long installsObtained = getArguments().getLong("installs_obtained");

        headerTop.setText(getString(R.string.massive_dialog_completed_title, displayName));
        // The subtitle takes the install count read from the arguments, followed by the app name.
        headerBottom.setText(getString(R.string.massive_dialog_completed_subtitle, installsObtained, getString(R.string.app_name)));

        builder.setView(v);

        // Reacts only to migration failure and success; it captures v so its snackbars attach to
        // this dialog's layout.
        loginListener = new CommentsManager.BaseCommentListener() {
            @Override
            public void onError(int errorCode, final Object... obj) {
                // Migration failed; offer a retry
                if (errorCode == CommentsManager.ERROR_MIGRATION_FAILED) {
                    Snackbar.make(v, R.string.unknown_error, Snackbar.LENGTH_LONG)
                            .setAction(R.string.retry, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Retry is offered on any migration failure, but it only acts
                                    // when the error's first extra is the SocialNetwork to migrate
                                    // to.
                                    if (obj[0] instanceof SocialNetwork) {
                                        commentsManager.migrate((SocialNetwork) obj[0]);
                                    }
                                }
                            })
                            .show();
                }
            }

            @Override
            public void onMigrate(SocialNetwork migratedNetwork) {
                // getString needs an attached fragment, so a migration that finishes after the
                // dialog is gone shows nothing.
                if (isAdded()) {
                    Snackbar.make(v, getString(R.string.migration_succeeded, migratedNetwork.getNetworkName()), Snackbar.LENGTH_LONG)
                            .show();
                }
            }
        };

        return builder.create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Wired only when the migrate section is visible; every button routes to onClick below.
     */
    private void initSocialNetworksUI(View v) {
        View loginFacebook = v.findViewById(R.id.login_facebook_container);
        View loginTwitter = v.findViewById(R.id.login_twitter_container);
        View loginGoogle = v.findViewById(R.id.login_google_container);

        loginFacebook.setOnClickListener(this);
        loginTwitter.setOnClickListener(this);
        loginGoogle.setOnClickListener(this);
    }

    @Override
    public void onLoggedIn(SocialNetwork network) {
        // Second step of a social login started in onClick: once the network session exists, the
        // account is migrated to it.
        commentsManager.migrate(network);
    }

    @Override
    public void onLoggedOut(SocialNetwork network) {
    }

    @Override
    public void onClick(View v) {
        // A missing network session triggers that network's login with this dialog as listener,
        // and the migration then happens in onLoggedIn; an existing session migrates immediately.
        if (v.getId() == R.id.login_facebook_container) {
            if (!socialManager.isFacebookLoggedIn()) {
                socialManager.getFacebookSocial().login(this);
            } else {
                commentsManager.migrate(socialManager.getFacebookSocial());
            }
        } else if (v.getId() == R.id.login_twitter_container) {
            if (!socialManager.isTwitterLoggedIn()) {
                socialManager.getTwitterSocial().login(this);
            } else {
                commentsManager.migrate(socialManager.getTwitterSocial());
            }
        } else if (v.getId() == R.id.login_google_container) {
            if (!socialManager.isGoogleLoggedIn()) {
                socialManager.getGoogleSocial().login(this);
            } else {
                commentsManager.migrate(socialManager.getGoogleSocial());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result goes to all three networks, with no request-code filtering here.
        socialManager.getFacebookSocial().onActivityResult(requestCode, resultCode, data);
        socialManager.getTwitterSocial().onActivityResult(requestCode, resultCode, data);
        socialManager.getGoogleSocial().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters both listeners that onActivityCreated registered.
        socialManager.removeSocialListener(this);
        commentsManager.removeListener(loginListener);
    }
}
