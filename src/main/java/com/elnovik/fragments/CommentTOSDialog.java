package com.elnovik.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;

import com.elnovik.R;
import com.elnovik.locale.LocaleManager;
import com.elnovik.utilities.SharedPreference;

/**
 * Terms of service of the comments, loaded from the comments server. OK accepts them, which
 * CommentsManager.isTOSAccepted() then reports and the next comments login sends. On dismiss the
 * target fragment is told when it is a {@link TOSDialogListener}.
 */
public class CommentTOSDialog extends DialogFragment {

    public interface TOSDialogListener {
        void onDismissed();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        WebView terms = new WebView(getActivity());
        // The page comes from the dynamic content host of the feed locale current when the dialog
        // is created.
        terms.loadUrl(LocaleManager.getInstance().getCurrentLocale().getContentHost() + "api3/comments/tos.html");
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.terms_of_service)
                .setView(terms)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only OK stores acceptance. Cancel, back and tapping outside leave the
                        // stored flag as it was.
                        SharedPreference.writeBoolean("comments_tos", true);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // onDismiss runs after OK and Cancel alike, so the listener is told either way and has to
        // check acceptance itself. Without a target that implements the listener, no one is told.
        Fragment target = getTargetFragment();
        if (target instanceof TOSDialogListener) {
            ((TOSDialogListener) target).onDismissed();
        }
    }
}
