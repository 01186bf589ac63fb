/*
 * Opens WebViewActivity when Custom Tabs cannot be used. It passes either an item's title, uri,
 * source and id, or a plain url, as intent extras. The uri argument of openUri is never read.
 */
package com.elnovik.utilities.customtabs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.elnovik.WebViewActivity;
import com.elnovik.model.RelatedItems;

public class WebviewFallback implements CustomTabActivityHelper.CustomTabFallback {
    private String url;
    private RelatedItems item;

    WebviewFallback(String url) {
        this.url = url;
    }
    WebviewFallback(RelatedItems item) {
        this.item = item;
    }

    @Override
    public void openUri(Activity activity, Uri uri) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        if (item!=null) {
            intent.putExtra("title", item.getTitle());
            intent.putExtra("uri", item.getUri());
            intent.putExtra("associatedSource", item.getAssociatedSource());
            intent.putExtra("bundle_rel_item_id", item.getItemID());
        }
            // Each constructor sets only one of the two fields. A non-empty url overrides any item
            // uri and sets associatedSource to an empty string.
            if (!TextUtils.isEmpty(url)) {
                intent.putExtra("uri", url);
                intent.putExtra("associatedSource", "");
            }
        activity.startActivity(intent);
    }

}
