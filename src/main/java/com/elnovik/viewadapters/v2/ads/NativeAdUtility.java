/*
 * Fills a star-rating row with full, half and empty star images from a numeric rating.
 */
package com.elnovik.viewadapters.v2.ads;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elnovik.R;

public class NativeAdUtility {
    public static void setStarsCount(View nativeAdView, double stars) {
        LinearLayout starsContainer = ((LinearLayout) nativeAdView.findViewById(R.id.stars_container));

        if (starsContainer != null) {
            // Truncates toward zero: 3.5 gives 3 full stars, then a half star because 3 < 3.5,
            // then empties, so five children read full, full, full, half, empty.
            int round = (int) stars;

            int i = 0;
            int childCount = starsContainer.getChildCount();
            // Stops at the child count so a rating above the number of stars doesn't index past
            // the end.
            for (; i < round; i++) {
                if (i < childCount) {
                    ((ImageView) starsContainer.getChildAt(i)).setImageResource(R.drawable.star_full);
                } else {
                    break;
                }
            }

            // draw half at the end
            if (round < stars) {
                if (i < childCount) {
                    ((ImageView) starsContainer.getChildAt(i)).setImageResource(R.drawable.star_half);
                    i++;
                }
            }

            // Every child has to be an ImageView; a negative rating such as -1.5 truncates to -1,
            // adds no half star and leaves every star empty.
            for (; i < childCount; i++) {
                ((ImageView) starsContainer.getChildAt(i)).setImageResource(R.drawable.star_empty);
            }
        }
    }
}
