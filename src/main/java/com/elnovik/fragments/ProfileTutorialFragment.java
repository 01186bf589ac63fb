/*
 * Shows one tutorial page with a title, a description, an optional action label and a row of
 * images, all passed through the fragment arguments. The newInstance factories pack these values
 * into a bundle, and onCreateView unpacks them into the inflated layout, hiding the action when no
 * label was given.
 */
package com.elnovik.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnovik.R;

public class ProfileTutorialFragment extends Fragment {

	/**
	 * These keys link what newInstance writes with what onCreateView reads.
	 */
	private static String titleKey = "title";
	private static String descKey = "desc";
	private static String actionKey = "action";
	private static String drawablesKey = "drawables";

	public ProfileTutorialFragment() {}

	/**
	 * Passes an empty action string, which onCreateView treats as absent, so the action view is
	 * hidden.
	 */
	public static ProfileTutorialFragment newInstance(String title, String desc, int... drawablesResid) {
		return ProfileTutorialFragment.newInstance(title, desc, "", drawablesResid);
	}

	public static ProfileTutorialFragment newInstance(String title, String desc, String action, int... drawablesResid) {
		Bundle bundle = new Bundle();
		bundle.putString(titleKey, title);
		bundle.putString(descKey, desc);
		bundle.putString(actionKey, action);
		// A call with no drawable ids stores an empty array, so no images are added.
		bundle.putIntArray(drawablesKey, drawablesResid);

		ProfileTutorialFragment fragment = new ProfileTutorialFragment();
		fragment.setArguments(bundle);

		return fragment;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_profile_tutorial, container, false);

		Bundle bundle = getArguments();

		// Without arguments the inflated layout is returned with its default contents.
		if (bundle != null) {

 			TextView title = (TextView) v.findViewById(R.id.title);
 			TextView desc  = (TextView) v.findViewById(R.id.desc);
			TextView action = (TextView) v.findViewById(R.id.action);
			LinearLayout drawablesContainer = (LinearLayout) v.findViewById(R.id.drawables_container);

			if (bundle.containsKey(titleKey)) {
				title.setText(getArguments().getString(titleKey));
			}
			if (bundle.containsKey(descKey)) {
				desc.setText(getArguments().getString(descKey));
			}

			// A missing key, a null string and an empty string all hide the action with GONE, so
			// it takes no space in the layout.
			if (bundle.containsKey(actionKey) && !TextUtils.isEmpty(getArguments().getString(actionKey))) {
				action.setText(getArguments().getString(actionKey));
				action.setVisibility(View.VISIBLE);
			} else {
				action.setVisibility(View.GONE);
			}

			if (bundle.containsKey(drawablesKey)) {
				int[] drawablesArr = getArguments().getIntArray(drawablesKey);
				// Each resource id becomes its own ImageView, appended in the order given, and the
				// drawable is set as the view's background.
				for (int drawablesResId : drawablesArr) {
					ImageView imgView = new ImageView(getActivity());
					imgView.setBackgroundResource(drawablesResId);
					drawablesContainer.addView(imgView);
				}
			}
		}
		return v;
	}


}
