/*
 * Builds a BadgeDrawable for a badge and user profile off the main thread and sets it on an
 * ImageView. One of the init overloads has to run before execute, because doInBackground and
 * onPostExecute read the fields that init fills in. The optional first execute argument is a size
 * limit. The view and its context are held weakly, so if either has been collected the background
 * step returns null and nothing is set.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.elnovik.model.Badge;
import com.elnovik.model.UserProfile;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.views.BadgeDrawable;

import java.lang.ref.WeakReference;

public class CreateBadgeTask extends AsyncTask<Integer, Void, BadgeDrawable> {
    /**
     * Held weakly so a pending task does not keep a discarded view or its activity alive; both are
     * checked for null before use.
     */
    WeakReference<ImageView> imgRef;
    WeakReference<Context> ctxRef;

    Badge badge;
    UserProfile userProfile;
    boolean canShowProgress;

    public void init(ImageView imgView, UserProfile userProfile) {
        init(imgView, userProfile, null, true);
    }

    public void init(ImageView imgView, UserProfile userProfile, Badge badge) {
        init(imgView, userProfile, badge, true);
    }

    public void init(ImageView imgView, UserProfile userProfile, Badge badge, boolean canShowProgress){
        imgRef = new WeakReference<>(imgView);
        ctxRef = new WeakReference<>(imgView.getContext());
        this.userProfile = userProfile;
        this.badge = badge;
        // Progress is drawn only when the caller allows it and the badge reports canShowPoints;
        // passing true for a badge whose canShowPoints is false still stores false.
        this.canShowProgress = canShowProgress && badge.canShowPoints();

    }

    @Override
    protected BadgeDrawable doInBackground(Integer... params) {
        int sizeLimit = 0;
        // A missing, empty or null first argument leaves the size limit at 0.
        if (params != null && params.length > 0 && params[0] != null) {
            sizeLimit = params[0];
        }
        ImageView imgView = imgRef.get();
        Context context = ctxRef.get();
        return imgView != null && context != null ? new BadgeDrawable(
                BadgeDrawable.layersFromBadge(context, badge, userProfile, sizeLimit, canShowProgress)) : null;
    }

    @Override
    protected void onPostExecute(BadgeDrawable drawable) {
        ImageView imgView = imgRef.get();
        if (imgView != null && drawable != null && !isCancelled()) {
            // Dusty badges are cropped to fill the view and get a 14 dp bottom inset on layer 1;
            // all other badges are stretched with FIT_XY.
            if (badge.dusty) {
                imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imgView.setAdjustViewBounds(true);
                drawable.setLayerInset(1, 0, 0, 0,
                        CommonUtilities.getSizeInDp(imgView.getContext(), 14));
            }
            else {
                imgView.setScaleType(ImageView.ScaleType.FIT_XY);
                imgView.setAdjustViewBounds(true);
            }
            imgView.setImageDrawable(drawable);
        }
    }
}
