/*
 * Static helpers for Android views: reading orientation, list mode and API level, tinting
 * backgrounds, images and compound drawables, building a shake animation, setting margins and
 * padding, building two-part scaled text, cropping a bitmap to a bordered circle and checking the
 * memory class. The class keeps no state of its own. getListMode reads the stored "list_mode"
 * preference, and isCollapseMode builds on it. Every margin and padding setter passes its value
 * through CommonUtilities.getSizeInDp and changes only its own sides.
 */
package com.elnovik.utilities;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.support.v4.graphics.ColorUtils;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovik.extras.ElnoVikApplication;

public class UIUtils {
    /**
     * Is in landscape mode
     *
     * @return true if landscape, false if in portrait
     */
    public static boolean isLandscape(Context ctx) {
        // Square or undefined orientations also give false.
        return ctx.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;
    }

    // Landscape always uses the collapsed list mode
    public static int getListMode(Context ctx) {
        // In portrait the stored "list_mode" value is returned, with 0 passed as the default.
        return isLandscape(ctx) ?
                1 :
                SharedPreference.readInteger("list_mode", 0);
    }

    public static boolean isCollapseMode(Context ctx) {
        return getListMode(ctx) == 1;
    }

    public static boolean isLollipopAndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isMAndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static int getDarkerColor(int color){
        double compensationFactor = 0.8;
        float[] hslv = new float[3];
        ColorUtils.colorToHSL(color, hslv);
        // Only the HSL lightness is scaled by 0.8, and hue and saturation are kept: a lightness of
        // 0.5 becomes 0.4, and black stays black.
        hslv[2] = (float) (hslv[2] * compensationFactor);
        return ColorUtils.HSLToColor(hslv);
    }

    /**
     * Tint a NinePatch background with the given color
     */
    public static void tintNinePatch(View v, int color) {
        Drawable background = v.getBackground();
        // Other background types, and a null background, are left untouched.
        if (background instanceof NinePatchDrawable) {
            NinePatchDrawable npd = (NinePatchDrawable) v.getBackground();
            npd.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    /*Tint Image view*/
    public static void tintImageView(ImageView v, int color) {
        if (v != null) {
            v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    public static void tintDrawables(TextView v, int color){

        // getCompoundDrawables() returns the left, top, right and bottom slots, and any empty slot
        // is null and skipped.
        for(int i = 0 ; i < v.getCompoundDrawables().length; i++) {
            Drawable drawable = v.getCompoundDrawables()[i];
            if(drawable != null) {
                // mutate() gives this view its own drawable state, so the color filter does not
                // spread to other views using the same drawable resource.
                drawable.mutate();
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Shake effect for views
     */
    public static ObjectAnimator nope(View view) {
        // The keyframes swing translationX between -30 and +30 pixels six times over 500 ms. They
        // start and end at 0, so the view comes back to rest. The caller must call start() on the
        // returned animator.
        int delta = 30;
        PropertyValuesHolder pvhTranslateX = PropertyValuesHolder.ofKeyframe(View.TRANSLATION_X,
                Keyframe.ofFloat(0f, 0),
                Keyframe.ofFloat(.10f, -delta),
                Keyframe.ofFloat(.26f, delta),
                Keyframe.ofFloat(.42f, -delta),
                Keyframe.ofFloat(.58f, delta),
                Keyframe.ofFloat(.74f, -delta),
                Keyframe.ofFloat(.90f, delta),
                Keyframe.ofFloat(1f, 0)
        );
        return ObjectAnimator.ofPropertyValuesHolder(view, pvhTranslateX).setDuration(500);
    }

    /**
     * Set Side margin for an View using Margin Layout Params
     *
     * @param v
     * @param sideMargin
     */
    public static void setSidesMargin(View v, int sideMargin) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        // Nothing changes if the layout params are null or are not MarginLayoutParams; the same
        // holds in the other margin setters.
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            int margin = CommonUtilities.getSizeInDp(v.getContext(), sideMargin);
            ((ViewGroup.MarginLayoutParams) lp).rightMargin = margin;
            ((ViewGroup.MarginLayoutParams) lp).leftMargin = margin;
        }
    }

    /**
     * Set Start margin for an View using Margin Layout Params
     *
     * @param context
     * @param v
     * @param sideMargin
     */
    public static void setStartMargin(Context context, View v, int sideMargin) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            int margin = CommonUtilities.getSizeInDp(context, sideMargin);
            // When isHebrewApp() is true the start side is the right one. The opposite margin
            // keeps its old value.
            if (ElnoVikApplication.isHebrewApp()) {
                ((ViewGroup.MarginLayoutParams) lp).rightMargin = margin;
            } else {
                ((ViewGroup.MarginLayoutParams) lp).leftMargin = margin;
            }
        }
    }

    public static void setTopMargin(View view, int topMargin) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            int margin = CommonUtilities.getSizeInDp(view.getContext(), topMargin);
            ((ViewGroup.MarginLayoutParams) lp).topMargin = margin;
        }
    }

    public static void setSidePadding(View view, int padding) {
        int paddingPx = CommonUtilities.getSizeInDp(view.getContext(), padding);
        view.setPadding(paddingPx, view.getPaddingTop(), paddingPx, view.getPaddingBottom());
    }

    public static void setPaddingTop(View view, int padding) {
        int paddingPx = CommonUtilities.getSizeInDp(view.getContext(), padding);
        view.setPadding(view.getPaddingLeft(), paddingPx, view.getPaddingRight(), view.getPaddingBottom());
    }

    public static void setPaddingBottom(View view, int padding) {
        int paddingPx = CommonUtilities.getSizeInDp(view.getContext(), padding);
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), paddingPx);
    }

    public static void setPadding(View view, int padding) {
        int paddingPx = CommonUtilities.getSizeInDp(view.getContext(), padding);
        view.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
    }

    public static Spannable getCountAndTextSpannable(Context context, int subElementCount,
                                                 int stringResIdForSubElement, boolean newLine, float proportion){
        String subElement = context.getString(stringResIdForSubElement);
        // Looks up the subtitle string resource, then defers to the overload that turns the count
        // into the title text.
        return getCountAndTextSpannable(subElementCount,subElement,newLine,proportion);
    }

    public static Spannable getCountAndTextSpannable(int subElementCount, String metaText, boolean newLine, float proportion) {
        return getTitleSubtitleSpannable(String.valueOf(subElementCount),metaText,newLine,proportion);
    }

    public static Spannable getTitleSubtitleSpannable(String title, String subTitle, boolean newLine, float proportion){
        String text;
        // Joins title and subtitle with a newline or a space, then scales only the title
        // characters by proportion. For example, "12", "items", false and 0.8 give "12 items" with
        // "12" at 80% size. Both strings must be non-null.
        if (newLine) {
            text = title.concat("\n").concat(subTitle);
        } else {
            text = title.concat(" ").concat(subTitle);
        }
        Spannable spannable = new SpannableString(text);
        // With INCLUSIVE_EXCLUSIVE, text later inserted at index 0 joins the scaled title, but
        // text inserted at its end does not.
        spannable.setSpan(new RelativeSizeSpan(proportion), 0, title.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        return spannable;
    }

    public static Bitmap getCircularCroppedBitmap(Context context, Bitmap bitmap, int radius) {
        // The source is stretched without filtering to a square of side radius, and the output has
        // that same size.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, radius, radius, false);
        int dpSizeBitmapWithForeground = CommonUtilities.getSizeInDp(context, 88);
        int borderWidth = CommonUtilities.getSizeInDp(context, 2);
        Bitmap output = Bitmap.createBitmap(radius,
                radius, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0xFF424242);
        // The grey circle only acts as a mask. Its diameter comes from getSizeInDp(context, 88)
        // rather than from radius.
        canvas.drawCircle(radius / 2, radius / 2,dpSizeBitmapWithForeground / 2, paint);
        // SRC_IN keeps the scaled bitmap only where the circle was drawn and leaves the rest
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(scaledBitmap, 0, 0, paint);
        // The transfer mode is cleared so that the white ring, stroked getSizeInDp(context, 2)
        // wide on the same circle, draws normally over the image.
        paint.setXfermode(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(borderWidth);
        canvas.drawCircle(radius / 2, radius / 2,dpSizeBitmapWithForeground / 2, paint);
        return output;
    }


    public static boolean isHighMemoryClass(Context context){
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // getMemoryClass() gives the per-app heap limit in megabytes, and 192 or more counts as
        // high.
        return am.getMemoryClass() >= 192;
    }


}
