package com.elnovik.menu;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.utilities.Constants;

/**
 * Feedback from the rate-us card: opens a mail to the support address (Constants.MAIL_TO) with
 * the app name as subject, and closes when the mail app returns.
 */
public class SendFeedbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the chooser is already open; its result still arrives here.
        if (savedInstanceState == null) {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            // ACTION_SENDTO with this URI offers only apps that handle it, not every share target.
            intent.setData(Uri.parse(Constants.MAIL_TO));
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            // The request code only starts the chooser. onActivityResult ignores it.
            startActivityForResult(Intent.createChooser(intent, getString(R.string.send_feedback)),
                    Constants.SEND_FEEDBACK_INTENT);
            AnalyticsManager.log("User will send feedback mail");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ends on any result, whether a mail was sent or the chooser was cancelled.
        finish();
    }
}
