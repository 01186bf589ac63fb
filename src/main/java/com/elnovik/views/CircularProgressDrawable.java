/*
 * Draws a progress ring meant to surround a wrapped image: a grey track and, over it, an arc
 * filled with a red, yellow and green sweep gradient whose length follows the progress. Progress
 * comes in as a fraction, where 1 is a full turn, and is kept in degrees; setProgress stores it
 * and asks for a redraw. setWrappedImageDimensions sets the intrinsic size, and setBounds builds
 * the ring rectangle from that same wrapped size, so the dimensions should be set before the
 * drawable is given bounds.
 */
package com.elnovik.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;

public class CircularProgressDrawable extends Drawable {
    Paint defaultPaint = new Paint();
    Paint progressPaint = new Paint();
    RectF rect = new RectF();
    /**
     * Progress in degrees: fractions 0 to 1 map to 0 to 360.
     */
    float progress;
    int strokeWidth;
    int innerPadding;
    private int wrappedImageWidth;
    private int wrappedImageHeight;
    private int height;
    private int width;


    public CircularProgressDrawable(Context context, float progress) {
        Resources r  = context.getResources();
        // Stroke and padding are given in dp and truncated to whole pixels for the display; at a
        // density of 2 they become 16 and 8 px.
        strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,8,r.getDisplayMetrics());
        innerPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,4,r.getDisplayMetrics());

        defaultPaint = new Paint();
        defaultPaint.setStyle(Paint.Style.STROKE);
        defaultPaint.setAntiAlias(true);
        defaultPaint.setStrokeWidth(strokeWidth);
        defaultPaint.setStrokeCap(Paint.Cap.ROUND);
        defaultPaint.setColor(Color.parseColor("#C9C9CA"));

        progressPaint = new Paint();
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setAntiAlias(true);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.BUTT);

        this.progress = progress*360;
    }

    public CircularProgressDrawable(Context context) {
        this(context, 0f);
    }
    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);

        // keep the progress centered inside the image
        width = wrappedImageWidth + (strokeWidth * 2) + (innerPadding * 2);
        height = wrappedImageHeight + (strokeWidth * 2) + (innerPadding * 2);
        // Gravity.apply centres a width by height box inside a container of the same size, so
        // newRect equals container and sits at the origin, not at the given bounds.
        Rect container = new Rect(0, 0, width, height);
        Rect newRect = new Rect(container);
        Gravity.apply(Gravity.CENTER, width, height, container, 0, 0, newRect);

        // A stroke is centred on its path, so insetting by half the stroke keeps the ring inside
        // the box; a 148 px box with a 16 px stroke gives a ring rect from 8 to 140.
        int inset = strokeWidth/2;
        rect.set(newRect.left + inset, newRect.top + inset, newRect.right - inset, newRect.bottom - inset);
        int[] colors = { Color.parseColor("#ff2a00"), Color.parseColor("#f4cf08"), Color.parseColor("#2fbc7b") };
        // Positions 0, 0.5 and 1 put red at the start angle, yellow halfway round and green at a
        // full turn; the shader turns with the canvas rotation in draw.
        SweepGradient gradient = new SweepGradient((right-left)/2, (bottom-top)/2, colors, new float[]{0,0.5f,1});
        progressPaint.setShader(gradient);

    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        // Turning by -90 degrees moves angle 0 from three o'clock to twelve o'clock, so both arcs
        // start at the top.
        canvas.rotate(-90f, getBounds().centerX(), getBounds().centerY());
        // The grey track covers the remainder: at 90 degrees of progress it starts at 90 and
        // sweeps 270, while the coloured arc sweeps 0 to 90.
        canvas.drawArc(rect, progress, 360 - progress, false, defaultPaint);
        canvas.drawArc(rect, 0, progress, false, progressPaint);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    public void setProgress(float progress) {
        this.progress = progress*360f;
        invalidateSelf();
    }

    @Override
    public boolean setState(final int[] state) {

        return super.setState(state);
    }

    /**
     * Each side adds a stroke and a padding, so a 100 px image at density 2 gives 100 + 32 + 16 =
     * 148 px.
     */
    public void setWrappedImageDimensions(int width, int height) {
        this.wrappedImageWidth = width;
        this.wrappedImageHeight = height;
        this.width = wrappedImageWidth + (strokeWidth * 2) + (innerPadding * 2);
        this.height = wrappedImageHeight + (strokeWidth * 2) + (innerPadding * 2);
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }
}
