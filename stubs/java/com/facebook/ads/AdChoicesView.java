// Stand-in for Facebook Audience Network 4.x (com.facebook.ads), which no registry serves: AdChoicesView.
package com.facebook.ads;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The "AdChoices" mark of a native ad; it comes with RelativeLayout params so the caller can place
 * it in a RelativeLayout.
 */
public class AdChoicesView extends RelativeLayout {

    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
        setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView label = new TextView(context);
        label.setText("AdChoices");
        addView(label);
    }
}
