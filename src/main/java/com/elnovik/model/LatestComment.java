package com.elnovik.model;

/**
 * The latest comment of a cluster and the cluster's comment count, shown on feed cards.
 */
public class LatestComment {

    /**
     * There are no setters. The fields are package-private, so only this package or reflection
     * fills them.
     */
    Comment lastComment;
    int maxCommentsInCluster;

    public Comment getLastComment() {
        return lastComment;
    }

    public int getMaxCommentsInCluster() {
        return maxCommentsInCluster;
    }
}
