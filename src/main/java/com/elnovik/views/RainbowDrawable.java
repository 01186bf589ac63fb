/*
 * Paints a fan of five vertical trapezia in symmetric shades of yellow: their top edges together
 * span twice the screen width, centred on the screen, and their bottom edges meet in a narrow band
 * centred at the bottom. All geometry is worked out once in the constructor from the display
 * metrics, with the middle trapezium taking half of both the top span and the bottom band and the
 * four others sharing the rest equally; draw only fills each stored polygon. The context must be
 * an Activity, since it is cast to one to read the display size.
 */
package com.elnovik.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.elnovik.utilities.CommonUtilities;

import java.util.ArrayList;

public class RainbowDrawable extends Drawable {
    private final Paint paint;
    private int[] colors;
    private float bigWeight  = 0.5f;
    /**
     * Width of the bottom band as a fraction of the screen width.
     */
    private float bottomTotalWeight;;

    private Path polyPath;
    private int intrinsicHeight;
    private int intrinsicWidth;

    private ArrayList<Polygon> polygons;

    /**
     * Number of small polygons on each side of the big middle one
     */
    private static final int SMALL_POLYS_COUNT = 2;
    /**
     * Five polygons with index 2 as the big one; colors needs at least this many entries.
     */
    private static final int TOTAL_POLYS = SMALL_POLYS_COUNT * 2 + 1;

    public RainbowDrawable(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        polygons = new ArrayList<Polygon>();
        // intrinsic width is fixed to 2x screen width
        intrinsicHeight = metrics.heightPixels;
        intrinsicWidth = metrics.widthPixels * 2;

        // The bottom band's share of the screen width: 128dp over the width in pixels.
        bottomTotalWeight = (float) CommonUtilities.getSizeInDp(context, 128) / metrics.widthPixels;
        colors = new int[] {
                Color.parseColor("#ffda6c"),
                Color.parseColor("#fdc10c"),
                Color.parseColor("#dfa801"),
                Color.parseColor("#fdc10c"),
                Color.parseColor("#ffda6c"),
        };

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        polyPath = new Path();

        // For a 1080 by 1920 screen where the value for 128 is 384: middle top 1080, each small
        // top 270, middle bottom 192 and each small bottom 48, with integer casts dropping any
        // remainder.
        int bigTopWidth = (int) (intrinsicWidth * bigWeight);
        int bigBottomWidth = (int) (bottomTotalWeight * bigWeight * metrics.widthPixels);
        int smallBottomWidth = (int)
                (((metrics.widthPixels * bottomTotalWeight) - bigBottomWidth) / (SMALL_POLYS_COUNT * 2));

        int smallTopWidth = (intrinsicWidth - bigTopWidth) / (SMALL_POLYS_COUNT * 2);
        // Starting at minus a quarter of the intrinsic width centres the top span on the screen:
        // it runs from -540 to 1620, and the middle top covers exactly 0 to 1080.
        int topLeftX = -intrinsicWidth / 4;

        // Centres the bottom band: 540 - (96 + 2 * 48) = 348, so the band runs from 348 to 732.
        int bottomLeftX = metrics.widthPixels / 2 - (bigBottomWidth / 2 + SMALL_POLYS_COUNT * smallBottomWidth);


        int bottomY = intrinsicHeight;
        for (int i = 0; i < TOTAL_POLYS; i++) {
            Polygon polygon = new Polygon();

            int currentBottomWidth = i == SMALL_POLYS_COUNT ? bigBottomWidth : smallBottomWidth;
            int currentTopWidth = i == SMALL_POLYS_COUNT ? bigTopWidth : smallTopWidth;

            polygon.topLeft = new Point(topLeftX, 0);
            polygon.bottomLeft = new Point(bottomLeftX, bottomY);

            // Each polygon's right corners are the next one's left corners, so neighbours share an
            // edge with no gap.
            topLeftX += currentTopWidth;
            bottomLeftX += currentBottomWidth;

            polygon.bottomRight = new Point(bottomLeftX, bottomY);
            polygon.topRight = new Point(topLeftX, 0);
            polygon.color = colors[i];
            polygons.add(polygon);
        }

        calculateYTranslation();
    }

    /**
     * Gives how far above the bottom the leftmost polygon's left edge crosses x = 0: for corners
     * (-540, 0) and (348, 1920) the slope is 1920 / 888, about 2.16, and 348 times that is about
     * 752.
     */
    public double calculateYTranslation() {
        Polygon leftMost = polygons.get(0);
        double dY = leftMost.topLeft.y - leftMost.bottomLeft.y;
        double dX = leftMost.topLeft.x - leftMost.bottomLeft.x;
        double m = dY / dX;

        return leftMost.bottomLeft.x * m;
    }

    @Override
    public void draw(Canvas canvas) {
        for (Polygon poly : polygons) {
            // One path is reset and reused per polygon; filling treats the open outline as closed.
            polyPath.reset();
            polyPath.moveTo(poly.topLeft.x, poly.topLeft.y);
            polyPath.lineTo(poly.bottomLeft.x, poly.bottomLeft.y);
            polyPath.lineTo(poly.bottomRight.x, poly.bottomRight.y);
            polyPath.lineTo(poly.topRight.x, poly.topRight.y);
            paint.setColor(poly.color);
            canvas.drawPath(polyPath, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) { }

    @Override
    public void setColorFilter(ColorFilter cf) { }

    @Override
    public int getOpacity() {
        // The trapeziums narrow to the bottom band and leave the corners uncovered.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicHeight() {
        return this.intrinsicHeight;
    }

    @Override
    public int getIntrinsicWidth() {
        return this.intrinsicWidth;
    }

    /**
     * A trapezium given by its four corners and fill color
     */
    public static class Polygon {
        /**
         * Corners in drawable pixels, with the top at y 0 and the bottom at the intrinsic height.
         */
        Point topLeft, topRight, bottomRight, bottomLeft;
        int color;
    }
}
