/*
 * Lists a profile's engagements in a RecyclerView, or shows an empty view when there are none. The
 * adapter is built in onCreateView with the display name and current-user flag taken from the
 * arguments. Each data delivery from the base class hands the engagement list and profile to the
 * adapter, and each resume asks the adapter to redraw its rows.
 */
package com.elnovik.grow.userprofile;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnovik.R;
import com.elnovik.UserProfileActivity;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.viewadapters.UserProfileEngagementsAdapter;
import com.elnovik.views.DividerItemDecoration;

/**
 * this fragment shows user's notifications depending on user profile data
 */
public class UserProfileNotificationsFragment extends BaseUserProfileFragment {

    private String displayName;
    private boolean isCurrentUser;
    private LinearLayoutManager mLinearLayoutManager;
    private UserProfileEngagementsAdapter mUserProfileAdapter;
    private View emptyView;
    private RecyclerView mRecyclerView;

    /**
     * Stores the values under "displayName" and "isCurrentUser", the keys onCreate reads back.
     */
    public UserProfileNotificationsFragment newInstance(String displayName, boolean isCurrentUser) {
        UserProfileNotificationsFragment userProfileNotificationsFragment = new UserProfileNotificationsFragment();
        Bundle args = new Bundle();
        args.putString("displayName", displayName);
        args.putBoolean("isCurrentUser", isCurrentUser);
        userProfileNotificationsFragment.setArguments(args);
        return userProfileNotificationsFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            displayName = getArguments().getString("displayName");
            isCurrentUser = getArguments().getBoolean("isCurrentUser");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_porfile_notifications, container, false);
        emptyView = v.findViewById(R.id.empty_view);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mUserProfileAdapter = new UserProfileEngagementsAdapter(getActivity());
        // Needs onCreate to have read the arguments first; without arguments the adapter gets a
        // null name and false.
        mUserProfileAdapter.setDisplayName(displayName, isCurrentUser);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setAdapter(mUserProfileAdapter);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(),
                1, CommonUtilities.getSizeInDp(getActivity(), 76), false));
        // The cast needs the hosting activity to be a UserProfileActivity; any other host throws
        // ClassCastException when the view is created.
        mUserProfileAdapter.setOnEngagementClickListener((UserProfileActivity) getActivity());
        return v;
    }

    @Override
    void onUserProfileDataReady() {
        super.onUserProfileDataReady();
        // Both null, meaning no data sent, and an empty list show the empty view; the adapter
        // keeps whatever data it had before.
        if (userEngagements == null || userEngagements.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            // userProfile is passed as received and may be null if the broadcast carried none.
            mUserProfileAdapter.setUserProfileData(userEngagements, userProfile);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows each time the fragment resumes, even if no new data arrived.
        mUserProfileAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
