/*
 * Inserts one list's elements into another in place, either at explicit indexes or at a starting
 * slot followed by evenly spaced slots.
 */
package com.elnovik.viewadapters.v2;

import com.elnovik.viewadapters.v2.ads.NativeAdItem;

import java.util.ArrayList;
import java.util.List;

public class ListMergeUtil {

    /**
     * Inserts run in order on the growing list, so each index counts the earlier inserts: a=[x,y],
     * b=[p,q] and positions 0,2 give [p,x,q,y].
     */
    public static <T> List<T> mergeWithPositions(List<T> a, List<T> b, int... positions) {
        if (positions.length != b.size())
            throw new IllegalStateException("b size and positions length must be the same!");
        for (int i = 0; i < b.size(); i++) {
            a.add(positions[i], b.get(i));
        }
        return a;
    }

    public static List<Integer> mergeWithFrequency(List<Object> a, List<? extends Object> b, int startingIndex, int startingFrequencyIndex, int frequency) {
        if(startingIndex >= a.size()) return new ArrayList<>();
        if (frequency <= 0 || startingIndex < 0)
            throw new IllegalArgumentException("frequency and startingIndex must be positive");
        List<Integer> positions = new ArrayList<>();
        int position;
        for (int i = 0; i < b.size(); i++) {
            // Example: startingIndex 2, startingFrequencyIndex 10 and frequency 5 give slots 2,
            // 10, 15 and 20. A slot past the current size, or one already holding a NativeAdItem,
            // drops that element instead of inserting it.
            position = i == 0 ? startingIndex : startingFrequencyIndex + ((i - 1) * frequency);
            if(position < a.size() && !(a.get(position) instanceof NativeAdItem)){
                a.add(position, b.get(i));
                positions.add(position);
            }
        }
        return positions;
    }
}
