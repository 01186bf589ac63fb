package com.elnovik.extras;

import android.util.SparseArray;

import com.elnovik.model.Clusters;
import com.elnovik.utilities.CommonUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * In-memory copy of the feed shown for each perspective (0, 24, 168), kept while the process
 * lives so a recreated feed screen shows the clusters it had.
 */
public class DataManager {

    private static DataManager mInstance;

    /**
     * Keyed by perspective. Each key holds its own list, so storing one perspective leaves the
     * others as they were.
     */
    private final SparseArray<List<Clusters>> mClusters = new SparseArray<>();

    public static synchronized DataManager getInstance() {
        if (mInstance == null) {
            mInstance = new DataManager();
        }
        return mInstance;
    }

    /**
     * The clusters stored for the perspective, empty when none are.
     */
    public List<Clusters> getClusters(int perspective) {
        List<Clusters> clusters = mClusters.get(perspective);
        // Never null. The list is a copy, so a caller that changes it does not change the stored
        // feed.
        return clusters == null ? new ArrayList<Clusters>() : new ArrayList<>(clusters);
    }

    public void storeClusters(List<Clusters> clusters, int perspective) {
        // Stored as a copy, so later changes to the caller's list are not seen here.
        mClusters.put(perspective, new ArrayList<>(clusters));
    }

    /**
     * The server ids of the cluster's articles.
     */
    public List<Long> getAllItemIds(Clusters cluster) {
        return CommonUtilities.generateItemsIds(cluster);
    }
}
