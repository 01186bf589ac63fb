package com.elnovik.model;

import java.util.List;

/**
 * A page of the feed: {"maxResults": total number of clusters, "clusters": [cluster]}.
 */
public class LatestNewsResultModel {

    /**
     * Counts all clusters, so it can exceed the size of this page's clusters.
     */
    public int maxResults;
    List<Clusters> clusters;

    public List<Clusters> getClusters() {
        return clusters;
    }
}
