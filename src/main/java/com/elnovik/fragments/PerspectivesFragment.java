/*
 * Hosts three summary pages (latest, day and week) in a ViewPager under a sliding tab strip, and
 * reverses the page order when the app runs in Hebrew so the tabs read right to left. Each page
 * selection is mapped back to a perspective constant, logged to analytics and kept in
 * mPerspective, which onPause writes to shared preferences. The first time a view is created, the
 * fragment may also lay a locale picker over the pager as a child fragment.
 */
package com.elnovik.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.views.SlidingTabLayout;

public class PerspectivesFragment extends Fragment {

	private ViewPager mPager;
	private PagerAdapter mAdapter;
	private SlidingTabLayout mSlidingTabLayout;

	/**
	 * Set only by the page-change listener, so it stays 0 until the user selects a page, and that
	 * value is what onPause saves.
	 */
	private int mPerspective;

	private boolean isRTL;

	public PerspectivesFragment() {}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_perspectives, container, false);

		mAdapter = new TabsPagerAdapter(getChildFragmentManager());

		isRTL = ElnoVikApplication.isHebrewApp();

		mPager = (ViewPager) view.findViewById(R.id.pager);
		// With only three pages, a limit of 2 keeps every page's neighbours alive, so all three
		// summary fragments stay in memory while swiping.
		mPager.setOffscreenPageLimit(2);

		mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
		mSlidingTabLayout.setDividerColors(getResources().getColor(android.R.color.transparent));

		mPager.setAdapter(mAdapter);

		// In RTL order the latest page sits at position 2, so starting there opens the same
		// perspective as position 0 does in LTR. The listener is attached only after this call, so
		// this jump is not logged.
		if(isRTL){
			mPager.setCurrentItem(2);
		}

		mSlidingTabLayout.setViewPager(mPager);
		mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {

				// This default is kept only if the position falls outside 0 to 2.
				EventParameter param =  EventParameter.from("Which perspective","Latest");

				// The RTL tab order is reversed (see getItem), so map back to the LTR position.
				if (isRTL) {
					// For example, RTL position 0 (week) becomes 2, which the checks below treat
					// as week.
					position = 2 - position;
				}

				if  (position == 0)  {
					mPerspective = Constants.PERSPECTIVE_LATEST;
					param =  EventParameter.from("Which perspective","Latest");
				} else if (position == 1) {
					mPerspective = Constants.PERSPECTIVE_DAY;
					param =  EventParameter.from("Which perspective","Day");
				} else if  (position == 2) {
					mPerspective = Constants.PERSPECTIVE_WEEK;
					param =  EventParameter.from("Which perspective","Week");
				}

				AnalyticsManager.log("Perspective Changed", param);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		// The flag is written before the locale check, so the picker is offered at most once, even
		// when the device locale turns out to be unsupported.
		if (!SharedPreference.readBoolean("showed_locale_pick", false)) {
			SharedPreference.writeBoolean("showed_locale_pick", true);
			if (LocaleManager.getInstance().isDeviceForeignLocaleSupported()) {
				// The tag lookup keeps a second picker from being stacked when the view is
				// re-created while one is still attached.
				if (getChildFragmentManager().findFragmentByTag("locale_frag") == null) {
					PickLocaleFragment pickLocaleFragment = new PickLocaleFragment();
					FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
					// Adding the transaction to the back stack lets the back button remove the
					// picker overlay.
					transaction.add(R.id.pager_parent, pickLocaleFragment, "locale_frag").addToBackStack(null);
					transaction.commit();
				}
			}
		}

		return view;
	}



	@Override
	public void onPause() {
		super.onPause();
		savePerspective();
	}


	private void savePerspective() {
		SharedPreference.writeInteger("latest_perspective", mPerspective);
	}

	private class TabsPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Indexed by pager position, in the same order getItem uses, and reversed for RTL.
		 */
		String[] titles = new String[3];

		public TabsPagerAdapter(FragmentManager fm) {
			super(fm);

			// This constructor runs inside onCreateView before that method's own isRTL assignment.
			// It sets the shared field that getItem and the page listener read.
			isRTL = ElnoVikApplication.isHebrewApp();

			if(isRTL){
				titles[0] = getString(R.string.title_week);
				titles[1] = getString(R.string.title_day);
				titles[2] = getString(R.string.title_latest);
			}else{
				titles[0] = getString(R.string.title_latest);
				titles[1] = getString(R.string.title_day);
				titles[2] = getString(R.string.title_week);
			}
		}

		@Override
		public Fragment getItem(int i) {
			Fragment fragment;
			// Positions 0 and 2 swap between latest and week for RTL, while day stays in the
			// middle in both orders.
			switch (i) {
				case 0 :
					fragment = isRTL ? SummaryViewFragment.getInstance(Constants.PERSPECTIVE_WEEK) : SummaryViewFragment.getInstance(Constants.PERSPECTIVE_LATEST);
					break;
				case 1 :
					fragment = SummaryViewFragment.getInstance(Constants.PERSPECTIVE_DAY);
					break;
				case 2 :
					fragment = isRTL ? SummaryViewFragment.getInstance(Constants.PERSPECTIVE_LATEST) : SummaryViewFragment.getInstance(Constants.PERSPECTIVE_WEEK);
					break;
				default:
					fragment = SummaryViewFragment.getInstance(Constants.PERSPECTIVE_LATEST); //default to latest perspective.
					break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}
	}

}
