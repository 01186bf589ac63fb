package com.elnovik.grow.userprofile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserProfile;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;

import java.util.ArrayList;

/**
 * base class for user profile view pager fragments
 * <p>
 * it basically listens to user profile changes
 * subclasses can override onUserProfileDataReady and act upon it accordingly
 */
public class BaseUserProfileFragment extends Fragment {

    UserProfile userProfile;
    ArrayList<UserEngagement> userEngagements;

    /**
     * Every fragment of this type receives the same profile broadcast and stores its own copy of
     * the data.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("EVENT_UP_DATA")) {
                // A detached fragment, or one without its view yet, only stores the data; the
                // callback runs once the views exist (onViewStateRestored).
                boolean noView = !isAdded() || getView() == null || CommonUtilities.isActivityDestroyed(getActivity());
                if (noView) {
                    // warn when the activity isn't available anymore
                    LogUtils.LOGW("WARNING", "BroadcastReceiver while fragment detached");
                }
                // Both keys must be present in the extras; a missing one leaves the field null.
                userProfile = intent.getExtras().getParcelable("bundle_up");
                userEngagements = intent.getExtras().
                        getParcelableArrayList("bundle_engagements");
                if (!noView) {
                    onUserProfileDataReady();
                }
            }
        }
    };

    void onUserProfileDataReady() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter("EVENT_UP_DATA");
        // Registered in onCreate and removed in onDestroy, so broadcasts arrive while the fragment
        // has no view too.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Restored data, and data broadcast before the views existed, reach subclasses through
        // the same callback as a live broadcast, after their views exist.
        if (savedInstanceState != null) {
            userProfile = savedInstanceState.getParcelable("bundle_up");
            userEngagements = savedInstanceState.
                    getParcelableArrayList("bundle_engagements");
            onUserProfileDataReady(); // restore user data
        } else if (userProfile != null || userEngagements != null) {
            onUserProfileDataReady();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only non-null values are saved, so a restored fragment may get one field without the
        // other.
        if (userProfile != null) {
            outState.putParcelable("bundle_up", userProfile);
        }
        if (userEngagements != null) {
            outState.putParcelableArrayList("bundle_engagements", userEngagements);
        }
    }
}
