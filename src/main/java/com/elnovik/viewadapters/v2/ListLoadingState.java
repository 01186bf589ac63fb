package com.elnovik.viewadapters.v2;

/**
 * A list that shows its loading state: 0 idle (everything fetched so far is shown), 1 loading more
 * (footer spinner), 2 everything loaded.
 */
public interface ListLoadingState {

    /**
     * Called with 0, 1 or 2 whenever the state changes.
     */
    void onLoadingStateChanged(int state);
}
