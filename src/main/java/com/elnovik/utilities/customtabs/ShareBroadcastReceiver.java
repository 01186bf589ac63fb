/*
 * Handles the share action broadcast from a Custom Tab. It builds a ShareLogic from the intent's
 * data URI, subject title and "itemID" extra, then shares it tagged as an article shared from a
 * Chrome tab.
 */
package com.elnovik.utilities.customtabs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.ElnovikConfig;
import com.elnovik.share.ShareLogic;

public class ShareBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String articleUri = intent.getDataString();
        ElnovikConfig config = ElnoVikApplication.getinstance().config;
        String tweetMessage = config.getAppConfig().getTwitterShareMessageFormat() + "\n" + articleUri;
        String title = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        // A missing "itemID" extra gives 0.
        long articleId = intent.getLongExtra("itemID", 0);
        // A missing or empty subject falls back to the app name.
        if (TextUtils.isEmpty(title)) {
            title = context.getString(R.string.app_name);
        }
        ShareLogic shareLogic = new ShareLogic(context,articleUri,title,articleId);
        EventParameter sharedFromParameter = EventParameter.from("Shared from", "Chrome tab");
        EventParameter itemType = EventParameter.from("Item type", "Article");
        shareLogic.share(sharedFromParameter,itemType);
    }

}
