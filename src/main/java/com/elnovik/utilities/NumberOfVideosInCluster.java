/*
 * Counts the items of a list for which isVideo() is true; an empty list gives 0.
 */
package com.elnovik.utilities;

import com.elnovik.model.RelatedItems;

import java.util.List;

/**
 * Counts the video articles of a cluster.
 */
public class NumberOfVideosInCluster {

    public static int getNumbersOfVideos(List<RelatedItems> items) {
        int count = 0;
        for (RelatedItems item : items) {
            if (item.isVideo()) {
                count++;
            }
        }
        return count;
    }
}
