/*
 * Builds a horizontally scrolling strip of tab labels for a ViewPager and keeps it in step with
 * the pager. setViewPager fills the inner TabStrip with one weighted TextView per adapter page and
 * registers a page listener. That listener feeds each scroll position and offset to the strip,
 * which redraws its indicator, and scrolls the view to follow the tab. It then passes every event
 * on to the listener set by setOnPageChangeListener. Tab clicks set the pager's current item, and
 * the change comes back through the same listener.
 */
package com.elnovik.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnovik.R;

/**
 * Tab strip above a ViewPager: one equally wide tab per page, titled with the adapter's page title.
 * Tapping a tab selects its page, and an indicator bar under the tabs follows the pager's scroll.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final TabStrip mTabStrip;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Filling the viewport stretches the strip to at least the scroll view's width, so the
        // weighted tabs share the full width when they fit.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Colours of the dividers between tabs, used in turn from the first tab on.
     */
    public void setDividerColors(int... colors) {
        mTabStrip.dividerColors = colors;
        mTabStrip.invalidate();
    }

    /**
     * Receives the pager's page events after the strip has updated itself.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        // Existing tabs are dropped so that calling this again rebuilds the strip from the new
        // adapter.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(new InternalViewPagerListener());
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The loop index is copied into a final local because the click listener captures it.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setText(adapter.getPageTitle(i));
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setAllCaps(true);
            tab.setTextColor(getResources().getColor(android.R.color.white));
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            // A width of 0 with weight 1 gives every tab an equal share of the strip.
            mTabStrip.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        // Places the indicator under the pager's current page before any scroll event arrives.
        mTabStrip.onPageScrolled(viewPager.getCurrentItem(), 0f);
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mTabStrip.onPageScrolled(position, positionOffset);
            View tab = mTabStrip.getChildAt(position);
            if (tab != null) {
                // Scrolls to the tab's left edge moved on by the page offset times the tab's
                // width: an offset of 0.5 on a tab at 200 px that is 100 px wide scrolls to 250.
                smoothScrollTo(tab.getLeft() + (int) (positionOffset * tab.getWidth()), 0);
            }
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Sets the offset to 0 so the indicator sits fully under the selected tab.
            mTabStrip.onPageScrolled(position, 0f);
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    /**
     * The row of tabs; draws the dividers between them and the indicator under the selected one.
     */
    private static class TabStrip extends LinearLayout {

        private final Paint mPaint = new Paint();
        private final int mIndicatorHeight;
        private final int mIndicatorColor;
        /**
         * Starts as the single colour 0, which is transparent; tab i uses colour i modulo the
         * array length.
         */
        int[] dividerColors = new int[]{0};
        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
            // 3 dp converted to pixels and truncated: 9 px at density 3, 4 px at density 1.5.
            mIndicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
            mIndicatorColor = getResources().getColor(R.color.secondary);
        }

        void onPageScrolled(int position, float positionOffset) {
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int height = getHeight();
            // There is one divider per gap, so the last tab has none; each is a 1 px bar on the
            // tab's right edge, over the middle half of the height.
            for (int i = 0; i < getChildCount() - 1; i++) {
                View child = getChildAt(i);
                mPaint.setColor(dividerColors[i % dividerColors.length]);
                canvas.drawRect(child.getRight() - 1, height / 4, child.getRight(), height * 3 / 4, mPaint);
            }
            View selected = getChildAt(mSelectedPosition);
            if (selected != null) {
                int left = selected.getLeft();
                int right = selected.getRight();
                View next = getChildAt(mSelectedPosition + 1);
                // While the pager scrolls, the indicator slides towards the next tab.
                if (mSelectionOffset > 0f && next != null) {
                    // Each edge moves linearly toward the next tab: tab 0 at 0..100, tab 1 at
                    // 100..200 and an offset of 0.25 give an indicator from 25 to 125.
                    left = (int) (left + mSelectionOffset * (next.getLeft() - left));
                    right = (int) (right + mSelectionOffset * (next.getRight() - right));
                }
                mPaint.setColor(mIndicatorColor);
                canvas.drawRect(left, height - mIndicatorHeight, right, height, mPaint);
            }
        }
    }
}
