/*
 * Draws a user avatar with an optional app-icon badge overlapping its lower right corner.
 * setBounds lays both out relative to the new bounds, reports the bounds size as the intrinsic
 * size from then on, and creates the badge paint, so draw with a badge present needs setBounds to
 * have run first. Until then the intrinsic size is the avatar's own.
 */
package com.elnovik.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;

import com.elnovik.R;
import com.elnovik.utilities.CommonUtilities;

public class CommentAvatarDrawable extends Drawable {

    private int intrinsicWidth;
    private int intrinsicHeight;
    private final int appIconEndMargin;
    private final int appIconStrokeColor;
    private RectF tempRect;
    private int appIconBackgroundColor;
    private Paint appIconBackgroundPaint;
    private Drawable userAvatarDrawable;
    private Drawable appIconDrawable;

    public CommentAvatarDrawable(Context context, Drawable userAvatarDrawable, @Nullable Drawable appIconDrawable, int appIconBackgroundColor) {
        this.userAvatarDrawable = userAvatarDrawable;
        this.appIconDrawable = appIconDrawable;
        this.appIconBackgroundColor = appIconBackgroundColor;
        this.appIconStrokeColor = context.getResources().getColor(R.color.default_bg);
        this.intrinsicWidth = userAvatarDrawable.getIntrinsicWidth();
        this.intrinsicHeight = userAvatarDrawable.getIntrinsicHeight();
        this.appIconEndMargin = CommonUtilities.getSizeInDp(context, 2);
        this.tempRect = new RectF();
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        intrinsicWidth = right - left;
        intrinsicHeight = bottom - top;
        // The avatar takes the top-left 80% of the bounds; with 100 by 100 bounds and a margin of
        // 4 it gets (0, 0, 80, 80) and the badge (46, 50, 92, 96).
        userAvatarDrawable.setBounds(0, 0, (int) (intrinsicWidth * 0.8), (int) (intrinsicHeight * 0.8));
        if (appIconDrawable != null) {
            appIconDrawable.setBounds((int) (intrinsicWidth * 0.5) - appIconEndMargin,
                    (int) (intrinsicHeight * 0.5), intrinsicWidth - appIconEndMargin * 2,
                    intrinsicHeight - appIconEndMargin);
        }

        appIconBackgroundPaint = new Paint();
        appIconBackgroundPaint.setColor(appIconBackgroundColor);
        // The margin serves as the stroke width here and as the badge corner radius in draw.
        appIconBackgroundPaint.setStrokeWidth(appIconEndMargin);
    }

    @Override
    public int getIntrinsicWidth() {
        return intrinsicWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsicHeight;
    }

    @Override
    public void draw(Canvas canvas) {
        if (userAvatarDrawable != null) {
            userAvatarDrawable.draw(canvas);
        }
        if (appIconDrawable != null) {
            // The stroked round rect draws a border in the stroke colour, half of it outside the
            // icon bounds; the filled round rect then paints the badge background over the first
            // icon, and the icon is drawn again on top.
            appIconBackgroundPaint.setStyle(Paint.Style.STROKE);
            appIconBackgroundPaint.setColor(appIconStrokeColor);
            tempRect.set(appIconDrawable.getBounds());
            canvas.drawRoundRect(tempRect, appIconEndMargin, appIconEndMargin, appIconBackgroundPaint);
            appIconDrawable.draw(canvas);
            appIconBackgroundPaint.setStyle(Paint.Style.FILL);
            appIconBackgroundPaint.setColor(appIconBackgroundColor);
            canvas.drawRoundRect(tempRect, appIconEndMargin, appIconEndMargin, appIconBackgroundPaint);
            appIconDrawable.draw(canvas);
        }
    }


    @Override
    public void setAlpha(int alpha) { }

    @Override
    public void setColorFilter(ColorFilter cf) { }

    @Override
    public int getOpacity() {
        // Areas outside the avatar and the badge are left unpainted, so the result is not opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
