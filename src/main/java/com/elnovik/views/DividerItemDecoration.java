/*
 * Draws the theme's listDivider drawable after the items of a RecyclerView laid out in one
 * direction: below each row in a vertical list, to the right of each item in a horizontal one. The
 * divider is inset from the list's start edge (left or top) by the given pixels and runs to the
 * far edge inside the padding. getItemOffsets reserves the divider's intrinsic height or width for
 * every item, and onDraw paints into that space.
 */
package com.elnovik.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * List divider (the theme's listDivider) between rows, inset from the start by a number of pixels.
 * Orientation is LinearLayoutManager.VERTICAL or HORIZONTAL; the last row gets a divider only when
 * showLastDivider is true.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable mDivider;
    private final int mOrientation;
    private final int mInset;
    private final boolean mShowLastDivider;

    public DividerItemDecoration(Context context, int orientation, int inset, boolean showLastDivider) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        mDivider = a.getDrawable(0);
        a.recycle();
        mOrientation = orientation;
        mInset = inset;
        mShowLastDivider = showLastDivider;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // The count is of laid-out children, so without showLastDivider the last visible child
        // gets no divider even when it is not the adapter's last item; with a single child,
        // nothing is drawn.
        int count = mShowLastDivider ? parent.getChildCount() : parent.getChildCount() - 1;
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Any orientation other than VERTICAL is drawn as horizontal.
            if (mOrientation == LinearLayoutManager.VERTICAL) {
                int top = child.getBottom() + params.bottomMargin;
                mDivider.setBounds(parent.getPaddingLeft() + mInset, top,
                        parent.getWidth() - parent.getPaddingRight(), top + mDivider.getIntrinsicHeight());
            } else {
                // In a horizontal list the divider is a vertical bar placed after the child's
                // right margin, as wide as the drawable's intrinsic width.
                int left = child.getRight() + params.rightMargin;
                mDivider.setBounds(left, parent.getPaddingTop() + mInset,
                        left + mDivider.getIntrinsicWidth(), parent.getHeight() - parent.getPaddingBottom());
            }
            mDivider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (mOrientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, mDivider.getIntrinsicWidth(), 0);
        }
    }
}
